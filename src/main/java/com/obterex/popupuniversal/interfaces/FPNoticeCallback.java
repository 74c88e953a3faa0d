/*
 * Callback through which a popup page reports JS calls (by function name and parameter map), its
 * closing, and onLoadOver.
 */
package com.obterex.popupuniversal.interfaces;

import java.util.Map;

/**
 * What a popup page tells its owner: a JS call (/fp_commonProtocol?fp_func=...), and its close.
 */
public interface FPNoticeCallback {

    void onJavaScriptCallback(String funcName, Map<String, String> noticeValueMap);

    void onClosed();

    void onLoadOver();
}
