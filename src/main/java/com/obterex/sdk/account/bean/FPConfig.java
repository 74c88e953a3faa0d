/*
 * Holds client configuration for the account UI: supported login and bind types, default login
 * type and region, agreement and tips links, and location. parseFromResponseBodyData fills these
 * from a response's data object. The country calling-code list is not part of that parse;
 * getCscList fills cscList lazily from a JSON array embedded in the class whenever it is asked for
 * while the list is null or empty. Parsing returns this, so a new instance can be built and filled
 * in one expression.
 */
package com.obterex.sdk.account.bean;

import com.milavia.sdk.base.utils.FunJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FPConfig {
    /**
     * Login type codes in server order. Parsing appends to this list and never clears it, so
     * parsing twice into the same instance duplicates its entries.
     */
    public List<Integer> loginSupportTypeList = new ArrayList<>();
    public int defaultLoginType;// 默认登录方式,用以上面 loginSupportTypeList 匹配
    public String defaultMobileCsc;// 默认登录地区
    /**
     * Starts empty and is left untouched by parseFromResponseBodyData; only getCscList fills it.
     */
    public List<CscCountry> cscList = new ArrayList<>();
    /**
     * Bind type codes, appended from "bind_support_type_list" in the same way as
     * loginSupportTypeList.
     */
    public List<Integer> bindSupportTypeList = new ArrayList<>();
    // 手机登录国家列表
    public String mobileCscUrl;
    /**
     * Like the other string fields, an absent key leaves an empty string here, not null.
     */
    public String icon;
    public String privacyAgreement;// 隐私协议链接
    public String userAgreement;// 用户协议链接
    public boolean switchPassportNeedChooseRole;// 是否支持切换passport选择 role
    public String tipsUrl;
    /**
     * Never null after construction; its fields stay null unless a response carries a "location"
     * object.
     */
    public Location location = new Location();

    /**
     * Region reported by the server, copied from the "location" object's continent and country
     * strings.
     */
    public static class Location {
        public String continent;
        public String country;
    }

    /**
     * 解析数据
     */
    public FPConfig parseFromResponseBodyData(JSONObject dataJson) {
        // optInt, optString and optBoolean fall back to 0, an empty string and false when a key is
        // missing or cannot be coerced, so a sparse response still yields a usable object. For
        // example, a missing default_login_type reads as 0.
        defaultLoginType = dataJson.optInt("default_login_type");
        defaultMobileCsc = dataJson.optString("default_mobile_csc");
        switchPassportNeedChooseRole = dataJson.optBoolean("switch_passport_need_choose_role");
        mobileCscUrl = dataJson.optString("mobile_csc_country_list_url");
        icon = dataJson.optString("icon");
        privacyAgreement =  dataJson.optString("privacy_agreement");
        userAgreement =  dataJson.optString("user_agreement");
        tipsUrl = dataJson.optString("tips_url");
        // Each element is read with optInt, so a non-numeric element is added as 0 rather than
        // skipped; [1, "x", 3] gives 1, 0, 3.
        JSONArray loginSupportTypes = FunJson.optJArray(dataJson, "login_support_type_list");
        for (int i = 0; i < loginSupportTypes.length(); i++) {
            this.loginSupportTypeList.add(loginSupportTypes.optInt(i));
        }

        JSONArray bindSupportTypes = FunJson.optJArray(dataJson, "bind_support_type_list");
        for (int i = 0; i < bindSupportTypes.length(); i++) {
            this.bindSupportTypeList.add(bindSupportTypes.optInt(i));
        }

        // Unlike the top-level keys, location is optional as a whole. Without it, the continent
        // and country values already held are kept.
        JSONObject locationJSON = FunJson.optJObject(dataJson, "location");
        if (locationJSON != null) {
            location.continent = FunJson.optString(locationJSON, "continent");
            location.country = FunJson.optString(locationJSON, "country");
        }
        return this;
    }

    /**
     * 获得国家列表
     */
    public List<CscCountry> getCscList() {
        // The embedded list is loaded only while cscList is null or empty. A list filled once is
        // reused, and callers receive that same mutable instance.
        if (cscList == null || cscList.size() == 0) {
            cscList = new ArrayList<>();
            try {
                // Each element holds a "csc" calling-code string and a display "name". csc values
                // are not unique across entries; "1" belongs to both Canada and United States, so
                // a lookup by csc alone can match more than one country.
                JSONArray jsonArray = FunJson.toJArray("[{\"csc\":\"244\",\"name\":\"Angola\"},{\"csc\":\"93\",\"name\":\"Afghanistan\"},{\"csc\":\"355\",\"name\":\"Albania\"},{\"csc\":\"213\",\"name\":\"Algeria\"},{\"csc\":\"376\",\"name\":\"Andorra\"},{\"csc\":\"1264\",\"name\":\"Anguilla\"},{\"csc\":\"1268\",\"name\":\"Antigua and Barbuda\"},{\"csc\":\"54\",\"name\":\"Argentina\"},{\"csc\":\"374\",\"name\":\"Armenia\"},{\"csc\":\"61\",\"name\":\"Australia\"},{\"csc\":\"43\",\"name\":\"Austria\"},{\"csc\":\"994\",\"name\":\"Azerbaijan\"},{\"csc\":\"1242\",\"name\":\"The Bahamas\"},{\"csc\":\"973\",\"name\":\"Bahrain\"},{\"csc\":\"880\",\"name\":\"Bangladesh\"},{\"csc\":\"1246\",\"name\":\"Barbados\"},{\"csc\":\"375\",\"name\":\"Belarus\"},{\"csc\":\"32\",\"name\":\"Belgium\"},{\"csc\":\"501\",\"name\":\"Belize\"},{\"csc\":\"229\",\"name\":\"Benin\"},{\"csc\":\"1441\",\"name\":\"Bermuda\"},{\"csc\":\"591\",\"name\":\"Bolivia\"},{\"csc\":\"267\",\"name\":\"Botswana\"},{\"csc\":\"55\",\"name\":\"Brazil\"},{\"csc\":\"673\",\"name\":\"Brunei\"},{\"csc\":\"359\",\"name\":\"Bulgaria\"},{\"csc\":\"226\",\"name\":\"Burkina Faso\"},{\"csc\":\"95\",\"name\":\"Myanmar\"},{\"csc\":\"257\",\"name\":\"Burundi\"},{\"csc\":\"237\",\"name\":\"Cameroon\"},{\"csc\":\"1\",\"name\":\"Canada\"},{\"csc\":\"1345\",\"name\":\"Cayman Islands\"},{\"csc\":\"236\",\"name\":\"Central African Republic\"},{\"csc\":\"235\",\"name\":\"Chad\"},{\"csc\":\"56\",\"name\":\"Chile\"},{\"csc\":\"86\",\"name\":\"China\"},{\"csc\":\"57\",\"name\":\"Colombia\"},{\"csc\":\"243\",\"name\":\"the DRC\"},{\"csc\":\"682\",\"name\":\"Cook Islands\"},{\"csc\":\"506\",\"name\":\"Costa Rica\"},{\"csc\":\"53\",\"name\":\"Cuba\"},{\"csc\":\"357\",\"name\":\"Cyprus\"},{\"csc\":\"420\",\"name\":\"Czech Republic\"},{\"csc\":\"45\",\"name\":\"Denmark\"},{\"csc\":\"253\",\"name\":\"Djibouti\"},{\"csc\":\"1767\",\"name\":\"Dominican Republic\"},{\"csc\":\"593\",\"name\":\"Ecuador\"},{\"csc\":\"20\",\"name\":\"Egypt\"},{\"csc\":\"503\",\"name\":\"El Salvador\"},{\"csc\":\"372\",\"name\":\"Estonia\"},{\"csc\":\"251\",\"name\":\"Ethiopia\"},{\"csc\":\"679\",\"name\":\"Fiji\"},{\"csc\":\"358\",\"name\":\"Finland\"},{\"csc\":\"33\",\"name\":\"France\"},{\"csc\":\"594\",\"name\":\"French Guiana\"},{\"csc\":\"241\",\"name\":\"Gabon\"},{\"csc\":\"220\",\"name\":\"The Gambia\"},{\"csc\":\"995\",\"name\":\"Georgia\"},{\"csc\":\"49\",\"name\":\"Germany\"},{\"csc\":\"233\",\"name\":\"Ghana\"},{\"csc\":\"350\",\"name\":\"Gibraltar\"},{\"csc\":\"30\",\"name\":\"Greece\"},{\"csc\":\"1473\",\"name\":\"Grenada\"},{\"csc\":\"1671\",\"name\":\"Guam\"},{\"csc\":\"502\",\"name\":\"Guatemala\"},{\"csc\":\"224\",\"name\":\"Guinea\"},{\"csc\":\"592\",\"name\":\"Guyana\"},{\"csc\":\"509\",\"name\":\"Haiti\"},{\"csc\":\"504\",\"name\":\"Honduras\"},{\"csc\":\"852\",\"name\":\"Hong Kong\"},{\"csc\":\"36\",\"name\":\"Hungary\"},{\"csc\":\"354\",\"name\":\"Iceland\"},{\"csc\":\"91\",\"name\":\"India\"},{\"csc\":\"62\",\"name\":\"Indonesia\"},{\"csc\":\"98\",\"name\":\"Iran\"},{\"csc\":\"964\",\"name\":\"Iraq\"},{\"csc\":\"353\",\"name\":\"Ireland\"},{\"csc\":\"972\",\"name\":\"Israel\"},{\"csc\":\"39\",\"name\":\"Italy\"},{\"csc\":\"225\",\"name\":\"C\u00f4te d'Ivoire\"},{\"csc\":\"1876\",\"name\":\"Jamaica\"},{\"csc\":\"81\",\"name\":\"Japan\"},{\"csc\":\"962\",\"name\":\"Jordan\"},{\"csc\":\"855\",\"name\":\"Cambodia\"},{\"csc\":\"7\",\"name\":\"Kazakhstan\"},{\"csc\":\"254\",\"name\":\"Kenya\"},{\"csc\":\"82\",\"name\":\"South Korea\"},{\"csc\":\"965\",\"name\":\"Kuwait\"},{\"csc\":\"996\",\"name\":\"Kyrgyzstan\"},{\"csc\":\"856\",\"name\":\"Laos\"},{\"csc\":\"371\",\"name\":\"Latvia\"},{\"csc\":\"961\",\"name\":\"Lebanon\"},{\"csc\":\"266\",\"name\":\"Lesotho\"},{\"csc\":\"231\",\"name\":\"Liberia\"},{\"csc\":\"218\",\"name\":\"Libya\"},{\"csc\":\"423\",\"name\":\"Liechtenstein\"},{\"csc\":\"370\",\"name\":\"Lithuania\"},{\"csc\":\"352\",\"name\":\"Luxembourg\"},{\"csc\":\"853\",\"name\":\"Macao\"},{\"csc\":\"261\",\"name\":\"Madagascar\"},{\"csc\":\"265\",\"name\":\"Malawi\"},{\"csc\":\"60\",\"name\":\"Malaysia\"},{\"csc\":\"960\",\"name\":\"Maldives\"},{\"csc\":\"223\",\"name\":\"Mali\"},{\"csc\":\"356\",\"name\":\"Malta\"},{\"csc\":\"1670\",\"name\":\"Mariana Islands\"},{\"csc\":\"596\",\"name\":\"Martinique\"},{\"csc\":\"230\",\"name\":\"Mauritius\"},{\"csc\":\"52\",\"name\":\"Mexico\"},{\"csc\":\"373\",\"name\":\"Moldova\"},{\"csc\":\"377\",\"name\":\"Monaco\"},{\"csc\":\"976\",\"name\":\"Mongolia\"},{\"csc\":\"1664\",\"name\":\"Montserrat\"},{\"csc\":\"212\",\"name\":\"Morocco\"},{\"csc\":\"258\",\"name\":\"Mozambique\"},{\"csc\":\"264\",\"name\":\"Namibia\"},{\"csc\":\"674\",\"name\":\"Nauru\"},{\"csc\":\"977\",\"name\":\"Nepal\"},{\"csc\":\"599\",\"name\":\"Netherlands Antilles\"},{\"csc\":\"31\",\"name\":\"Netherlands\"},{\"csc\":\"64\",\"name\":\"New Zealand\"},{\"csc\":\"505\",\"name\":\"Nicaragua\"},{\"csc\":\"227\",\"name\":\"Niger\"},{\"csc\":\"234\",\"name\":\"Nigeria\"},{\"csc\":\"850\",\"name\":\"North Korea\"},{\"csc\":\"47\",\"name\":\"Norway\"},{\"csc\":\"968\",\"name\":\"Oman\"},{\"csc\":\"92\",\"name\":\"Pakistan\"},{\"csc\":\"507\",\"name\":\"Panama\"},{\"csc\":\"675\",\"name\":\"Papua New Guinea\"},{\"csc\":\"595\",\"name\":\"Paraguay\"},{\"csc\":\"51\",\"name\":\"Peru\"},{\"csc\":\"63\",\"name\":\"Philippines\"},{\"csc\":\"48\",\"name\":\"Poland\"},{\"csc\":\"689\",\"name\":\"French Polynesia\"},{\"csc\":\"351\",\"name\":\"Portugal\"},{\"csc\":\"1787\",\"name\":\"Puerto Rico\"},{\"csc\":\"974\",\"name\":\"Qatar\"},{\"csc\":\"262\",\"name\":\"R\u00e9union\"},{\"csc\":\"40\",\"name\":\"Romania\"},{\"csc\":\"7\",\"name\":\"Russia\"},{\"csc\":\"1784\",\"name\":\"Saint Vincent and the Grenadines\"},{\"csc\":\"684\",\"name\":\"American Samoa\"},{\"csc\":\"685\",\"name\":\"Samoa\"},{\"csc\":\"378\",\"name\":\"San Marino\"},{\"csc\":\"239\",\"name\":\"Sao Tome and Principe\"},{\"csc\":\"966\",\"name\":\"Saudi Arabia\"},{\"csc\":\"221\",\"name\":\"Senegal\"},{\"csc\":\"248\",\"name\":\"Seychelles\"},{\"csc\":\"232\",\"name\":\"Sierra Leone\"},{\"csc\":\"65\",\"name\":\"Singapore\"},{\"csc\":\"421\",\"name\":\"Slovakia\"},{\"csc\":\"386\",\"name\":\"Slovenia\"},{\"csc\":\"677\",\"name\":\"Solomon Islands\"},{\"csc\":\"252\",\"name\":\"Somalia\"},{\"csc\":\"27\",\"name\":\"South Africa\"},{\"csc\":\"34\",\"name\":\"Spain\"},{\"csc\":\"94\",\"name\":\"Sri Lanka\"},{\"csc\":\"1784\",\"name\":\"Saint Vincent and the Grenadines\"},{\"csc\":\"249\",\"name\":\"Sudan\"},{\"csc\":\"597\",\"name\":\"Suriname\"},{\"csc\":\"268\",\"name\":\"Eswatini\"},{\"csc\":\"46\",\"name\":\"Sweden\"},{\"csc\":\"41\",\"name\":\"Switzerland\"},{\"csc\":\"963\",\"name\":\"Syria\"},{\"csc\":\"886\",\"name\":\"Taiwan\"},{\"csc\":\"992\",\"name\":\"Tajikistan\"},{\"csc\":\"255\",\"name\":\"Tanzania\"},{\"csc\":\"66\",\"name\":\"Thailand\"},{\"csc\":\"228\",\"name\":\"Togo\"},{\"csc\":\"676\",\"name\":\"Tonga\"},{\"csc\":\"1868\",\"name\":\"Trinidad and Tobago\"},{\"csc\":\"216\",\"name\":\"Tunisia\"},{\"csc\":\"90\",\"name\":\"Turkey\"},{\"csc\":\"993\",\"name\":\"Turkmenistan\"},{\"csc\":\"256\",\"name\":\"Uganda\"},{\"csc\":\"380\",\"name\":\"Ukraine\"},{\"csc\":\"971\",\"name\":\"United Arab Emirates\"},{\"csc\":\"44\",\"name\":\"United Kingdom\"},{\"csc\":\"1\",\"name\":\"United States\"},{\"csc\":\"598\",\"name\":\"Uruguay\"},{\"csc\":\"998\",\"name\":\"Uzbekistan\"},{\"csc\":\"58\",\"name\":\"Venezuela\"},{\"csc\":\"84\",\"name\":\"Vietnam\"},{\"csc\":\"967\",\"name\":\"Yemen\"},{\"csc\":\"263\",\"name\":\"Zimbabwe\"},{\"csc\":\"260\",\"name\":\"Zambia\"},{\"csc\":\"970\",\"name\":\"Palestine\"}]");
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // optJSONObject returns null for an element that is not an object, and the
                        // optString call that follows would then throw.
                        JSONObject country = jsonArray.optJSONObject(i);
                        cscList.add(new CscCountry(country.optString("csc"), country.optString("name")));
                    }
                }
            } catch (Throwable e) {
                // Any failure is printed and swallowed, and entries added before it stay in the
                // list. If none were added, the next call tries again because the list is still
                // empty.
                e.printStackTrace();
            }
        }
        return cscList;
    }

    /**
     * One selectable region: the calling code as a string without a plus sign, such as "44", and
     * its English display name.
     */
    public static class CscCountry {
        public String csc;
        public String name;

        /**
         * Both values are stored unchanged. Entries from getCscList pass strings from optString,
         * which are empty rather than null when a key is missing.
         */
        public CscCountry(String csc, String name) {
            this.csc = csc;
            this.name = name;
        }
    }
}
