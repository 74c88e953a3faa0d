/*
 * Enum singleton that gets a device token from `SmAntiFraud`, exchanges it with a server for a
 * device id, and shares both values. Both are cached in shared preferences and pushed to every
 * registered callback and to `FunDevice`. `initDeviceFinger` configures the SDK from a JSON
 * config, replays any cached values, registers the server-id callback, creates the SDK, and then
 * starts an OAID lookup through `ThreadUtil.exec`. A token success is stored and broadcast, then
 * POSTed to `fPHost + "/decdevicetoken"`. A response with code 0 and a non-empty `fp_device_id` is
 * stored and broadcast the same way. `registerCallback` hands a late listener the current values
 * straight away. The fields are written by `init` and by the asynchronous callbacks without
 * synchronisation.
 */
package com.obterex.device.fingerprint;

import android.text.TextUtils;

import com.bun.miitmdid.core.JLibrary;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;
import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.exceptions.FunHttpException;
import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.http.FunRequestBody;
import com.milavia.sdk.base.http.FunResponse;
import com.milavia.sdk.base.http.helper.FunHttpHelper;
import com.milavia.sdk.base.http.interfaces.FunCallback;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunDevice;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.FunSPref;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.ishumei.smantifraud.SmAntiFraud;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

enum FPDeviceFingerInternal {
    INSTANCE;

    /**
     * Callbacks are never removed. Every `initDeviceFinger` and `registerCallback` call appends
     * one, so adding the same listener twice delivers each value to it twice.
     */
    private final List<DeviceFingerCallback> deviceFingerCallbackList = new ArrayList<>();

    /**
     * These start from the cached preference values and are replaced by `callbackDeviceToken` and
     * `callbackDeviceId`.
     */
    private String mDeviceToken;
    private String mDeviceId;

    /**
     * Serves as the base both for the SDK's private endpoints and for the `decdevicetoken`
     * request, so it has to be set by `init` before any token arrives.
     */
    private String fPHost;

    private String smAppId;

    /**
     * 初始化
     */
    public void initDeviceFinger(String deviceFingerConf, DeviceFingerCallback deviceFingerCallback) {
        // Added before the try block, so the listener stays registered even when parsing the
        // config or setting up the SDK throws.
        deviceFingerCallbackList.add(deviceFingerCallback);
        try {
            SmAntiFraud.SmOption smOption = new SmAntiFraud.SmOption();
            JSONObject jsonObject = FunJson.toJObject(deviceFingerConf);
            // `optString` returns "" for a missing key, so absent settings are passed to
            // `SmOption` as empty strings.
            String smOrganization = jsonObject.optString("smOrganization");
            String smAppId = jsonObject.optString("smAppId");
            String smPublicKey = jsonObject.optString("smPublicKey");

            String smPrivateHost = jsonObject.optString("smPrivateHost");
            fPHost = smPrivateHost;
            this.smAppId = smAppId;

            smOption.setOrganization(smOrganization);
            smOption.setAppId(smAppId);
            smOption.setPublicKey(smPublicKey);

            // Custom endpoints are set only when a host is given; they are the host plus
            // `/deviceprofile/v4` and the host plus `/v3/cloudconf`.
            if (!TextUtils.isEmpty(smPrivateHost)) {
                smOption.setUrl(smPrivateHost + "/deviceprofile/v4");
                smOption.setConfUrl(smPrivateHost + "/v3/cloudconf");
            }

            // 先取本地
            mDeviceToken = FunSPref.getStr(FunSdk.getAppContext(), "fp_device_token_sp");
            mDeviceId = FunSPref.getStr(FunSdk.getAppContext(), "fp_device_id_sp");

            // Cached values are delivered before the SDK starts, so a listener can receive a token
            // twice: first the cached one, then the fresh one.
            if (!TextUtils.isEmpty(mDeviceToken)) {
                callbackDeviceToken(mDeviceToken);
            }

            if (!TextUtils.isEmpty(mDeviceId)) {
                callbackDeviceId(mDeviceId);
            }

            // Registered before `SmAntiFraud.create` is called.
            SmAntiFraud.registerServerIdCallback(new SmAntiFraud.IServerSmidCallback() {
                @Override
                public void onSuccess(String s) {
                    // Stored before notifying, so the next `init` replays this token even if the
                    // device-id exchange fails.
                    FunSPref.putStr(FunSdk.getAppContext(), "fp_device_token_sp", s);
                    callbackDeviceToken(s);
                    decDeviceToken(s);
                    FunLog.d("sm deviceToken 获取成功；" + s);
                }

                @Override
                public void onError(int i) {
                    // Errors are only logged; any cached token and id stay in effect.
                    FunLog.d("sm deviceToken 获取失败：" + i);
                }
            });

            SmAntiFraud.create(FunSdk.getActivity(), smOption);
            // 获取 oaid
            initOaid();

        } catch (Exception e) {
            // An exception here also skips the OAID lookup, because `initOaid` is called inside
            // the same try block.
            FunLog.d("initDeviceFingerConf error:" + e.toString());
        }
    }

    //初始化时获取 oaid
    public void initOaid() {
        // Catching `Throwable` means a failure in the identifier library, including a linkage
        // error, is only logged.
        ThreadUtil.exec(() -> {
            try {
                JLibrary.InitEntry(FunSdk.getAppContext());
                MdidSdkHelper.InitSdk(FunSdk.getAppContext(), true, new IIdentifierListener() {
                    @Override
                    public void OnSupport(boolean b, IdSupplier idSupplier) {
                        // The support flag is not checked; an OAID is read whenever a supplier is
                        // provided.
                        if (idSupplier != null) {
                            try {
                                String oaid = idSupplier.getOAID();
                                FunLog.d("FPDeviceFinger--> oaid = " + oaid);
                                FunDevice.setOaid(oaid);
                            } catch (Throwable th) {
                                FunLog.e("Get OAID fail!", th);
                            }
                        }
                    }
                });
            } catch (Throwable th) {
                FunLog.e("Get OAID fail!", th);
            }
        });
    }

    /**
     * Replays the id before the token, the opposite order from the replay in `initDeviceFinger`.
     */
    public void registerCallback(DeviceFingerCallback deviceFingerCallback) {
        deviceFingerCallbackList.add(deviceFingerCallback);
        if (!TextUtils.isEmpty(mDeviceId)) {
            deviceFingerCallback.onDeviceId(mDeviceId);
        }
        if (!TextUtils.isEmpty(mDeviceToken)) {
            deviceFingerCallback.onDeviceToken(mDeviceToken);
        }
    }

    /**
     * Null before `initDeviceFinger` runs. Afterwards it holds the cached value until the server
     * returns a new id.
     */
    public String getFpDeviceId() {
        return mDeviceId;
    }

    /**
     * 获取 DeviceId
     */
    private void decDeviceToken(String deviceToken) {
        // The body carries `smAppId` and the token with type "sm". Both `smAppId` and `fPHost`
        // come from the last `init`; an empty host leaves the URL as just "/decdevicetoken".
        JSONObject p = new JSONObject();
        FunJson.put(p, "app_id", smAppId);
        FunJson.put(p, "device_token_type", "sm");
        FunJson.put(p, "fp_device_token", deviceToken);
        FunRequestBody requestBody = FunRequestBody.createJsonBody(p.toString());
        FunRequest request = new FunRequest.Builder()
                .post(requestBody)
                .url(fPHost + "/decdevicetoken")
                .toUIThread()
                .build();
        FunHttpHelper.send(request, new FunCallback() {
            @Override
            public void onResponse(FunResponse response) {
                JSONObject res = response.bodyJson();
                FunLog.d("getDeviceId response: " + res);
                try {
                    // A missing code falls back to -1 and is treated as a failure.
                    int code = res.optInt("code", -1);
                    if (code != 0) {
                        FunLog.d("decDeviceToken fail:" + code);
                    } else {
                        // 解析数据
                        JSONObject dataJson = res.optJSONObject("data");
                        String fp_device_id = FunJson.optString(dataJson, "fp_device_id", "");
                        // An empty id is ignored, so the previously cached id stays in place.
                        if (!TextUtils.isEmpty(fp_device_id)) {
                            FunSPref.putStr(FunSdk.getAppContext(), "fp_device_id_sp", fp_device_id);
                            callbackDeviceId(fp_device_id);
                        }
                    }
                } catch (Exception e) {
                    FunLog.d("decDeviceToken exception:", e);
                }
            }

            @Override
            public void onFailure(FunHttpException ex) {
                FunLog.d("decDeviceToken onFailure :" + ex.toString());
            }
        });
    }

    private void callbackDeviceToken(String deviceToken) {
        // The field is updated before listeners run, so a listener that reads back state sees the
        // new token.
        mDeviceToken = deviceToken;
        for (DeviceFingerCallback callback : deviceFingerCallbackList) {
            callback.onDeviceToken(deviceToken);
        }
        FunDevice.setFpDeviceToken(deviceToken);
    }

    private void callbackDeviceId(String fp_device_id) {
        // Updated before notifying, so `getFpDeviceId` already returns the new id inside
        // `onDeviceId`.
        mDeviceId = fp_device_id;
        for (DeviceFingerCallback callback : deviceFingerCallbackList) {
            callback.onDeviceId(fp_device_id);
        }
        FunDevice.setFpDeviceId(fp_device_id);
    }

}
