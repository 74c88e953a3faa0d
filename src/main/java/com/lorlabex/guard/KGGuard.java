/*
 * Connects the game to a device-fingerprint library, to SmAntiFraud device-id and event tracking,
 * and to a captcha dialog. Each result becomes a JSON object with code, message and type keys,
 * handed to one shared OnGuardCallback. initWithConfig must run first, since it stores that
 * callback and starts fingerprinting; every later result, captcha outcomes included, goes to
 * whichever callback the last init stored. sendMessageToSdk takes a JSON command string and
 * dispatches on its method field: displayCaptcha shows the dialog on the UI thread through
 * showVerificationCode, getSmDeviceId answers asynchronously, and smTrack forwards an event with
 * no reply.
 */
package com.lorlabex.guard;

import com.milavia.sdk.base.FunSdk;
import com.obterex.device.fingerprint.DeviceFingerCallback;
import com.obterex.device.fingerprint.FPDeviceFinger;
import com.ishumei.smantifraud.SmAntiFraud;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;
import com.netease.nis.captcha.Captcha;
import com.netease.nis.captcha.CaptchaConfiguration;
import com.netease.nis.captcha.CaptchaListener;

import org.json.JSONObject;

public final class KGGuard {

    /**
     * Codes placed in the code field of callback objects, where 0 means success. These are this
     * class's own numbers, and onError translates the captcha library's codes into them. Note that
     * library code 1004 maps to ERROR_INIT_FAILED (1001), not to ERROR_REQUEST_GET, which is
     * itself 1004 here.
     */
    public static final int ERROR_UNKNOWN = 1000;    // 未知错误
    public static final int ERROR_INIT_FAILED = 1001;    // 初始化失败
    public static final int ERROR_TIMEOUT = 1002;    //连接超时
    public static final int ERROR_NO_NETWORK = 1003;    //无网络连接
    public static final int ERROR_REQUEST_GET = 1004;   // 请求 图形验证码出错
    public static final int ERROR_VALIDATE = 1005;    // 校验图形验证码出错
    public static final int ERROR_SM_GET_VALUE = 1006;    // 获取 sm 设备 id 出错

    public static final String _TAG = "[sdk-log-guard]";

    /**
     * Created lazily by Instance() with double-checked locking, so the lock is only taken while
     * this field is still null.
     */
    private static KGGuard INSTANCE;

    /**
     * Set only by initWithConfig and read by every result path. Calling init again redirects all
     * later results, including those of a captcha dialog already on screen, because the listeners
     * read this field when they fire.
     */
    private OnGuardCallback mCallback;

    public static KGGuard Instance() {
        if (INSTANCE == null) {
            synchronized (KGGuard.class) {
                if (INSTANCE == null) {
                    INSTANCE = new KGGuard();
                }
            }
        }

        return INSTANCE;
    }

    /**
     * 初始化
     */
    public void initWithConfig(String configJsonObject, OnGuardCallback callback) {
        KGLog.i(_TAG, "[KGGuard|initWithConfig]==> config: ", configJsonObject);
        this.mCallback = callback;
        // FunSdk is given the current activity from KGTools before the fingerprint library is
        // initialised with the raw config string.
        FunSdk.setActivity(KGTools.getActivity());
        FPDeviceFinger.initDeviceFinger(configJsonObject, new DeviceFingerCallback() {
            @Override
            public void onDeviceId(String fp_device_id) {
                // Fingerprint id success reports code 0 with the id under data, tagged fp_deviceId
                // so the receiver can tell it apart from the token below.
                JSONObject data = new JSONObject();
                JsonUtil.put(data, "code", 0);
                JsonUtil.put(data, "message", "ok");
                JsonUtil.put(data, "data", fp_device_id);
                JsonUtil.put(data, "type", "fp_deviceId");
                mCallback.onCallback(data);
            }

            @Override
            public void onDeviceToken(String token) {
                // The token is reported with type sm_device_id, the same type the getSmDeviceId
                // command uses, so a receiver sees both under one type.
                JSONObject data = new JSONObject();
                JsonUtil.put(data, "code", 0);
                JsonUtil.put(data, "message", "ok");
                JsonUtil.put(data, "data", token);
                JsonUtil.put(data, "type", "sm_device_id");
                mCallback.onCallback(data);
            }

            @Override
            public void onError(String msg) {
                // Fingerprint errors are only logged; no callback fires, so the caller receives
                // neither an id nor an error object.
                KGLog.d(_TAG, "FPDeviceFinger onError:" + msg);
            }
        });
    }

    public void sendMessageToSdk(String messageJson) {
        // A parse failure or a missing method key throws into the outer catch at the end, which
        // only logs. An unknown method name matches no branch and does nothing.
        JSONObject json = JsonUtil.buildJSONObject(messageJson);
        try {
            String method = json.getString("method");
            if ("displayCaptcha".equals(method)) {
                // getJSONObject throws when parameters is absent, which ends the command in the
                // outer catch. Each field then has a default: an empty captchaId, the close button
                // hidden, and English.
                JSONObject parameters = json.getJSONObject("parameters");
                final String captchaId = parameters.optString("captchaId", "");
                final boolean isHideCloseBtn = parameters.optBoolean("isHideCloseButton", true);
                String lang = parameters.optString("lang", "en");
                // The values are final so the Runnable can capture them; the dialog is then built
                // and shown on the UI thread.
                final CaptchaConfiguration.LangType langType = getLangTypeFromGameLang(lang);
                ThreadUtil.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        showVerificationCode(captchaId, isHideCloseBtn, langType);
                    }
                });

            } else if ("getSmDeviceId".equals(method)) {
                // Any Throwable thrown synchronously by getDeviceId is caught here and reported as
                // ERROR_SM_GET_VALUE, with the exception message and no data key.
                try {
                    SmAntiFraud.getDeviceId(new SmAntiFraud.IDeviceIdCallback() {
                        @Override
                        public void onResult(String s) {
                            // The success reply arrives later through onResult, with the id under
                            // data and code 0.
                            JSONObject data = new JSONObject();
                            JsonUtil.put(data, "code", 0);
                            JsonUtil.put(data, "message", "ok");
                            JsonUtil.put(data, "data", s);
                            JsonUtil.put(data, "type", "sm_device_id");
                            mCallback.onCallback(data);
                        }
                    });
                } catch (Throwable e) {
                    KGLog.w(_TAG, "[KGGuard|sendMessageToSdk|getSmDeviceId]==> getSmDeviceId failed", e);
                    JSONObject data = new JSONObject();
                    JsonUtil.put(data, "code", ERROR_SM_GET_VALUE);
                    JsonUtil.put(data, "message", e.getMessage());
                    JsonUtil.put(data, "type", "sm_device_id");
                    mCallback.onCallback(data);
                }

            } else if ("smTrack".equals(method)) {
                // Tracking sends no reply. Even a missing parameters object is caught and logged
                // here, so it never reaches the outer catch.
                try {
                    JSONObject parameters = json.getJSONObject("parameters");
                    String eventId = parameters.optString("eventId");
                    String viewId = parameters.optString("viewId");
                    // optString yields an empty string for a missing eventId or viewId, so the
                    // call is still made with empty values.
                    SmAntiFraud.track(eventId, viewId, null);
                } catch (Throwable e) {
                    KGLog.w(_TAG, "[KGGuard|sendMessageToSdk|smTrack]==> smTrack failed", e);
                }

            }
        } catch (Exception e) {
            KGLog.e(_TAG, "[KGGuard|sendMessageToSdk]==> parse message failed", e);
        }
    }

    /**
     * Builds a captcha dialog bound to the current activity and starts validation;
     * sendMessageToSdk reaches it on the UI thread. Taps outside the dialog do not dismiss it, and
     * the library's default fallback is turned off. Outcomes go to mCallback. onReady and onClose
     * are only logged, so closing the dialog sends no result.
     */
    public void showVerificationCode(String captchaId, boolean hideCloseBtn, CaptchaConfiguration.LangType langType) {

        CaptchaConfiguration captchaConfig =
                new CaptchaConfiguration.Builder().captchaId(captchaId)
                        .languageType(langType).hideCloseButton(hideCloseBtn).touchOutsideDisappear(false).useDefaultFallback(false)
                        .listener(new CaptchaListener() {
                            @Override
                            public void onReady() {
                                KGLog.i(_TAG, "[KGGuard|showVerificationCode]==> onReady");
                            }

                            @Override
                            public void onValidate(String result, String validate, String msg) {
                                KGLog.i_F(_TAG, "[KGGuard|showVerificationCode|onValidate]==> result:{0}, validate:{1}, msg:{2}", result, validate, msg);
                                // Results are dropped when no callback was ever set, which is the
                                // case if this runs before initWithConfig.
                                if (mCallback == null) {
                                    return;
                                }

                                // result is compared to true ignoring case, so TRUE or True also
                                // count as success. Only the success object carries the validate
                                // token.
                                if ("true".equals(result.toLowerCase())) {
                                    JSONObject data = new JSONObject();
                                    JsonUtil.put(data, "code", 0);
                                    JsonUtil.put(data, "message", msg);
                                    JsonUtil.put(data, "validate", validate);
                                    JsonUtil.put(data, "type", "verification_success");
                                    mCallback.onCallback(data);
                                } else {
                                    JSONObject data = new JSONObject();
                                    JsonUtil.put(data, "code", ERROR_VALIDATE);
                                    JsonUtil.put(data, "message", msg);
                                    JsonUtil.put(data, "type", "verification_error");
                                    mCallback.onCallback(data);

                                }

                            }

                            @Override
                            public void onError(int i, String s) {
                                KGLog.e_F(_TAG, "[KGGuard|showVerificationCode|onError]==> code: {0}, msg: {1}", i, s);
                                if (mCallback == null) {
                                    return;
                                }
                                // Library error codes are translated to this class's codes. For
                                // example, 502 and 503 both become ERROR_TIMEOUT (1002), 2001
                                // becomes ERROR_NO_NETWORK (1003), and any unlisted code stays
                                // ERROR_UNKNOWN. The library's message text is passed through
                                // unchanged.
                                int errorCode = ERROR_UNKNOWN;  // ERROR_UNKNOWN	未知错误
                                switch (i) {
                                    case 501:
                                        errorCode = ERROR_REQUEST_GET;
                                        break;
                                    case 502:
                                    case 503:
                                        errorCode = ERROR_TIMEOUT;
                                        break;
                                    case 1004:
                                        errorCode = ERROR_INIT_FAILED;
                                        break;
                                    case 2001:
                                        errorCode = ERROR_NO_NETWORK;
                                        break;
                                }

                                JSONObject data = new JSONObject();
                                JsonUtil.put(data, "code", errorCode);
                                JsonUtil.put(data, "message", s);
                                JsonUtil.put(data, "type", "verification_error");
                                mCallback.onCallback(data);

                            }

                            @Override
                            public void onClose(Captcha.CloseType closeType) {
                                KGLog.i(_TAG, "[KGGuard|showVerificationCode|onClose]==> closeType: ", closeType);
                            }
                        }).build(KGTools.getActivity());

        // init applies the configuration to the shared Captcha instance and validate then starts
        // it, so each call reconfigures that one instance.
        Captcha.getInstance().init(captchaConfig).validate();
    }

    /**
     * Matches the game's language code exactly and case-sensitively. Chinese needs the region
     * forms zh-CN or zh-TW, so plain zh falls back to English like any other unknown code.
     * sendMessageToSdk supplies en when the lang key is missing.
     */
    private CaptchaConfiguration.LangType getLangTypeFromGameLang(String lang) {
        switch (lang) {
            case "ar":
                return CaptchaConfiguration.LangType.LANG_AR;

            case "de":
                return CaptchaConfiguration.LangType.LANG_DE;

            case "en":
                return CaptchaConfiguration.LangType.LANG_EN;

            case "es":
                return CaptchaConfiguration.LangType.LANG_ES;

            case "fr":
                return CaptchaConfiguration.LangType.LANG_FR;

            case "id":
                return CaptchaConfiguration.LangType.LANG_ID;

            case "it":
                return CaptchaConfiguration.LangType.LANG_IT;

            case "ja":
                return CaptchaConfiguration.LangType.LANG_JA;

            case "ko":
                return CaptchaConfiguration.LangType.LANG_KO;

            case "pl":
                return CaptchaConfiguration.LangType.LANG_PL;

            case "pt":
                return CaptchaConfiguration.LangType.LANG_PT;

            case "ru":
                return CaptchaConfiguration.LangType.LANG_RU;

            case "th":
                return CaptchaConfiguration.LangType.LANG_TH;

            case "tr":
                return CaptchaConfiguration.LangType.LANG_TR;

            case "vi":
                return CaptchaConfiguration.LangType.LANG_VI;

            case "zh-CN":
                return CaptchaConfiguration.LangType.LANG_ZH_CN;

            case "zh-TW":
                return CaptchaConfiguration.LangType.LANG_ZH_TW;

            default:
                return CaptchaConfiguration.LangType.LANG_EN;

        }
    }
}
