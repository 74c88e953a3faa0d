/*
 * Holds the SDK's remote configuration and the calling-code list and decides whether a fresh
 * configuration request is needed, using shared preferences as the cache. saveConfig writes the
 * raw JSON together with a timestamp and the current language, and isNeedHttpRequest later
 * compares those values to decide whether the cache is still usable. getConfig loads the cached
 * JSON lazily into the shared fpConfig field, which getDefaultLoginType and isKorea then read
 * directly. If the cached configuration has no calling codes, isNeedHttpRequest fills them from
 * the separately saved list written by saveCscList.
 */
package com.obterex.sdk.account.impl;

import android.text.TextUtils;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.FunSPref;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.bean.FPConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigManager {
    /**
     * JSON array of objects with "csc" and "name" keys, the same shape that isNeedHttpRequest
     * parses from the saved list.
     */
    public static final String DEFAULT_CSC = "[{\"csc\":\"244\",\"name\":\"Angola\"},{\"csc\":\"93\",\"name\":\"Afghanistan\"},{\"csc\":\"355\",\"name\":\"Albania\"},{\"csc\":\"213\",\"name\":\"Algeria\"},{\"csc\":\"376\",\"name\":\"Andorra\"},{\"csc\":\"1264\",\"name\":\"Anguilla\"},{\"csc\":\"1268\",\"name\":\"Antigua and Barbuda\"},{\"csc\":\"54\",\"name\":\"Argentina\"},{\"csc\":\"374\",\"name\":\"Armenia\"},{\"csc\":\"61\",\"name\":\"Australia\"},{\"csc\":\"43\",\"name\":\"Austria\"},{\"csc\":\"994\",\"name\":\"Azerbaijan\"},{\"csc\":\"1242\",\"name\":\"The Bahamas\"},{\"csc\":\"973\",\"name\":\"Bahrain\"},{\"csc\":\"880\",\"name\":\"Bangladesh\"},{\"csc\":\"1246\",\"name\":\"Barbados\"},{\"csc\":\"375\",\"name\":\"Belarus\"},{\"csc\":\"32\",\"name\":\"Belgium\"},{\"csc\":\"501\",\"name\":\"Belize\"},{\"csc\":\"229\",\"name\":\"Benin\"},{\"csc\":\"1441\",\"name\":\"Bermuda\"},{\"csc\":\"591\",\"name\":\"Bolivia\"},{\"csc\":\"267\",\"name\":\"Botswana\"},{\"csc\":\"55\",\"name\":\"Brazil\"},{\"csc\":\"673\",\"name\":\"Brunei\"},{\"csc\":\"359\",\"name\":\"Bulgaria\"},{\"csc\":\"226\",\"name\":\"Burkina Faso\"},{\"csc\":\"95\",\"name\":\"Myanmar\"},{\"csc\":\"257\",\"name\":\"Burundi\"},{\"csc\":\"237\",\"name\":\"Cameroon\"},{\"csc\":\"1\",\"name\":\"Canada\"},{\"csc\":\"1345\",\"name\":\"Cayman Islands\"},{\"csc\":\"236\",\"name\":\"Central African Republic\"},{\"csc\":\"235\",\"name\":\"Chad\"},{\"csc\":\"56\",\"name\":\"Chile\"},{\"csc\":\"86\",\"name\":\"China\"},{\"csc\":\"57\",\"name\":\"Colombia\"},{\"csc\":\"243\",\"name\":\"the DRC\"},{\"csc\":\"682\",\"name\":\"Cook Islands\"},{\"csc\":\"506\",\"name\":\"Costa Rica\"},{\"csc\":\"53\",\"name\":\"Cuba\"},{\"csc\":\"357\",\"name\":\"Cyprus\"},{\"csc\":\"420\",\"name\":\"Czech Republic\"},{\"csc\":\"45\",\"name\":\"Denmark\"},{\"csc\":\"253\",\"name\":\"Djibouti\"},{\"csc\":\"1767\",\"name\":\"Dominican Republic\"},{\"csc\":\"593\",\"name\":\"Ecuador\"},{\"csc\":\"20\",\"name\":\"Egypt\"},{\"csc\":\"503\",\"name\":\"El Salvador\"},{\"csc\":\"372\",\"name\":\"Estonia\"},{\"csc\":\"251\",\"name\":\"Ethiopia\"},{\"csc\":\"679\",\"name\":\"Fiji\"},{\"csc\":\"358\",\"name\":\"Finland\"},{\"csc\":\"33\",\"name\":\"France\"},{\"csc\":\"594\",\"name\":\"French Guiana\"},{\"csc\":\"241\",\"name\":\"Gabon\"},{\"csc\":\"220\",\"name\":\"The Gambia\"},{\"csc\":\"995\",\"name\":\"Georgia\"},{\"csc\":\"49\",\"name\":\"Germany\"},{\"csc\":\"233\",\"name\":\"Ghana\"},{\"csc\":\"350\",\"name\":\"Gibraltar\"},{\"csc\":\"30\",\"name\":\"Greece\"},{\"csc\":\"1473\",\"name\":\"Grenada\"},{\"csc\":\"1671\",\"name\":\"Guam\"},{\"csc\":\"502\",\"name\":\"Guatemala\"},{\"csc\":\"224\",\"name\":\"Guinea\"},{\"csc\":\"592\",\"name\":\"Guyana\"},{\"csc\":\"509\",\"name\":\"Haiti\"},{\"csc\":\"504\",\"name\":\"Honduras\"},{\"csc\":\"852\",\"name\":\"Hong Kong\"},{\"csc\":\"36\",\"name\":\"Hungary\"},{\"csc\":\"354\",\"name\":\"Iceland\"},{\"csc\":\"91\",\"name\":\"India\"},{\"csc\":\"62\",\"name\":\"Indonesia\"},{\"csc\":\"98\",\"name\":\"Iran\"},{\"csc\":\"964\",\"name\":\"Iraq\"},{\"csc\":\"353\",\"name\":\"Ireland\"},{\"csc\":\"972\",\"name\":\"Israel\"},{\"csc\":\"39\",\"name\":\"Italy\"},{\"csc\":\"225\",\"name\":\"Côte d'Ivoire\"},{\"csc\":\"1876\",\"name\":\"Jamaica\"},{\"csc\":\"81\",\"name\":\"Japan\"},{\"csc\":\"962\",\"name\":\"Jordan\"},{\"csc\":\"855\",\"name\":\"Cambodia\"},{\"csc\":\"7\",\"name\":\"Kazakhstan\"},{\"csc\":\"254\",\"name\":\"Kenya\"},{\"csc\":\"82\",\"name\":\"South Korea\"},{\"csc\":\"965\",\"name\":\"Kuwait\"},{\"csc\":\"996\",\"name\":\"Kyrgyzstan\"},{\"csc\":\"856\",\"name\":\"Laos\"},{\"csc\":\"371\",\"name\":\"Latvia\"},{\"csc\":\"961\",\"name\":\"Lebanon\"},{\"csc\":\"266\",\"name\":\"Lesotho\"},{\"csc\":\"231\",\"name\":\"Liberia\"},{\"csc\":\"218\",\"name\":\"Libya\"},{\"csc\":\"423\",\"name\":\"Liechtenstein\"},{\"csc\":\"370\",\"name\":\"Lithuania\"},{\"csc\":\"352\",\"name\":\"Luxembourg\"},{\"csc\":\"853\",\"name\":\"Macao\"},{\"csc\":\"261\",\"name\":\"Madagascar\"},{\"csc\":\"265\",\"name\":\"Malawi\"},{\"csc\":\"60\",\"name\":\"Malaysia\"},{\"csc\":\"960\",\"name\":\"Maldives\"},{\"csc\":\"223\",\"name\":\"Mali\"},{\"csc\":\"356\",\"name\":\"Malta\"},{\"csc\":\"1670\",\"name\":\"Mariana Islands\"},{\"csc\":\"596\",\"name\":\"Martinique\"},{\"csc\":\"230\",\"name\":\"Mauritius\"},{\"csc\":\"52\",\"name\":\"Mexico\"},{\"csc\":\"373\",\"name\":\"Moldova\"},{\"csc\":\"377\",\"name\":\"Monaco\"},{\"csc\":\"976\",\"name\":\"Mongolia\"},{\"csc\":\"1664\",\"name\":\"Montserrat\"},{\"csc\":\"212\",\"name\":\"Morocco\"},{\"csc\":\"258\",\"name\":\"Mozambique\"},{\"csc\":\"264\",\"name\":\"Namibia\"},{\"csc\":\"674\",\"name\":\"Nauru\"},{\"csc\":\"977\",\"name\":\"Nepal\"},{\"csc\":\"599\",\"name\":\"Netherlands Antilles\"},{\"csc\":\"31\",\"name\":\"Netherlands\"},{\"csc\":\"64\",\"name\":\"New Zealand\"},{\"csc\":\"505\",\"name\":\"Nicaragua\"},{\"csc\":\"227\",\"name\":\"Niger\"},{\"csc\":\"234\",\"name\":\"Nigeria\"},{\"csc\":\"850\",\"name\":\"North Korea\"},{\"csc\":\"47\",\"name\":\"Norway\"},{\"csc\":\"968\",\"name\":\"Oman\"},{\"csc\":\"92\",\"name\":\"Pakistan\"},{\"csc\":\"507\",\"name\":\"Panama\"},{\"csc\":\"675\",\"name\":\"Papua New Guinea\"},{\"csc\":\"595\",\"name\":\"Paraguay\"},{\"csc\":\"51\",\"name\":\"Peru\"},{\"csc\":\"63\",\"name\":\"Philippines\"},{\"csc\":\"48\",\"name\":\"Poland\"},{\"csc\":\"689\",\"name\":\"French Polynesia\"},{\"csc\":\"351\",\"name\":\"Portugal\"},{\"csc\":\"1787\",\"name\":\"Puerto Rico\"},{\"csc\":\"974\",\"name\":\"Qatar\"},{\"csc\":\"262\",\"name\":\"Réunion\"},{\"csc\":\"40\",\"name\":\"Romania\"},{\"csc\":\"7\",\"name\":\"Russia\"},{\"csc\":\"1784\",\"name\":\"Saint Vincent and the Grenadines\"},{\"csc\":\"684\",\"name\":\"American Samoa\"},{\"csc\":\"685\",\"name\":\"Samoa\"},{\"csc\":\"378\",\"name\":\"San Marino\"},{\"csc\":\"239\",\"name\":\"Sao Tome and Principe\"},{\"csc\":\"966\",\"name\":\"Saudi Arabia\"},{\"csc\":\"221\",\"name\":\"Senegal\"},{\"csc\":\"248\",\"name\":\"Seychelles\"},{\"csc\":\"232\",\"name\":\"Sierra Leone\"},{\"csc\":\"65\",\"name\":\"Singapore\"},{\"csc\":\"421\",\"name\":\"Slovakia\"},{\"csc\":\"386\",\"name\":\"Slovenia\"},{\"csc\":\"677\",\"name\":\"Solomon Islands\"},{\"csc\":\"252\",\"name\":\"Somalia\"},{\"csc\":\"27\",\"name\":\"South Africa\"},{\"csc\":\"34\",\"name\":\"Spain\"},{\"csc\":\"94\",\"name\":\"Sri Lanka\"},{\"csc\":\"1784\",\"name\":\"Saint Vincent and the Grenadines\"},{\"csc\":\"249\",\"name\":\"Sudan\"},{\"csc\":\"597\",\"name\":\"Suriname\"},{\"csc\":\"268\",\"name\":\"Eswatini\"},{\"csc\":\"46\",\"name\":\"Sweden\"},{\"csc\":\"41\",\"name\":\"Switzerland\"},{\"csc\":\"963\",\"name\":\"Syria\"},{\"csc\":\"886\",\"name\":\"Taiwan\"},{\"csc\":\"992\",\"name\":\"Tajikistan\"},{\"csc\":\"255\",\"name\":\"Tanzania\"},{\"csc\":\"66\",\"name\":\"Thailand\"},{\"csc\":\"228\",\"name\":\"Togo\"},{\"csc\":\"676\",\"name\":\"Tonga\"},{\"csc\":\"1868\",\"name\":\"Trinidad and Tobago\"},{\"csc\":\"216\",\"name\":\"Tunisia\"},{\"csc\":\"90\",\"name\":\"Turkey\"},{\"csc\":\"993\",\"name\":\"Turkmenistan\"},{\"csc\":\"256\",\"name\":\"Uganda\"},{\"csc\":\"380\",\"name\":\"Ukraine\"},{\"csc\":\"971\",\"name\":\"United Arab Emirates\"},{\"csc\":\"44\",\"name\":\"United Kingdom\"},{\"csc\":\"1\",\"name\":\"United States\"},{\"csc\":\"598\",\"name\":\"Uruguay\"},{\"csc\":\"998\",\"name\":\"Uzbekistan\"},{\"csc\":\"58\",\"name\":\"Venezuela\"},{\"csc\":\"84\",\"name\":\"Vietnam\"},{\"csc\":\"967\",\"name\":\"Yemen\"},{\"csc\":\"263\",\"name\":\"Zimbabwe\"},{\"csc\":\"260\",\"name\":\"Zambia\"},{\"csc\":\"970\",\"name\":\"Palestine\"}]";
    /**
     * Shared by getConfig, isNeedHttpRequest, getDefaultLoginType and isKorea; stays null until
     * setConfig, getConfig or isNeedHttpRequest assigns it.
     */
    private FPConfig fpConfig;
    private static ConfigManager instance;

    /**
     * Creates the single instance on the first call and returns that same object on every later
     * call.
     */
    public static ConfigManager getInstance() {
        if (null == instance) instance = new ConfigManager();
        return instance;
    }

    public void setConfig(FPConfig fpConfig) {
        this.fpConfig = fpConfig;
    }

    /**
     * Falls back to the preference cache only while the field is null, so once a value is set,
     * later cache writes do not replace it until setConfig is called again. A null result means
     * nothing usable was stored.
     */
    public FPConfig getConfig() {
        if (fpConfig == null) {
            fpConfig = getInstance().getFpConfigCache();
        }
        return fpConfig;
    }

    // config请求判断
    public boolean isNeedHttpRequest() {
        // Defaults to 0 when no save has happened, so the age check below is always exceeded on
        // the first run.
        long configLastRefreshTime = FunSPref.getLong(FunSdk.getAppContext(), "CONFIG_REFRESH_TIME", 0L);
        String cacheLang = FunSPref.getStr(FunSdk.getAppContext(), "CONFIG_REFRESH_LANG", "");
        // Without credentials no request is made, even when the cache is missing or stale; this
        // check runs before the language and age checks.
        if (FPAccountSDK.getInstance().getFpInfo().ApiKey == null
                || FPAccountSDK.getInstance().getFpInfo().ApiKey.isEmpty()
                || FPAccountSDK.getInstance().getFpInfo().AppSecret == null
                || FPAccountSDK.getInstance().getFpInfo().AppSecret.isEmpty()
                || FPAccountSDK.getInstance().getFpInfo().ApiKey == null) {
            FunLog.d("[ConfigManager|isNeedHttpRequest] base params error，not http request");
            return false;
        }
        // The language stored by saveConfig must match the current one. For example, cached "en"
        // and current "ko" forces a request, and a null current language also counts as a change.
        if (!cacheLang.equals(FPAccountSDK.getInstance().getFpInfo().lang)) {
            FunLog.d("[ConfigManager|isNeedHttpRequest] lang change，need http request");
            return true;
        }
        // The limit is 86,400,000 ms (24 hours), measured from the last saveConfig call.
        if (System.currentTimeMillis() - configLastRefreshTime > 24 * 60 * 60 * 1000) {
            FunLog.d("[ConfigManager|isNeedHttpRequest] cache time over，need http request");
            return true;
        }
        // Loads the cached configuration into the shared field as a side effect, so later
        // getDefaultLoginType and isKorea calls can see it.
        fpConfig = getConfig();
        if (fpConfig == null) {
            FunLog.d("[ConfigManager|isNeedHttpRequest] cache is null，need http request");
            return true;
        }
        // When the cached configuration has no calling codes, the list saved by saveCscList fills
        // it in memory only. If that list is also empty, cscList stays as it was, and the method
        // still reports that the cache can be used.
        if(fpConfig.cscList==null||fpConfig.cscList.size()==0){
            String cscJsonString = getInstance().getFpCscList();
            JSONArray cscArray = FunJson.toJArray(cscJsonString);
            if(cscArray.length()>0){
                List<FPConfig.CscCountry> cscCountries = new ArrayList<>();
                for (int i = 0; i < cscArray.length(); i++) {
                    JSONObject object = cscArray.optJSONObject(i);
                    // optString returns an empty string for missing keys, so entries without "csc"
                    // or "name" are kept with empty values.
                    cscCountries.add(new FPConfig.CscCountry(object.optString("csc"),object.optString("name")));
                }
                fpConfig.cscList=cscCountries;
            }
        }
        FunLog.d("[ConfigManager|isNeedHttpRequest] use cache,not need http request");
        return false;
    }

    /**
     * Reads the field directly instead of calling getConfig, so it returns the fallback 102 until
     * the configuration has been loaded or set by another call.
     */
    public int getDefaultLoginType() {
        if (fpConfig != null) return fpConfig.defaultLoginType;
        return 102;
    }

    // 保存config
    public void saveConfig(String saveJson) {
        FunLog.d("[ApiHelper|saveConfig] saveJson:*** {0} ***", saveJson);
        FunSPref.putStr(FunSdk.getAppContext(), "FP_SDK_CONFIG", saveJson);
        FunSPref.putLong(FunSdk.getAppContext(), "CONFIG_REFRESH_TIME", System.currentTimeMillis());
        FunSPref.putStr(FunSdk.getAppContext(), "CONFIG_REFRESH_LANG", FPAccountSDK.getInstance().getFpInfo().lang);
    }

    // 获取上一次config
    public FPConfig getFpConfigCache() {
        String historyInfo = FunSPref.getStr(FunSdk.getAppContext(), "FP_SDK_CONFIG");
        if (TextUtils.isEmpty(historyInfo)) return null;
        FunLog.i("[CnAccountInternal|getFpConfig] history:[{0}]", historyInfo);
        JSONObject responseData = FunJson.toJObject(historyInfo);
        FPConfig fpConfig = new FPConfig();
        fpConfig.parseFromResponseBodyData(responseData);
        return fpConfig;
    }

    // 保存csc列表
    public void saveCscList(String saveJson) {
        FunLog.d("[ApiHelper|saveCscList] saveJson:*** {0} ***", saveJson);
        FunSPref.putStr(FunSdk.getAppContext(), "FP_SDK_CSC", saveJson);
    }

    // 获取上一次csc列表
    public String getFpCscList() {
        return FunSPref.getStr(FunSdk.getAppContext(), "FP_SDK_CSC","");
    }

    /**
     * True when the configured location country is "KR" or the current language is "ko". Any
     * exception, for example when the configuration or its location has not been loaded, is
     * swallowed and gives false.
     */
    public boolean isKorea() {
        try {
            if (fpConfig.location.country.equals("KR") ||
                    FPAccountSDK.getInstance().getFpInfo().lang.equals("ko")) {
                return true;
            }
        } catch (Throwable e) {
        }
        return false;
    }
}
