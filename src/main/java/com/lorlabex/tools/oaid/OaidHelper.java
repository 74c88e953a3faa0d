/*
 * Obtains the device's oaid through MdidSdkHelper and delivers it asynchronously through an
 * OaidCallback. ApplicationInit stores the context, loads the msaoaidsec native library and
 * registers a certificate read from assets. getOaid repeats the certificate step until it has
 * succeeded. Then, on a worker thread, it starts the SDK with a listener that reports the value or
 * a failure. Errors are logged, not thrown.
 */
package com.lorlabex.tools.oaid;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.lorlabex.tools.AssetUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.oaid.internal.OaidCallback;

public class OaidHelper {

    private static final String LOG_TAG = "sdk-log-oaid";

    /**
     * Once true, later calls skip certificate setup. It stays false after a failed InitCert, so
     * the next call retries.
     */
    private static boolean isCert = false;

    public static void ApplicationInit(Context context) {
        oaid2_1_0ApplicationInit(context);
    }

    private static void oaid2_1_0ApplicationInit(Context context) {
        try {
            KGTools.setContext(context);

            System.loadLibrary("msaoaidsec");

            initCert(context);
        } catch (Throwable e) {
            KGLog.w("[sdk-log]", "OAID init tip: " + e.getMessage());
        }
    }

    private static void initCert(Context context) {
        try {
            if (!isCert) {
                // The asset is named after the package: package a.b reads a.b.cert.pem.
                String oaidCertPath = context.getPackageName() + ".cert.pem";
                String assetsJsonConfig = AssetUtil.getAssetsJsonConfig(context, oaidCertPath);
                // With no certificate content, setup is marked done without calling InitCert, so
                // it is never retried.
                if (TextUtils.isEmpty(assetsJsonConfig)) {
                    Log.w(LOG_TAG, "oaid 签名文件为空, 低版本");
                    isCert = true;
                } else {
                    isCert = MdidSdkHelper.InitCert(context, AssetUtil.getAssetsJsonConfig(context, oaidCertPath));
                }
            }
        } catch (Throwable e) {
            KGLog.w(LOG_TAG, "InitCert error: " + e.getMessage());
        }
    }

    public static void getOaid(final OaidCallback oaidCallback) {
        initCert(KGTools.getActivity());

        ThreadUtil.start(() -> {
            try {
                // The listener reports nothing when the supplier is null or getOAID throws; those
                // failures are only logged.
                int code = MdidSdkHelper.InitSdk(KGTools.getActivity(), true, new IIdentifierListener() {
                    @Override
                    public void OnSupport(boolean b, IdSupplier idSupplier) {
                        if (null != idSupplier) {
                            try {
                                String oaid = idSupplier.getOAID();
                                KGLog.i(LOG_TAG, "[obtainOaid]==> oaid: ", oaid);
                                if (!TextUtils.isEmpty(oaid)) {
                                    oaidCallback.onSuccess(oaid);
                                } else {
                                    oaidCallback.onFail("getOaid fail!");
                                }
                            } catch (Throwable e) {
                                KGLog.w(LOG_TAG, "[obtainOaid|OnSupport|catch]==> idSupplier.getOAID failed", e);
                            }
                        }
                    }

                    // Handles the lowercase-initial listener method exactly as OnSupport does.
                    public void onSupport(IdSupplier idSupplier) {
                        if (null != idSupplier) {
                            try {
                                String oaid = idSupplier.getOAID();
                                KGLog.i(LOG_TAG, "[obtainOaid]==> oaid: ", oaid);
                                if (!TextUtils.isEmpty(oaid)) {
                                    oaidCallback.onSuccess(oaid);
                                } else {
                                    oaidCallback.onFail("getOaid fail!");
                                }
                            } catch (Throwable e) {
                                KGLog.w(LOG_TAG, "[obtainOaid|OnSupport|catch]==> idSupplier.getOAID failed", e);
                            }
                        }
                    }

                });

                // Any return code other than these two is reported as a failure. With either of
                // them, the outcome is left to the listener.
                if (code != 1008610 && code != 1008614) {
                    oaidCallback.onFail("oaid error; code = " + code);
                }

            } catch (Throwable e) {
                KGLog.w(LOG_TAG, "[obtainOaid|run|catch]==> MdidSdkHelper.InitSdk failed", e);
                // Exceptions from SDK setup become an onFail call, unlike errors inside the
                // listener, which are only logged.
                oaidCallback.onFail("oaid init error: " + e.getMessage());
            }
        });
    }
}
