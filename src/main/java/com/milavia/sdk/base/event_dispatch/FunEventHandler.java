/*
 * Event bus: buildEvent gives an event bound to this instance's main-looper Handler, the caller
 * fills in an id or tag and a payload, and post sends it as a Message. handleMessage then delivers
 * that same event object, on the main thread, to every registered listener. A listener can answer
 * through tryCallback, which runs the event's Callback on the UI thread, a worker thread from
 * ThreadUtil, or inline. The listener set is guarded by the class lock.
 */
package com.milavia.sdk.base.event_dispatch;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.thread.ThreadUtil;

import java.util.HashMap;
import java.util.Map;

public final class FunEventHandler {

    public interface FunEventListener {
        void onFunEventReceive(FunEvent event);
    }

    public interface Callback {
        void onCallback(FunEventData data);
    }

    public static class FunEvent {

        /**
         * mBackThread defaults to 0, matching neither constant, which makes tryCallback call the
         * callback inline.
         */
        private static final int UI_THREAD = 1;
        private static final int WORK_THREAD = 2;

        private String mTag;
        private int mId;
        private FunEventData mData;
        private int mBackThread;
        private Callback mCallback;
        /**
         * The owning FunEventHandler's handler, so a posted event reaches only that instance's
         * listeners.
         */
        private final Handler mHandler;

        private FunEvent(Handler handler) {
            mHandler = handler;
        }

        public FunEvent setId(int id) {
            mId = id;
            return this;
        }

        public int id() {
            return mId;
        }

        public FunEvent setTag(String tag) {
            mTag = tag;
            return this;
        }

        public String tag() {
            return mTag;
        }

        public FunEvent put(String key, Object val) {
            // The payload is created lazily on the first write or read, so data() never returns
            // null.
            if(mData == null) mData = new FunEventData();
            mData.put(key, val);
            return this;
        }

        public FunEvent putAll(Map<String, Object> map) {
            if(mData == null) mData = new FunEventData();
            mData.putAll(map);
            return this;
        }

        public FunEventData data() {
            if(mData == null) mData = new FunEventData();
            return mData;
        }

        public <V> V getVal(String key) {
            if(mData == null) mData = new FunEventData();
            return mData.get(key);
        }

        public FunEvent setCallback(Callback callback) {
            mCallback = callback;
            return this;
        }

        public FunEvent backToUIThread() {
            mBackThread = UI_THREAD;
            return this;
        }

        public FunEvent backToWorkThread() {
            mBackThread = WORK_THREAD;
            return this;
        }

        /**
         * Passes the given data, not the event's own payload, to the callback; with no callback
         * set this does nothing.
         */
        public void tryCallback(FunEventData data) {
            if(mCallback == null) return;

            switch (mBackThread) {
                case UI_THREAD:
                    ThreadUtil.runOnUI(() -> mCallback.onCallback(data));
                    break;
                case WORK_THREAD:
                    ThreadUtil.exec(() -> mCallback.onCallback(data));
                    break;
                default:
                    mCallback.onCallback(data);
                    break;
            }
        }

        public void post() {
            // Rejects only a null tag combined with id 0, so id 0 cannot identify an event alone,
            // while any non-null tag, even empty, passes.
            if(mTag == null && mId == 0) {
                throw new IllegalArgumentException("[FunEventHandler|FunEvent] Please set tag or id");
            }
            // The message carries this very event as obj, so a listener that changes its payload
            // changes what later listeners receive.
            Message.obtain(mHandler, 0, this).sendToTarget();
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            // Copies the listener set under the lock that register and unregister take.
            final FunEventListener[] listeners;
            synchronized (FunEventHandler.class) {
                // Copying lets a listener unregister during delivery without disturbing the loop;
                // order follows the HashMap and is unspecified.
                listeners = mListeners.keySet().toArray(new FunEventListener[0]);
            }
            for (FunEventListener listener : listeners) {
                if(listener == null) continue;

                listener.onFunEventReceive((FunEvent) msg.obj);
            }
        }
    };

    /**
     * A HashMap with Void values used as a set, so registering the same listener twice keeps one
     * entry.
     */
    private final HashMap<FunEventListener, Void> mListeners = new HashMap<>();

    public void register(FunEventListener listener) {
        // Locks on the class object, which is shared by every FunEventHandler instance, not just
        // this one.
        synchronized (FunEventHandler.class) {
            // listener.getClass() throws NullPointerException for a null listener before anything
            // is stored.
            FunLog.d("[FunEventHandler|register] {0}", listener.getClass().getName());

            mListeners.put(listener, null);
        }
    }

    public void unregister(FunEventListener listener) {
        synchronized (FunEventHandler.class) {
            mListeners.remove(listener);
        }
    }

    public FunEvent buildEvent() {
        return new FunEvent(mHandler);
    }

}
