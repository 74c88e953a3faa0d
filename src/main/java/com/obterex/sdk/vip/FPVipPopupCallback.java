/*
 * Callback that the VIP page's owner implements to receive the page's JS calls and its close.
 */
package com.obterex.sdk.vip;

import java.util.Map;

/**
 * What the VIP page tells its owner: a JS call (/fp_commonProtocol?fp_func=...), and its close.
 */
public interface FPVipPopupCallback {

    void onJavaScriptCallback(String key, Map<String, String> data);

    void onClosed();
}
