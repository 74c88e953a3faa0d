/*
 * Two-outcome callback: the OAID string, or a failure message.
 */
package com.lorlabex.tools.oaid.internal;

/**
 * Result of OaidHelper.getOaid; called on a worker thread.
 */
public interface OaidCallback {

    void onSuccess(String oaid);

    void onFail(String msg);
}
