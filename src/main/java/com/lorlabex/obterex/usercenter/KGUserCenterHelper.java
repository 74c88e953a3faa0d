/*
 * Wraps the account SDK singleton. initFPAccount stores a KGUserCenterCallback, installs a BI
 * event forwarder and initialises the SDK from a JSON config. After that, auth, bind,
 * switchAccount and verifyAccount each turn a successful FPUser into a JSON string and pass it to
 * the matching callback method. Their failures send nothing, and auth only logs its failure code.
 * initFPAccount must come first, because the stored callback is the only way results leave this
 * class, and every forwarding helper drops results while it is null.
 */
package com.lorlabex.obterex.usercenter;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.interfaces.BIInterface;
import com.obterex.sdk.account.FPAccountAreaEnum;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.FPInfo;
import com.obterex.sdk.account.FPRole;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.callback.FPAccountVerifyCallback;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGWindowManager;

import org.json.JSONObject;

public class KGUserCenterHelper {

    /**
     * volatile lets the double-checked locking in get() publish a fully constructed instance to
     * other threads.
     */
    private volatile static KGUserCenterHelper INSTANCE = null;
    public final static String TAG = "sdk-log-KGUserCenterHelper";
    /**
     * Set by initFPAccount; each private forwarding helper at the end checks it for null before
     * use.
     */
    private KGUserCenterCallback callback;

    private KGUserCenterHelper() {
    }

    public static KGUserCenterHelper get() {
        if (INSTANCE == null) {
            synchronized (KGUserCenterHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new KGUserCenterHelper();
                }
            }
        }
        return INSTANCE;
    }

    public void initFPAccount(String config, KGUserCenterCallback callback) {
        try {
            this.callback = callback;
            // The BI forwarder is installed before FPAccountSDK init, so any BI event raised
            // during init can already be forwarded.
            handleUserCenterBi();
            JSONObject configJson = JsonUtil.buildJSONObject(config);
            FPInfo mFPInfo = new FPInfo();
            // Missing keys become empty strings through optString, so a missing apiIV gives a
            // zero-length byte array. getBytes uses the platform default charset.
            mFPInfo.ApiIV = configJson.optString("apiIV").getBytes();
            mFPInfo.AppId = configJson.optString("appId");
            mFPInfo.ApiKey = configJson.optString("apiKey");
            mFPInfo.AppSecret = configJson.optString("appSecret");
            mFPInfo.ServerUrl = configJson.optString("baseUrl");
            mFPInfo.lang = configJson.optString("lang");
            mFPInfo.SmVAppid = configJson.optString("smVAppId");
            mFPInfo.SmVOrganization = configJson.optString("smVOrganization");
            // Only gameArea 1 selects CN; 0, a missing key or any other value selects GLOBAL.
            int gameArea = configJson.optInt("gameArea", 0);
            if (gameArea == 1) {
                mFPInfo.gameArea = FPAccountAreaEnum.CN;
            } else {
                mFPInfo.gameArea = FPAccountAreaEnum.GLOBAL;
            }
            FPAccountSDK.getInstance().init(mFPInfo);
        } catch (Throwable e) {
            KGLog.e(TAG, "initFPAccount|error--", e);
        }
    }

    private void handleUserCenterBi() {
        FunSdk.setBiInterface(new BIInterface() {
            @Override
            public void onBiCallback(String eventName, String detailJson) {
                // Each BI event reaches onInitResult as an object with type bi and data holding
                // eventName and detail. detailJson is parsed into a nested object rather than kept
                // as a string.
                JSONObject biResult = new JSONObject();
                JsonUtil.put(biResult, "type", "bi");
                JSONObject dataOb = new JSONObject();
                JsonUtil.put(dataOb, "eventName", eventName);
                JsonUtil.put(dataOb, "detail", JsonUtil.buildJSONObject(detailJson));
                JsonUtil.put(biResult, "data", dataOb);
                KGUserCenterHelper.this.initAccountCallback(biResult.toString());
            }
        });
    }

    public void auth() {
        FPAccountSDK.getInstance().login(new FPAccountVerifyCallback() {
            @Override
            public void onSuccess(FPUser user) {
                authResultCallback(fpUserToJsonOb(user));
            }

            @Override
            public void onFail(int code) {
                KGLog.w_F(TAG, "[auth.onFail] code: {0}", code);
            }
        });
    }


    public void bind(String nikeName, String avatar) {
        FPRole mRole = new FPRole();
        mRole.nickName = nikeName;
        mRole.avatar = avatar;
        // onFail is empty, so after a failed bind onBindResult never fires. switchAccount and
        // verifyAccount below behave the same way on failure.
        FPAccountSDK.getInstance().bind(mRole, new FPAccountVerifyCallback() {
            @Override
            public void onSuccess(FPUser user) {
                bindAccountCallback(fpUserToJsonOb(user));
            }

            @Override
            public void onFail(int code) {

            }
        });
    }

    public void switchAccount() {
        FPAccountSDK.getInstance().switchAccount(new FPAccountVerifyCallback() {
            @Override
            public void onSuccess(FPUser user) {
                switchAccountCallback(fpUserToJsonOb(user));
            }

            @Override
            public void onFail(int code) {

            }
        });
    }

    public void openUserCenter(String fpUid, String fpid) {
        try {
            // Both ids are parsed as longs. A non-numeric or null value throws, and the exception
            // is caught and logged, so nothing opens.
            FPAccountSDK.getInstance().openUserCenter(Long.parseLong(fpUid), Long.parseLong(fpid));
        } catch (Throwable e) {
            KGLog.e(TAG, "openUserCenter error", e);
        }

    }

    /**
     * Like openUserCenter, a non-numeric fpUid throws NumberFormatException, which is logged here,
     * and nothing is verified.
     */
    public void verifyAccount(String fpUid) {
        long uid;
        try {
            uid = Long.parseLong(fpUid);
        } catch (NumberFormatException e) {
            KGLog.e(TAG, "verifyAccount error", e);
            return;
        }
        FPAccountSDK.getInstance().verifyAccount(uid, new FPAccountVerifyCallback() {
            @Override
            public void onSuccess(FPUser user) {
                verifyAccountCallback(fpUserToJsonOb(user));
            }

            @Override
            public void onFail(int code) {

            }
        });
    }

    public void cleanAllAccountUI() {
        KGWindowManager.cleanAllNativeWindow();
    }

    /**
     * Builds the string every success path sends. A null user yields errorCode -1 and errorMessage
     * fail with no social fields. Otherwise the result has errorCode 0 and maps sessionKey to
     * socialToken, fpUid to socialId and userDisplayName to socialName; socialEmail is always
     * empty.
     */
    private String fpUserToJsonOb(FPUser fpUser) {
        JSONObject dataJson = new JSONObject();
        if (fpUser == null) {
            JsonUtil.put(dataJson, "errorCode", -1);
            JsonUtil.put(dataJson, "errorMessage", "fail");
        } else {
            JsonUtil.put(dataJson, "errorCode", 0);
            JsonUtil.put(dataJson, "errorMessage", "success");
            JsonUtil.put(dataJson, "socialToken", fpUser.sessionKey);
            JsonUtil.put(dataJson, "socialId", fpUser.fpUid);
            JsonUtil.put(dataJson, "socialName", fpUser.userDisplayName);
            JsonUtil.put(dataJson, "socialEmail", "");
        }
        return dataJson.toString();
    }


    private void initAccountCallback(String result) {
        if (callback != null) {
            callback.onInitResult(result);
        }
    }

    private void bindAccountCallback(String result) {
        if (callback != null) {
            callback.onBindResult(result);
        }
    }

    private void switchAccountCallback(String result) {
        if (callback != null) {
            callback.onSwitchResult(result);
        }
    }

    private void verifyAccountCallback(String result) {
        if (callback != null) {
            callback.onVerifyResult(result);
        }
    }

    private void authResultCallback(String result) {
        if (callback != null) {
            callback.onAuthResult(result);
        }
    }
}
