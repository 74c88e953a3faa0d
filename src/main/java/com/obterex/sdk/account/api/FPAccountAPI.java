/*
 * Wraps the account backend's HTTP endpoints as static calls. Each public method fills a JSON
 * body, adds the common app and device fields through setBaseParams, and turns it into an AES
 * request against the configured server with buildAccountRequest. It sends the request with a
 * FunCallback made by a matching obtain…Callback factory. Those callbacks read code, msg and data
 * from the reply and post an FPResult to the caller's ApiCallback through ThreadUtil.runOnUI;
 * transport and HTTP errors are converted by handleFailureResponse. getConfig also chains into
 * getCscList, which fills the cscList of the config held by ConfigManager from the network or from
 * its cached copy. sessionLogin and getLoginInfo show the shared loading view, and their callbacks
 * dismiss it on both success and failure.
 */
package com.obterex.sdk.account.api;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.exceptions.FunHttpException;
import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.http.FunResponse;
import com.milavia.sdk.base.http.helper.FunHttpHelper;
import com.milavia.sdk.base.http.interfaces.FunCallback;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunDevice;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.bean.FPConfig;
import com.obterex.sdk.account.bean.FPGame;
import com.obterex.sdk.account.bean.FPGameRole;
import com.obterex.sdk.account.bean.FPLoginInfo;
import com.obterex.sdk.account.bean.FPResult;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.impl.ConfigManager;
import com.obterex.sdk.account.presenter.FPLoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

//登录账号相关接口，接口的值需要按照后端的要求进行传参
public class FPAccountAPI {
    //获取接口配置
    private static final String CONFIG = "/api/get_config";
    //发送验证码
    private static final String SEND_CODE = "/api/send_code";
    private static final String SEND_CODE_SESSION = "/api/send_code_session";//需要sessionKey
    /**
     * Variant that identifies the account by fp_uid; sendCodeUid is its only caller.
     */
    private static final String SEND_CODE_UID = "/api/send_code_fpuid";
    //获取登录key
    private static final String LOGIN = "/api/login";
    /**
     * Password login, reached from loginPwd; its callback tags the resulting user with login type
     * 114.
     */
    private static final String PWD_LOGIN = "/api/password_login";
    private static final String UID_LOGIN = "/api/fpuid_login";
    /**
     * Exchanges an existing session_key for user data; sessionLogin is its only caller and shows
     * the loading view first.
     */
    private static final String SESSION_LOGIN = "/api/session_login";
    //获取游戏列表及游戏角色
    private static final String GET_GAME_LIST = "/rolesapi/get_fp_game_list";
    private static final String GET_ROLE_LIST = "/rolesapi/get_fp_game_role_list";
    //行为验证码验证
    private static final String VERIFY_CAPTCHA = "/api/behavior_verify";
    //账号切换换绑
    private static final String BIND_ACCOUNT = "/api/bind";
    /**
     * Answered through obtainVerifyCaptchaApiCallback, so its result holds only code and msg.
     */
    private static final String SWITCH_BIND_CHECKED = "/api/switch_check";
    /**
     * Answered through obtainLoginApiCallback, so its reply is parsed into an FPUser like a login.
     */
    private static final String SWITCH_BIND = "/api/switch_bind";
    private static final String GET_LOGIN_INFO = "/api/get_login_info";

    //配置
    public static void getConfig(ApiCallback<FPConfig> fpCallback) {
        JSONObject body = new JSONObject();
        // getCountryCode can still yield an empty string when neither the SIM nor the locale
        // supplies a country; it is sent as it is.
        FunJson.put(body, "country_code", getCountryCode());
        setBaseParams(body);

        FunRequest request = buildAccountRequest(CONFIG, body);
        FunHttpHelper.send(request, obtainConfigApiCallback(fpCallback));
    }

    /**
     * The FPConfig is built from the data object whatever the code is, so the caller receives a
     * config object on error replies too; only code 0 persists the raw data JSON.
     */
    private static FunCallback obtainConfigApiCallback(ApiCallback<FPConfig> callback) {
        return new FunCallback() {
            @Override
            public void onResponse(FunResponse response) {
                FunLog.i("[FPApiHelper|obtainConfigApiCallback] body:[{0}]", response.bodyString());

                JSONObject jo = response.bodyJson();
                String msg = FunJson.optString(jo, "msg");
                // A missing code reads as -1, and since this class treats only 0 as success, such
                // a reply counts as a failure.
                int code = jo.optInt("code", -1);

                JSONObject jData = FunJson.optJObject(jo, "data");
                FPConfig fpConfig = new FPConfig().parseFromResponseBodyData(jData);

                if (null != callback) {
                    // Results go through ThreadUtil.runOnUI, as in every callback here, so
                    // ApiCallback implementations receive them on the UI thread.
                    ThreadUtil.runOnUI(() -> callback.onResult(new FPResult<FPConfig>(code, msg).setData(fpConfig)));
                }
                // Runs before the save below and regardless of code, using the mobileCscUrl parsed
                // from this reply; its outcome never reaches the caller's callback.
                getCscList(fpConfig.mobileCscUrl);
                // Only a successful reply overwrites the stored config, so an error reply leaves
                // the previously saved copy in place.
                if(code == 0)
                    ConfigManager.getInstance().saveConfig(jData.toString());
            }

            @Override
            public void onFailure(FunHttpException e) {
                FunLog.e("[FPApiHelper|obtainConfigApiCallback] failure, {0}", e.httpInfo(), e);
                FPResult<FPConfig> fpResult = handleFailureResponse(e);
                if (null != callback) {
                    ThreadUtil.runOnUI(() -> callback.onResult(fpResult));
                }
            }
        };
    }

    /**
     * Fetches a JSON array of objects with csc and name fields from the given URL using a GET with
     * an 8000 ms timeout. The list is installed as cscList on the config that ConfigManager holds.
     * On success the raw array is also stored with saveCscList; on failure the copy read back with
     * getFpCscList is used instead, so a list fetched once is still available when a later request
     * fails.
     */
    public static void getCscList(String url){
        FunRequest request = new FunRequest.Builder()
                .url(url)
                .toUIThread()
                .get()
                .timeout(8000)
                .build();
        FunHttpHelper.send(request, new FunCallback() {
            @Override
            public void onResponse(FunResponse funResponse) {
                JSONArray cscList = FunJson.toJArray(funResponse.bodyString());
                // An empty array changes nothing and caches nothing, so an empty reply never
                // erases a list set earlier.
                if(cscList.length() > 0) {
                    List<FPConfig.CscCountry> cscCountryList = new ArrayList<>();
                    for(int i=0; i<cscList.length(); i++){
                        JSONObject jsonObject = cscList.optJSONObject(i);
                        // optString gives an empty string for a missing key, so an entry lacking
                        // csc or name becomes a CscCountry with that field empty rather than being
                        // skipped.
                        cscCountryList.add(new FPConfig.CscCountry(jsonObject.optString("csc"),jsonObject.optString("name")));
                    }
                    ConfigManager.getInstance().getConfig().cscList = cscCountryList;
                    ConfigManager.getInstance().saveCscList(cscList.toString());
                }
            }

            @Override
            public void onFailure(FunHttpException e) {
                // Falls back to the last array saved on success; if it parses to an empty array,
                // cscList keeps its current value.
                String sdkCscList = ConfigManager.getInstance().getFpCscList();
                JSONArray cscList = FunJson.toJArray(sdkCscList);
                if(cscList.length() > 0) {
                    List<FPConfig.CscCountry> cscCountryList = new ArrayList<>();
                    for(int i=0; i<cscList.length(); i++){
                        JSONObject jsonObject = cscList.optJSONObject(i);
                        cscCountryList.add(new FPConfig.CscCountry(jsonObject.optString("csc"),jsonObject.optString("name")));
                    }
                    ConfigManager.getInstance().getConfig().cscList = cscCountryList;
                }
            }
        });
    }

    //发送验证码
    public static void sendCode(int loginType, String loginAccount, String csc, int codeType, ApiCallback<String> fpCallback) {
        JSONObject body = new JSONObject();
        setBaseParams(body);

        FunJson.put(body, "bind_type", loginType);
        if (loginType == 101) {
            FunJson.put(body, "mobile", loginAccount);
            FunJson.put(body, "csc", csc);
        }else{
            FunJson.put(body, "email", loginAccount);
        }
        FunJson.put(body, "code_type", codeType);

        FunRequest request = buildAccountRequest(SEND_CODE, body);
        FunHttpHelper.send(request, obtainSendCodeApiCallback(fpCallback));
    }

    /**
     * Identifies the account by session_key instead of an address and shares
     * obtainSendCodeApiCallback, so the result carries only code, msg and empty data.
     */
    public static void sendCodeSession( int loginType, int codeType, String sessionKey,ApiCallback<String> fpCallback) {
        JSONObject body = new JSONObject();
        setBaseParams(body);

        FunJson.put(body, "session_key", sessionKey);
        FunJson.put(body, "bind_type", loginType);
        FunJson.put(body, "code_type", codeType);

        FunRequest request = buildAccountRequest(SEND_CODE_SESSION, body);
        FunHttpHelper.send(request, obtainSendCodeApiCallback(fpCallback));
    }

    /**
     * Same as sendCodeSession but keyed by fp_uid; the long value goes into the body as a JSON
     * number.
     */
    public static void sendCodeUid(int loginType, long fpUid, int codeType, ApiCallback<String> fpCallback) {
        JSONObject body = new JSONObject();
        setBaseParams(body);

        FunJson.put(body, "fp_uid", fpUid);
        FunJson.put(body, "bind_type", loginType);
        FunJson.put(body, "code_type", codeType);

        FunRequest request = buildAccountRequest(SEND_CODE_UID, body);
        FunHttpHelper.send(request, obtainSendCodeApiCallback(fpCallback));
    }

    /**
     * setData("") gives success and error replies alike an empty-string payload, so callers must
     * branch on code rather than on data.
     */
    private static FunCallback obtainSendCodeApiCallback(ApiCallback<String> callback) {
        return new FunCallback() {
            @Override
            public void onResponse(FunResponse response) {
                FunLog.i("[FPApiHelper|obtainSendCodeApiCallback] body:[{0}]", response.bodyString());

                JSONObject jo = response.bodyJson();
                String msg = FunJson.optString(jo, "msg");
                int code = FunJson.optInt(jo, "code", -1);

                if (null != callback) {
                    ThreadUtil.runOnUI(() -> callback.onResult(new FPResult<String>(code, msg).setData("")));
                }
            }

            @Override
            public void onFailure(FunHttpException e) {
                FunLog.e("[FPApiHelper|obtainSendCodeApiCallback] failure, {0}", e.httpInfo(), e);
                FPResult<String> fpResult = handleFailureResponse(e);
                if (null != callback) {
                    ThreadUtil.runOnUI(() -> callback.onResult(fpResult));
                }
            }
        };
    }

    //登录获取sessionKey
    public static void login(int loginType, String account, String csc, String verificationCode, ApiCallback<FPUser> fpCallback) {
        JSONObject body = new JSONObject();
        setBaseParams(body);
        //携带的参数有bind_type mobile/email code
        FunJson.put(body, "bind_type", loginType);
        // Same mobile-or-email split as sendCode: only type 101 sends csc.
        if (loginType == 101) {
            FunJson.put(body, "mobile", account);
            FunJson.put(body, "csc", csc);
        }else{
            FunJson.put(body, "email", account);
        }
        FunJson.put(body, "code", verificationCode);

        FunRequest mRequest = buildAccountRequest(LOGIN, body);
        // loginType is captured by the callback and written onto the parsed FPUser, so the user
        // object records which path produced it.
        FunHttpHelper.send(mRequest, obtainLoginApiCallback(loginType, fpCallback));
    }

    public static void loginPwd(String account, String password, ApiCallback<FPUser> fpCallback) {
        JSONObject body = new JSONObject();
        setBaseParams(body);
        //携带的参数有username password
        FunJson.put(body, "username", account);
        FunJson.put(body, "password", password);

        FunRequest mRequest = buildAccountRequest(PWD_LOGIN, body);
        // Password login takes no type argument; 114 is passed so the user is tagged the way
        // fpUIDLogin tags its password path.
        FunHttpHelper.send(mRequest, obtainLoginApiCallback(114, fpCallback));
    }

    public static void fpUIDLogin(int loginType, long fpUid, String authToken, ApiCallback<FPUser> fpCallback) {
        JSONObject body = new JSONObject();
        setBaseParams(body);
        //携带的参数有fp_uid bind_type password/code
        if(loginType == 114){
            FunJson.put(body, "password", authToken);
        }else{
            FunJson.put(body, "code", authToken);
        }

        FunJson.put(body, "fp_uid", fpUid);
        FunJson.put(body, "bind_type", loginType);

        FunRequest mRequest = buildAccountRequest(UID_LOGIN, body);
        FunHttpHelper.send(mRequest, obtainLoginApiCallback(loginType, fpCallback));
    }

    public static void sessionLogin(int loginType, String sessionKey, ApiCallback<FPUser> fpCallback) {
        // Shown before the request is built; obtainLoginApiCallback dismisses it on both response
        // and failure.
        FPLoadingView.showView();
        JSONObject body = new JSONObject();
        setBaseParams(body);

        FunJson.put(body, "session_key", sessionKey);

        FunRequest mRequest = buildAccountRequest(SESSION_LOGIN, body);
        FunHttpHelper.send(mRequest, obtainLoginApiCallback(loginType, fpCallback));
    }

    /**
     * Shared by login, loginPwd, fpUIDLogin, sessionLogin, bind and switchBind. It parses data
     * into an FPUser even when code is non-zero, then stamps the given loginType on it.
     */
    private static FunCallback obtainLoginApiCallback(int loginType, ApiCallback<FPUser> callback) {
        return new FunCallback() {
            @Override
            public void onResponse(FunResponse response) {
                // Dismissed first in both branches, so a view shown by sessionLogin closes however
                // the request ends.
                FPLoadingView.dismissView();
                FunLog.i("[FPApiHelper|obtainLoginApiCallback] body:[{0}]", response.bodyString());

                JSONObject jo = response.bodyJson();
                String msg = FunJson.optString(jo, "msg");
                int code = FunJson.optInt(jo, "code", -1);

                JSONObject jData = FunJson.optJObject(jo, "data");
                FPUser user = new FPUser().parseFromResponseBodyData(jData);
                user.loginType = loginType;

                if (null != callback) {
                    ThreadUtil.runOnUI(() -> callback.onResult(new FPResult<FPUser>(code, msg).setData(user)));
                }
            }

            @Override
            public void onFailure(FunHttpException e) {
                FPLoadingView.dismissView();
                FunLog.e("[FPApiHelper|obtainLoginApiCallback] failure, {0}", e.httpInfo(), e);
                FPResult<FPUser> fpResult = handleFailureResponse(e);
                if (null != callback) {
                    ThreadUtil.runOnUI(() -> callback.onResult(fpResult));
                }
            }
        };
    }

    //获取游戏列表
    public static void getGames(String sessionKey, ApiCallback<List<FPGame>> fpCallback) {
        JSONObject body = new JSONObject();
        setBaseParams(body);

        FunJson.put(body, "session_key", sessionKey);

        FunRequest mRequest = buildAccountRequest(GET_GAME_LIST, body);
        FunHttpHelper.send(mRequest, obtainGamesApiCallback(fpCallback));
    }

    private static FunCallback obtainGamesApiCallback(ApiCallback<List<FPGame>> callback) {
        return new FunCallback() {
            @Override
            public void onResponse(FunResponse response) {
                FunLog.i("[FPApiHelper|obtainGamesApiCallback] body:[{0}]", response.bodyString());

                JSONObject jo = response.bodyJson();
                String msg = FunJson.optString(jo, "msg");
                int code = FunJson.optInt(jo, "code", -1);

                List<FPGame> games = null;
                // Games are parsed only when code is 0; for any other code the result's data is
                // null.
                if (code == 0) {
                    JSONObject jData = FunJson.optJObject(jo, "data");
                    JSONArray jArray = jData.optJSONArray("games");
                    games = FPGame.parseJsonArray(jArray);
                }

                if (null != callback) {
                    // Copied to an effectively final local because the lambda cannot capture
                    // games, which is reassigned above.
                    List<FPGame> finalGames = games;
                    ThreadUtil.runOnUI(() -> callback.onResult(new FPResult<List<FPGame>>(code, msg).setData(finalGames)));
                }
            }

            @Override
            public void onFailure(FunHttpException e) {
                FunLog.e("[FPApiHelper|obtainGamesApiCallback] failure, {0}", e.httpInfo(), e);
                FPResult<List<FPGame>> fpResult = handleFailureResponse(e);
                if (null != callback) {
                    ThreadUtil.runOnUI(() -> callback.onResult(fpResult));
                }
            }
        };
    }

    //获取游戏角色
    public static void getRoles(String appId, String sessionKey, ApiCallback<List<FPGameRole>> fpCallback) {
        JSONObject body = new JSONObject();
        setBaseParams(body);

        FunJson.put(body, "session_key", sessionKey);
        // search_app_id selects the game whose roles are listed and is separate from the app_id
        // that setBaseParams takes from the SDK info.
        FunJson.put(body, "search_app_id", appId);

        FunRequest mRequest = buildAccountRequest(GET_ROLE_LIST, body);
        FunHttpHelper.send(mRequest, obtainRolesApiCallback(fpCallback));
    }

    private static FunCallback obtainRolesApiCallback(ApiCallback<List<FPGameRole>> callback) {
        return new FunCallback() {
            @Override
            public void onResponse(FunResponse response) {
                FunLog.i("[FPApiHelper|obtainRolesApiCallback] body:[{0}]", response.bodyString());

                JSONObject jo = response.bodyJson();
                String msg = FunJson.optString(jo, "msg");
                int code = FunJson.optInt(jo, "code", -1);

                List<FPGameRole> roles = null;
                // As with games, roles stay null unless code is 0.
                if (code == 0) {
                    JSONObject jData = FunJson.optJObject(jo, "data");
                    JSONArray jArray = jData.optJSONArray("roles");
                    roles = FPGameRole.parseJsonArray(jArray);
                }

                if (null != callback) {
                    List<FPGameRole> finalRoles = roles;
                    ThreadUtil.runOnUI(() -> callback.onResult(new FPResult<List<FPGameRole>>(code, msg).setData(finalRoles)));
                }
            }

            @Override
            public void onFailure(FunHttpException e) {
                FunLog.e("[FPApiHelper|obtainRolesApiCallback] failure, {0}", e.httpInfo(), e);
                FPResult<List<FPGameRole>> fpResult = handleFailureResponse(e);
                if (null != callback) {
                    ThreadUtil.runOnUI(() -> callback.onResult(fpResult));
                }
            }
        };
    }

    /**
     * Delegates with the AppId from FPAccountSDK's info, so every request built through
     * buildAccountRequest carries the same app id.
     */
    private static void setBaseParams(JSONObject client) {
        setBaseParams(FPAccountSDK.getInstance().getFpInfo().AppId, client);
    }

    /**
     * Writes the fields every account endpoint receives, with from fixed to "sdk". Callers add
     * their own keys afterwards, and none of those keys repeats one written here, so nothing is
     * overwritten.
     */
    private static void setBaseParams(String appId, JSONObject client) {
        FunJson.put(client, "app_id", appId);
        FunJson.put(client, "device_id", FunDevice.getDeviceId());
        FunJson.put(client, "from", "sdk");
        FunJson.put(client, "lang", FPAccountSDK.getInstance().getFpInfo().lang);
        FunJson.put(client, "device_uuid", FunDevice.getDeviceUUID());
        FunJson.put(client, "fp_device_id", FPAccountSDK.getInstance().getFpInfo().fpDeviceId);
        FunJson.put(client, "device_info", FunDevice.obtainApiDeviceInfo());
    }

    /**
     * Wraps the token as verify_data.rid and fixes captcha_channel to "sm"; the result carries
     * only code and msg.
     */
    public static void verifySmCaptcha(String token, ApiCallback<String> fpCallback){
        JSONObject body = new JSONObject();
        setBaseParams(body);

        JSONObject data = new JSONObject();
        FunJson.put(data, "rid", token);

        FunJson.put(body, "verify_data", data);
        FunJson.put(body, "captcha_channel", "sm");

        FunRequest request = buildAccountRequest(VERIFY_CAPTCHA, body);
        FunHttpHelper.send(request, obtainVerifyCaptchaApiCallback(fpCallback));
    }

    /**
     * Also reused by switchBindChecked. It builds the FPResult from code and msg only and sets no
     * data.
     */
    private static FunCallback obtainVerifyCaptchaApiCallback(ApiCallback<String> callback) {
        return new FunCallback() {
            @Override
            public void onResponse(FunResponse response) {
                FunLog.i("[FPApiHelper|obtainRolesApiCallback] body:[{0}]", response.bodyString());

                JSONObject jo = response.bodyJson();
                String msg = FunJson.optString(jo, "msg");
                int code = FunJson.optInt(jo, "code", -1);

                if (null != callback) {
                    ThreadUtil.runOnUI(() -> callback.onResult(new FPResult<>(code, msg)));
                }
            }

            @Override
            public void onFailure(FunHttpException e) {
                FunLog.e("[FPApiHelper|obtainRolesApiCallback] failure, {0}", e.httpInfo(), e);
                FPResult<String> fpResult = handleFailureResponse(e);
                if (null != callback) {
                    ThreadUtil.runOnUI(() -> callback.onResult(fpResult));
                }
            }
        };
    }

    /**
     * Attaches a mobile or email address to the session's account, with the same 101 split as
     * login. The reply is parsed as a login and tagged with loginType.
     */
    public static void bind(String sessionKey, int loginType, String account, String csc, String verificationCode,ApiCallback<FPUser> fpCallback) {
        JSONObject body = new JSONObject();
        setBaseParams(body);
        //携带的参数有session_key bind_type mobile/email code
        FunJson.put(body, "session_key", sessionKey);
        FunJson.put(body, "bind_type", loginType);
        if (loginType == 101) {
            FunJson.put(body, "mobile", account);
            FunJson.put(body, "csc", csc);
        }else{
            FunJson.put(body, "email", account);
        }
        FunJson.put(body, "code", verificationCode);

        FunRequest mRequest = buildAccountRequest(BIND_ACCOUNT, body);
        FunHttpHelper.send(mRequest, obtainLoginApiCallback(loginType, fpCallback));
    }

    /**
     * Verifies a code for the session and bind type alone, without an address. Its result,
     * delivered through the captcha callback, has code and msg only.
     */
    public static void switchBindChecked(String sessionKey, int loginType, String verificationCode,ApiCallback<String> fpCallback) {
        JSONObject body = new JSONObject();
        setBaseParams(body);
        //携带的参数有session_key bind_type code
        FunJson.put(body, "session_key", sessionKey);
        FunJson.put(body, "bind_type", loginType);
        FunJson.put(body, "code", verificationCode);

        FunRequest request = buildAccountRequest(SWITCH_BIND_CHECKED, body);
        FunHttpHelper.send(request, obtainVerifyCaptchaApiCallback(fpCallback));
    }

    /**
     * Same body as bind, sent to the switch endpoint; the reply is also parsed into an FPUser.
     */
    public static void switchBind(String sessionKey, int loginType, String account, String csc, String verificationCode,ApiCallback<FPUser> fpCallback) {
        JSONObject body = new JSONObject();
        setBaseParams(body);
        //携带的参数有session_key bind_type mobile/email code
        FunJson.put(body, "session_key", sessionKey);
        FunJson.put(body, "bind_type", loginType);
        if (loginType == 101) {
            FunJson.put(body, "mobile", account);
            FunJson.put(body, "csc", csc);
        }else{
            FunJson.put(body, "email", account);
        }
        FunJson.put(body, "code", verificationCode);

        FunRequest mRequest = buildAccountRequest(SWITCH_BIND, body);
        FunHttpHelper.send(mRequest, obtainLoginApiCallback(loginType, fpCallback));
    }

    /**
     * Shows the loading view, which obtainLoginInfoApiCallback dismisses on either path after
     * parsing data into an FPLoginInfo whatever the code.
     */
    public static void getLoginInfo(long fpUid, ApiCallback<FPLoginInfo> fpCallback){
        FPLoadingView.showView();
        JSONObject body = new JSONObject();
        setBaseParams(body);
        //携带的参数有fp_uid
        FunJson.put(body, "fp_uid", fpUid);

        FunRequest mRequest = buildAccountRequest(GET_LOGIN_INFO, body);
        FunHttpHelper.send(mRequest, obtainLoginInfoApiCallback(fpCallback));
    }

    private static FunCallback obtainLoginInfoApiCallback(ApiCallback<FPLoginInfo> callback) {
        return new FunCallback() {
            @Override
            public void onResponse(FunResponse response) {
                FPLoadingView.dismissView();
                FunLog.i("[FPApiHelper|obtainLoginApiCallback] body:[{0}]", response.bodyString());

                JSONObject jo = response.bodyJson();
                String msg = FunJson.optString(jo, "msg");
                int code = FunJson.optInt(jo, "code", -1);

                JSONObject jData = FunJson.optJObject(jo, "data");
                FPLoginInfo loginInfo = new FPLoginInfo().parseFromResponseBodyData(jData);

                if (null != callback) {
                    ThreadUtil.runOnUI(() -> callback.onResult(new FPResult<FPLoginInfo>(code, msg).setData(loginInfo)));
                }
            }

            @Override
            public void onFailure(FunHttpException e) {
                FPLoadingView.dismissView();
                FunLog.e("[FPApiHelper|obtainLoginApiCallback] failure, {0}", e.httpInfo(), e);
                FPResult<FPLoginInfo> fpResult = handleFailureResponse(e);
                if (null != callback) {
                    ThreadUtil.runOnUI(() -> callback.onResult(fpResult));
                }
            }
        };
    }

    /**
     * A single-method interface, so callers can pass a lambda; every call to onResult in this
     * class is made through ThreadUtil.runOnUI.
     */
    public interface ApiCallback<T> {
        void onResult(FPResult<T> result);
    }

    /**
     * Appends the path constant to the configured ServerUrl by plain concatenation; the path
     * constants already begin with "/". The body is handed to FPRequestHelper's AES builder, and
     * the request gets a 10000 ms timeout, longer than the 8000 ms used for the csc list.
     */
    private static FunRequest buildAccountRequest(String api, JSONObject body) {
        FunRequest.Builder rBuilder = FPRequestHelper.buildAesRequestBuilder(FPAccountSDK.getInstance().getFpInfo().ServerUrl + api, body);
        return rBuilder.timeout(10000).build();
    }

    /**
     * 统一处理失败response，生成{@link FPResult}
     */
    public static <T> FPResult<T> handleFailureResponse(FunHttpException e) {
        // For example, a 403 whose body is {"code":2001,"msg":"expired"} yields code 2001 and msg
        // "expired". A timeout or a 502 yields code 101000 and the localized network error string.
        FPResult<T> result = new FPResult<>();
        if (isParseErr(e)) {
            JSONObject json = e.response().bodyJson();
            result.code = FunJson.optInt(json, "code");
            result.msg = FunJson.optString(json, "msg");
        } else {
            result.code = 101000;//其他错误
            result.msg = FunResUtil.getString("fp_account_ui__network_err");
        }
        return result;
    }

    /**
     * True only for HTTP 400, 403 or 500 whose body text starts with "{" and ends with "}", a
     * quick check that the server sent its JSON error envelope. Whitespace around the braces makes
     * it false.
     */
    public static boolean isParseErr(FunHttpException e) {
        int code = e.httpCode();
        return (code == 400 || code == 403 || code == 500)
                && e.bodyString() != null && e.bodyString().startsWith("{") && e.bodyString().endsWith("}");
    }

    /**
     * Tries the SIM's ISO country first, then the activity's configured locale, and uses the
     * default locale only if reading the activity locale throws. An exception from the SIM lookup
     * is printed and ignored, which leaves the empty default so the locale step runs. SIM values
     * are normally lower-case, such as "us", while Locale.getCountry is upper-case, such as "US",
     * so the case sent depends on which source answered.
     */
    private static String getCountryCode() {
        String code = "";
        try {
            TelephonyManager tm = (TelephonyManager) FunSdk.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            code = tm.getSimCountryIso();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (code.isEmpty()) {
            try {
                code = FunSdk.getActivity().getResources().getConfiguration().locale.getCountry();
            } catch (Throwable e) {
                code = Locale.getDefault().getCountry();
            }
        }
        return code;
    }
}
