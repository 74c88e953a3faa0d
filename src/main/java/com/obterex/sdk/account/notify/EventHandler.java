/*
 * Holds one static FunEventHandler so that every caller builds events on, and registers listeners
 * with, the same instance; the private constructor keeps the class from being instantiated.
 */
package com.obterex.sdk.account.notify;

import com.milavia.sdk.base.event_dispatch.FunEventHandler;

/**
 * The account SDK's one event handler, shared by every caller.
 */
public final class EventHandler {

    private static final FunEventHandler HANDLER = new FunEventHandler();

    private EventHandler() {
    }

    public static FunEventHandler.FunEvent buildEvent() {
        return HANDLER.buildEvent();
    }

    public static void register(FunEventHandler.FunEventListener listener) {
        HANDLER.register(listener);
    }

    public static void unregister(FunEventHandler.FunEventListener listener) {
        HANDLER.unregister(listener);
    }
}
