/*
 * Drives server-configured H5 popups for a host game. initConfig stores the configuration and
 * fetches the list of event ids. showEvent fetches one event's popups into a queue kept in
 * configInfo. nextShow takes popups off that queue one at a time, skipping those shown too
 * recently, and opens each in an FPH5View whose close callback calls nextShow again. Every outcome
 * reaches the host through OnFPPopupUniversalCallback as a JSON envelope from buildJson.
 * eventShowing and the queue together allow one event in progress at a time, and showEvent reports
 * code 1 until initConfig has run.
 */
package com.obterex.popupuniversal;

import android.text.TextUtils;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.FunSPref;
import com.milavia.sdk.base.utils.FunViewManager;
import com.obterex.popupuniversal.bean.ConfigInfo;
import com.obterex.popupuniversal.bean.EventDetails;
import com.obterex.popupuniversal.interfaces.FPNoticeCallback;
import com.obterex.popupuniversal.interfaces.OnFPPopupUniversalCallback;
import com.obterex.popupuniversal.views.FPH5View;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupUniversalSDK {

    /**
     * Also used as the log tag by ApiManager.
     */
    public static final String TAG = "FPPopupUniversalSDK";

    /**
     * Sent to the backend as "version" in the event details request.
     */
    public static final String VERSION = "1.0.0";

    private static PopupUniversalSDK instance;

    private ConfigInfo configInfo;

    /**
     * Most recent event accepted by showEvent; both nextShow and closeAll report it in
     * eventShowFinish.
     */
    private String lastEventId;

    /**
     * Set when showEvent accepts an event. Cleared when the detail request fails or returns no
     * popups, when the queue runs out, or on closeAll.
     */
    private boolean eventShowing;

    private OnFPPopupUniversalCallback onFPPopupUniversalCallback;


    public static PopupUniversalSDK getInstance() {
        // Created on the first call and reused after that, so all state below is shared by every
        // caller.
        if (instance == null) {
            instance = new PopupUniversalSDK();
        }
        return instance;
    }

    private PopupUniversalSDK() {

    }

    public ConfigInfo getConfigInfo() {
        return configInfo;
    }

    /**
     * A null config is ignored. Otherwise the callback and configuration are replaced, and the
     * host gets a type "init" message with code 0 when the list request returns code 0, else 1001.
     * Data is {"eventIDs":[...]} only when event_ids was present; otherwise data is null.
     */
    public void initConfig(JSONObject config, OnFPPopupUniversalCallback onFPPopupUniversalCallback) {
        if (config == null) {
            return;
        }

        this.onFPPopupUniversalCallback = onFPPopupUniversalCallback;

        configInfo = new ConfigInfo();
        configInfo.fromJson(config);
        // Resets the popup queue and the showing flag, so a repeated init starts with nothing
        // pending.
        configInfo.addTaskList(null);
        eventShowing = false;

        ApiManager.getEventList((code, msg, data) -> {
            JSONArray eventIDs = null;
            if (code == 0) {
                if (data != null) {
                    eventIDs = data.optJSONArray("event_ids");
                    configInfo.setEventIds(eventIDs);
                }
            }
            JSONObject dataJson = new JSONObject();
            FunJson.put(dataJson, "eventIDs", eventIDs == null ? new JSONArray(): eventIDs);
            JSONObject initStatusJson = buildJson(
                    code == 0 ? 0 : 1001,
                    "init",
                    msg,
                    eventIDs == null ? null : dataJson);
            onFPPopupUniversalCallback.sendMessage(initStatusJson);

        });

    }

    public void showEvent(JSONObject config) {
        if (config == null || configInfo == null) {
            showEventCallBack(1, "", "");
            return;
        }
        // Missing fields fall back to empty strings. A missing lang falls back to the device
        // language.
        String eventId = config.optString("eventId", "");
        String eventType = config.optString("eventType", "");
        String lang = config.optString("lang", Locale.getDefault().getLanguage());
        String accountId = config.optString("accountId", "");
        String serverId = config.optString("serverId", "");
        String roleId = config.optString("roleId", "");
        // jsonData defaults to "{}" and is copied unchanged into every popup of the event.
        String jsonData = "{}";
        if (config.has("jsonData")) {
            jsonData = config.optString("jsonData");
        }

        // Events the configuration does not allow are refused with 1001 before any request is
        // made.
        if (!configInfo.isShowEvent(eventId)) {
            showEventCallBack(1001, eventId, "");
            return;
        }
        // An earlier event is still requested, queued or on screen, so a second event is refused
        // rather than mixed into the queue.
        if (eventShowing || (configInfo.getDetails() != null && configInfo.getDetails().size() > 0)) {
            showEventCallBack(1005, eventId, "");
            return;
        }
        // Normalizes lang: empty becomes the device language, then "en" if that is empty too, and
        // "zh" becomes "zh-cn". For example, a request with lang "" on a device whose language is
        // "zh" ends up as "zh-cn".
        if (TextUtils.isEmpty(lang)) {
            lang = Locale.getDefault().getLanguage();
            if (TextUtils.isEmpty(lang)) {
                lang = "en";
            }
        }
        if (TextUtils.equals(lang, "zh")) {
            lang = "zh-cn";
        }
        // Marked as showing before the request starts, so a second showEvent during the request
        // gets 1005.
        lastEventId = eventId;
        eventShowing = true;
        final String finalLang = lang;
        final String jsonDataText = jsonData;
        ApiManager.getEventDetails(eventId, finalLang, new ApiManager.OnApiListener() {
            @Override
            public void onApiFinish(int code, String msg, JSONObject data) {
                // Code 0 with a non-empty popups_list queues one EventDetails per non-null item.
                // An empty or missing list reports 1004, and any other result reports 1003. Both
                // failure paths clear eventShowing so a later showEvent can proceed.
                if (code == 0) {
                    if (data != null) {
                        JSONArray array = data.optJSONArray("popups_list");
                        if (array == null || array.length() <= 0) {
                            eventShowing = false;
                            showEventCallBack(1004, eventId, "");
                            return;
                        }
                        LinkedList<EventDetails> detailsList = new LinkedList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.optJSONObject(i);
                            if (item != null) {
                                EventDetails details = new EventDetails();
                                details.setEventId(eventId);
                                details.setLang(finalLang);
                                details.setJsonData(jsonDataText);
                                details.setEventType(eventType);
                                details.setAccountId(accountId);
                                details.setServerId(serverId);
                                details.setRoleId(roleId);
                                // Request-level fields are set first; forJson then fills the
                                // popup-specific fields (id, url, interval) from the item.
                                details.forJson(item);
                                detailsList.add(details);
                            }
                        }
                        // The whole list is queued before nextShow starts the first popup.
                        configInfo.addTaskList(detailsList);
                        nextShow();
                        return;
                    }
                }
                eventShowing = false;
                showEventCallBack(1003, eventId, "");
            }
        });

    }

    /**
     * Reports a start_windows_show bi event with is_show 1, then stores the current time in
     * milliseconds under "eventId_popupsId". nextShow later reads that key for interval and
     * once-only checks. Finally it opens the page in a cancelable view in the "fp-popup-universal"
     * group that closeAll targets.
     */
    private void showH5Page(EventDetails eventDetails) {
        sdkPopupBiEvent(1, 1, eventDetails);

        String url = configInfo.getPopupUrl(eventDetails.getPopupsUrl(), eventDetails);

        String eventId = eventDetails.getEventId();
        String popupsId = eventDetails.getPopupsId();

        String key = eventId + "_" + popupsId;
        FunLog.e(TAG, "show key---->" + key);

        // Written before the view is created, so the popup counts as shown even if its page never
        // loads.
        FunSPref.putStr(FunSdk.getActivity(), key, String.valueOf(System.currentTimeMillis()));

        FPH5View popupView = FPH5View.create(FunSdk.getActivity(), url, eventDetails, new FPNoticeCallback() {
                    @Override
                    public void onJavaScriptCallback(String funcName, Map<String, String> noticeValueMap) {
                        // "bi_track" forwards the page's track_data as a bi message. "event"
                        // forwards only callback_url as a gameEvent, tagged with this popup's
                        // event and popup ids. Other names are ignored.
                        if (TextUtils.equals("bi_track", funcName)) {
                            String trackData = noticeValueMap.get("track_data");
                            JSONObject jsonObject = FunJson.toJObject(trackData);
                            JSONObject dataJson = new JSONObject();
                            FunJson.put(dataJson, "event", "popups_up");
                            FunJson.put(dataJson, "detail", jsonObject);
                            JSONObject biJson = buildJson(0, "bi", "", dataJson);
                            if (onFPPopupUniversalCallback != null) {
                                onFPPopupUniversalCallback.sendMessage(biJson);
                            }
                        } else if (TextUtils.equals("event", funcName)) {
                            FunLog.e(TAG, "event---->" + noticeValueMap.toString());
                            String eventData = noticeValueMap.get("event_data");
                            JSONObject jsonObject = FunJson.toJObject(eventData);

                            String eventDataStr = FunJson.optString(jsonObject, "callback_url", "");
                            JSONObject dataJson = new JSONObject();
                            FunJson.put(dataJson, "eventData", eventDataStr);
                            FunJson.put(dataJson, "eventID", eventId);
                            FunJson.put(dataJson, "popupID", popupsId);
                            JSONObject eventJson = buildJson(0, "gameEvent", "", dataJson);

                            if (onFPPopupUniversalCallback != null) {
                                onFPPopupUniversalCallback.sendMessage(eventJson);
                            }
                        }
                    }

                    @Override
                    public void onClosed() {
                        FunLog.e(TAG, "closed");
                        // Each close advances the queue; closing the last popup reaches nextShow's
                        // empty-queue branch and ends the event.
                        nextShow();
                    }

                    @Override
                    public void onLoadOver() {
                    }
                })
                .setGroupAndViewId("fp-popup-universal", "popup_universal")
                .setCancelable(true);

        FunViewManager.showView(popupView);
    }

    /**
     * Pops the head popup and applies its showInterval. "-1" shows it only if it was never shown
     * before, otherwise it reports 1002 and skips. "0" always shows it. Any other value is hours:
     * with "24" and a last show 10 hours ago, 10h is within 24h and the popup is skipped; 30 hours
     * ago, it is shown. Skipped popups send a bi event with is_show 0 and recurse to the next
     * entry. An empty queue ends the event with eventShowFinish code 0.
     */
    private void nextShow() {

        LinkedList<EventDetails> detailsList = configInfo.getDetails();
        if (detailsList != null && detailsList.size() > 0) {
            EventDetails eventDetails = detailsList.pollFirst();
            String eventId = eventDetails.getEventId();
            String popupsId = eventDetails.getPopupsId();
            String showInterval = eventDetails.getShowInterval();

            String key = eventId + "_" + popupsId;
            boolean value = FunSPref.contains(FunSdk.getActivity(), key);

            if (TextUtils.equals("-1", showInterval)) {
                if (value) {
                    showEventCallBack(1002, eventId, popupsId);
                    sdkPopupBiEvent(1, 0, eventDetails);
                    nextShow();
                    return;
                }
            } else if (!TextUtils.equals("0", showInterval)) {
                String showValue = FunSPref.getStr(FunSdk.getActivity(), key);
                if (!TextUtils.isEmpty(showValue)) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // A non-numeric stored time or interval makes Long.parseLong throw
                    // NumberFormatException here.
                    long showTimeMillis = Long.parseLong(showValue);
                    long showIntervalMillis = Long.parseLong(showInterval);
                    if (currentTimeMillis - showTimeMillis <= (showIntervalMillis * 60 * 60 * 1000)) {
                        sdkPopupBiEvent(1, 0, eventDetails);
                        nextShow();
                        return;
                    }
                }
            }
            // Code 0 is sent once per popup actually displayed, just before its page opens.
            showEventCallBack(0, eventId, popupsId);

            showH5Page(eventDetails);
        } else if (detailsList != null) {
            // closeAll drops the queue (null) and reports its own finish; the popup it closes must not report another.
            String finalEventId = lastEventId;
            eventShowing = false;
            eventShowFinish(0, finalEventId == null ? "" : finalEventId);
        }

    }


    /**
     * Closes every view in the popup group, drops the queue and reports eventShowFinish with code
     * 1. It does so even when nothing was showing, using the last accepted event id or "".
     */
    public void closeAll() {
        FunViewManager.closeAllView("fp-popup-universal");
        if (configInfo != null) {
            configInfo.addTaskList(null);
        }
        String finalEventId = lastEventId;
        eventShowing = false;
        eventShowFinish(1, finalEventId == null ? "" : finalEventId);
    }

    /**
     * Type 1 sends "start_windows_show" including is_show (1 displayed, 0 skipped); any other type
     * sends "windows_close" without is_show. The payload goes to the host as a "bi" message with
     * code 0. Nothing is sent without event details or configuration.
     */
    public void sdkPopupBiEvent(int type, int isShow, EventDetails eventDetails) {
        if (eventDetails == null) {
            return;
        }
        if (configInfo == null) {
            return;
        }

        JSONObject dataJson = new JSONObject();
        FunJson.put(dataJson, "event", "popups_up");

        JSONObject detailJson = new JSONObject();
        FunJson.put(detailJson, "type", type == 1 ? "start_windows_show" : "windows_close");
        FunJson.put(detailJson, "event_id", eventDetails.getEventId());
        FunJson.put(detailJson, "windows_type", eventDetails.getEventType());
        FunJson.put(detailJson, "game_project", configInfo.getAppId());
        FunJson.put(detailJson, "fp_id", eventDetails.getAccountId());
        FunJson.put(detailJson, "windows_id", eventDetails.getPopupsId());
        if (type == 1) {
            FunJson.put(detailJson, "is_show", isShow);
        }

        FunJson.put(dataJson, "detail", detailJson);
        JSONObject showEvent = buildJson(0, "bi", "", dataJson);
        if (onFPPopupUniversalCallback != null) {
            onFPPopupUniversalCallback.sendMessage(showEvent);
        }
    }

    /**
     * Per-event or per-popup status: 0 shown, 1 no configuration or null request, 1001 event not
     * allowed, 1002 once-only popup already shown, 1003 detail request failed, 1004 no popups,
     * 1005 another event in progress.
     */
    private void showEventCallBack(int code, String eventId, String popupId) {
        JSONObject dataJson = new JSONObject();
        FunJson.put(dataJson, "eventID", eventId);
        FunJson.put(dataJson, "popupID", popupId);
        JSONObject showEvent = buildJson(code, "showEvent", "", dataJson);
        if (onFPPopupUniversalCallback != null) {
            onFPPopupUniversalCallback.sendMessage(showEvent);
        }
    }

    /**
     * Code 0 when the queue runs out normally, 1 when closeAll ends the event.
     */
    private void eventShowFinish(int code, String eventId) {
        JSONObject dataJson = new JSONObject();
        FunJson.put(dataJson, "eventID", eventId);
        JSONObject showEvent = buildJson(code, "eventShowFinish", "", dataJson);
        if (onFPPopupUniversalCallback != null) {
            onFPPopupUniversalCallback.sendMessage(showEvent);
        }
    }

    /**
     * Common envelope for every host message. For example, buildJson(1005, "showEvent", "",
     * {eventID:"e1", popupID:""}) gives
     * {"code":1005,"type":"showEvent","message":"","data":{...}}.
     */
    private JSONObject buildJson(int code, String jsonType, String message, JSONObject data) {
        JSONObject sendJson = new JSONObject();
        FunJson.put(sendJson, "code", code);
        FunJson.put(sendJson, "type", jsonType);
        FunJson.put(sendJson, "message", message);
        FunJson.put(sendJson, "data", data);
        return sendJson;
    }

}
