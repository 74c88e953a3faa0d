// Stand-in for the MSA OAID SDK (a vendor AAR, not served): this device does not support OAID.
package com.bun.miitmdid.core;

import android.content.Context;

public class MdidSdkHelper {

    /** The SDK's "device not supported" code. */
    private static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;

    /** No certificate is installed. */
    public static boolean InitCert(Context context, String cert) {
        return false;
    }

    /** Answers at once that OAID is unsupported, with no supplier. */
    public static int InitSdk(Context context, boolean isGetOAID, com.bun.miitmdid.interfaces.IIdentifierListener listener) {
        listener.OnSupport(false, null);
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }

    /** Older SDK generation (com.bun.supplier), same answer. */
    public static int InitSdk(Context context, boolean isGetOAID, com.bun.supplier.IIdentifierListener listener) {
        listener.OnSupport(false, null);
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
