/*
 * Builds analytics events of type "bi" as JSON and hands each one to the host through the callback
 * registered on KGCMS, wrapped by KGCMSError.None.toJSONObj. Callers reach the shared instance
 * through get() and call one method per UI event. Every method reads the callback afresh, so a
 * callback registered later takes effect on the next call; when none is registered, nothing is
 * built or sent. Most events carry a fixed event name plus caller fields, and some take the event
 * name from the caller. Three popup events add the track key from the global KGCMSConfig, and the
 * share, gift-payment and strategy events nest a second JSON object serialized as a string.
 */
package com.lorlabex.cms.utils;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.KGCMSConfig;
import com.lorlabex.cms.KGCMSError;
import com.lorlabex.cms.OnCMSCallback;
import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

/**
 * 通过 OnCMSCallback 上报 bi 事件
 * */
public class BiUtil {
    /**
     * Lazily created single instance, written only inside get() while holding the BiUtil class
     * lock.
     */
    static private BiUtil biUtil;

    /**
     * Private so that get() is the only way to obtain an instance.
     */
    private BiUtil() {
    }

    static public BiUtil get() {
        // The outer test skips locking once the instance exists; the inner test stops two threads
        // that both saw null from each creating an instance.
        if (biUtil == null) {
            synchronized (BiUtil.class) {
                if (biUtil == null) {
                    biUtil = new BiUtil();
                }
            }
        }
        return biUtil;
    }

    /**
     * Sends lottery_open with the caller's track key; closeLotteryView sends lottery_close with
     * the same fields.
     */
    public void openLotteryView(String trackKey) {
        // Fetched on every call rather than cached, so the registration current at call time
        // decides whether anything is sent.
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            // Every method from here through closeCmsWindow starts its payload from
            // JsonUtil.putType with "bi".
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", "lottery_open");
            JsonUtil.put(json, "track_key", trackKey);
            // Nothing is queued or retried here; the event is handed over once, on the calling
            // thread.
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    public void closeLotteryView(String trackKey) {
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", "lottery_close");
            JsonUtil.put(json, "track_key", trackKey);
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**
     * The event carries only its name; the later payment click adds position and message.
     */
    public void openPersonalizedGiftView() {
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", "personalized_gift_open");
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**
     * position and message are passed through as given, with no check for null or empty text.
     */
    public void clickPayForPersonalizedGift(String position, String message) {
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", "pay_for_personalized_gift");
            JsonUtil.put(json, "position", position);
            JsonUtil.put(json, "message", message);
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**
     * 打开周年庆的时候调用
     **/
    public void openAnniversaryWindow() {
        // Name-only event; the close counterpart below differs only in its event name.
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", "anniversary_open_event");
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**
     * 关闭周年庆的时候调用
     **/
    public void closeAnniversaryWindow() {
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", "anniversary_close_event");
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**
     * 打开时 page_title 固定为空
     **/
    public void openGameActivity(String source, String pageUrl) {
        // With the blank title, the open event has the same source, page_url and page_title keys
        // as the event from closeGameActivity.
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", "game_activity_open");
            JsonUtil.put(json, "source", source);
            JsonUtil.put(json, "page_url", pageUrl);
            JsonUtil.put(json, "page_title", "");
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    public void closeGameActivity(String source, String pageUrl, String pageTitle) {
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", "game_activity_close");
            JsonUtil.put(json, "source", source);
            JsonUtil.put(json, "page_url", pageUrl);
            JsonUtil.put(json, "page_title", pageTitle);
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**
     * The parameter order (pageUrl, source) is the reverse of openGameActivity's (source,
     * pageUrl); swapping arguments at a call site puts each value under the wrong key.
     */
    public void loadGameActivityFailed(String pageUrl, String source) {
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", "game_activity_load_error");
            JsonUtil.put(json, "source", source);
            JsonUtil.put(json, "page_url", pageUrl);
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**
     * 点击弹窗下面的按钮打这个
     **/
    public void clickPopWindowButton(String btnText, String linkType) {
        // btnText and linkType are camelCase keys, unlike the snake_case keys of the game and
        // popup events.
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", "pop_window_click_event");
            JsonUtil.put(json, "btnText", btnText);
            JsonUtil.put(json, "linkType", linkType);
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**
     * 点击新闻跑马灯打这个
     *
     * @param articleTitle 新闻标题
     * @param articleId 新闻 id
     *
     **/
    public void clickNewsLoop(String articleTitle, String articleId) {
        // Arguments arrive as (title, id) but are written id first; only the key names, not the
        // order of the put calls, decide where each value goes.
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", "information_rotation_click_event");
            JsonUtil.put(json, "articleId", articleId);
            JsonUtil.put(json, "articleTitle", articleTitle);
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**
     * 页面加载失败的事件
     **/
    public void webLoadFailed(String position) {
        // Same shape as clickWebErrorRefresh: only the event name and a position string.
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", "web_load_failed");
            JsonUtil.put(json, "position", position);
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }
    /** 页面加载失败的时候点的刷新按钮打的点
     *
     *  position 对应 web_error_refresh 的 position 参数
     **/
    public void clickWebErrorRefresh(String position) {
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", "web_error_refresh");
            JsonUtil.put(json, "position", position);
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**  分享触发点的bi
     *
     * shareMessage: json字符串，包含 Title、Image、URL、Position
     *
     **/
    public void clickBrowserShare(String event, String title, String imgUrl, String link, String position, String shareId) {
        // The event name comes from the caller, so this one method serves every share trigger;
        // nothing here checks that the name is non-empty.
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", event);
            JsonUtil.put(json, "shareId", shareId);
            // The four share details go into a separate object that is stored in its string form,
            // so the receiver gets shareMessage as JSON text, such as
            // {"Title":"t","Image":"i","URL":"u","Position":"p"}, and has to parse it again.
            JSONObject infoJson = new JSONObject();
            JsonUtil.put(infoJson, "Title", title);
            JsonUtil.put(infoJson, "Image", imgUrl);
            JsonUtil.put(infoJson, "URL", link);
            JsonUtil.put(infoJson, "Position", position);
            JsonUtil.put(json, "shareMessage", infoJson.toString());
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**  分享成功后的bi
     *
     * event : anniversary_share_done_event，status 固定为 Success
     *
     * shareMessage: json字符串，包含 Title、Image、URL、Position
     *
     * shareChannel: 分享途径
     *
     **/
    public void browserShareResult(String title, String imgUrl, String link, String position, String shareId, String shareChannel) {
        // Adds the channel key that the trigger event lacks; shareId and shareMessage are
        // otherwise built exactly as in clickBrowserShare.
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", "anniversary_share_done_event");
            JsonUtil.put(json, "shareId", shareId);
            JsonUtil.put(json, "channel", shareChannel);
            JsonUtil.put(json, "status", "Success");
            JSONObject infoJson = new JSONObject();
            JsonUtil.put(infoJson, "Title", title);
            JsonUtil.put(infoJson, "Image", imgUrl);
            JsonUtil.put(infoJson, "URL", link);
            JsonUtil.put(infoJson, "Position", position);
            JsonUtil.put(json, "shareMessage", infoJson.toString());
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**
     * 保存图片的事件
     *
     * status 只在 save_picture_done_event（保存图片完成事件）中上报
     **/
    public void savePicture(String event, String position, String status) {
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", event);
            JsonUtil.put(json, "position", position);
            // The literal is on the left, so a null event fails the test instead of throwing. For
            // example, ("save_picture_done_event", "p", "ok") sends status ok, while any other
            // event name drops the status argument even when it is non-null.
            if ("save_picture_done_event".equals(event)) {
                JsonUtil.put(json, "status", status);
            }
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**
     * 事件名称：anniversary_popup_set_event
     * 参数：openUrl:跳转链接
     **/

    public void clickAnniversaryImageCollection(String openUrl) {
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", "anniversary_popup_set_event");
            // openUrl is sent unchanged under a camelCase key.
            JsonUtil.put(json, "openUrl", openUrl);
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**
     * 支付成功弹窗关闭时上报
     *
     * event : 事件名
     * display_id : 弹窗 id
     * display_name : 弹窗标题
     * iap_product_id : 购买的商品 ID
     **/
    public void closeIapSucceedWindow(String event, String windowId, String windowTitle,String packageId){
        // Parameter names differ from the keys they fill: windowId goes to display_id, windowTitle
        // to display_name and packageId to iap_product_id. The event name itself is supplied by
        // the caller.
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null){
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json,"event",event);
            JsonUtil.put(json,"display_id",windowId);
            JsonUtil.put(json,"display_name",windowTitle);
            JsonUtil.put(json,"iap_product_id",packageId);
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**
     * The track key is not a parameter here; it is read from the global KGCMSConfig at call time,
     * so it reflects whatever configuration is current.
     */
    public void closePopWindow(String popWinId) {
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        // The config is read even when no callback is registered, but it is only dereferenced
        // inside the branch.
        KGCMSConfig config = KGCMS.getInstance().getConfig();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", "popup_window_close");
            JsonUtil.put(json, "popup_id", popWinId);
            JsonUtil.put(json, "track_key", config.trackKey);
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    public void openGiftWindow(String source) {
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", "gift_window_open");
            // source is the only caller field.
            JsonUtil.put(json, "source", source);
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**
     * Event name popup; together with closePopupWindow's close, this forms a second open/close
     * pair beside closePopWindow's popup_window_close, and each sends popup_id and the configured
     * track key.
     */
    public void openPopupWindow(String popWinId) {
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        KGCMSConfig config = KGCMS.getInstance().getConfig();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", "popup");
            JsonUtil.put(json, "track_key", config.trackKey);
            JsonUtil.put(json, "popup_id", popWinId);
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**
     * 关闭弹窗
     *
     * @param popWinId 弹窗id
     * */
    public void closePopupWindow(String popWinId) {
        // Both this and closePopWindow report a popup closing, but under different event names, so
        // picking one decides which event downstream receives.
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        KGCMSConfig config = KGCMS.getInstance().getConfig();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", "close");
            JsonUtil.put(json, "track_key", config.trackKey);
            JsonUtil.put(json, "popup_id", popWinId);
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**
     * message 是json字符串{
     *          windowTitle : 弹窗标题
     *          windowId  : 弹窗 id
     *          giftId : 礼包 id
     *          quantity : 购买数量
     *        }
     */
    public void clickPayForGift(String windowTitle, String windowId, String giftId, String quantity) {
        // No top-level fields besides event and message; all details sit inside the serialized
        // message.
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", "pay_for_gift_event");
            JSONObject infoJson = new JSONObject();
            JsonUtil.put(infoJson, "windowTitle", windowTitle);
            JsonUtil.put(infoJson, "windowId", windowId);
            JsonUtil.put(infoJson, "giftId", giftId);
            // quantity is taken as a String, so it appears in message as a JSON string such as "2"
            // rather than a number.
            JsonUtil.put(infoJson, "quantity", quantity);
            JsonUtil.put(json, "message", infoJson.toString());
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**
     * message 是json字符串{
     *          windowTitle : 弹窗标题
     *          windowId  : 弹窗 id
     *          giftId : 礼包 id
     *          articleId : 文章 id
     *        }
     */
    public void clickStrategy(String windowTitle, String windowId, String giftId, String articleId) {
        // Same message layout as clickPayForGift, with articleId in place of quantity.
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", "click_strategy_event");
            JSONObject infoJson = new JSONObject();
            JsonUtil.put(infoJson, "windowTitle", windowTitle);
            JsonUtil.put(infoJson, "windowId", windowId);
            JsonUtil.put(infoJson, "giftId", giftId);
            JsonUtil.put(infoJson, "articleId", articleId);
            JsonUtil.put(json, "message", infoJson.toString());
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /** @param event 直接作为事件名上报
     */
    public void clickCmsTabView(String event) {
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", event);
            // No fields are added besides the caller's event name.
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**
     * 完成分享动作时上报
     *
     * shareChannel: 分享渠道
     *
     * shareId : 分享 id，为 null 时上报空字符串
     */
    public void clickCmsShare(String shareTitle, String imgUrl, String link, String shareId, String shareChannel) {
        // Unlike the browser share events, shareMessage here has no Position key. Only shareId
        // gets the null-to-empty treatment; the other arguments go to JsonUtil.put unchanged.
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "channel", shareChannel);
            JsonUtil.put(json, "shareId", shareId == null ? "" : shareId);
            JsonUtil.put(json, "event", "share_done_event");
            JSONObject infoObj = new JSONObject();
            JsonUtil.put(infoObj, "Title", shareTitle);
            JsonUtil.put(infoObj, "Image", imgUrl);
            JsonUtil.put(infoObj, "URL", link);
            JsonUtil.put(json, "shareMessage", infoObj.toString());
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**
     * Name-only event, separate from the popup close events.
     */
    public void closeCmsWindow() {
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.putType("bi");
            JsonUtil.put(json, "event", "close_event");
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    public void openProbability(String target, String trackKey) {
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            // The probability and gold activity methods start from the two-argument JsonUtil.put
            // with "type" and "bi" instead of putType; target is sent as goto_id.
            JSONObject json = JsonUtil.put("type", "bi");
            JsonUtil.put(json, "event", "openProbability");
            JsonUtil.put(json, "goto_id", target);
            JsonUtil.put(json, "track_key", trackKey);
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**
     * Same payload as openProbability under the closing event name.
     */
    public void closeProbability(String target, String trackKey) {
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.put("type", "bi");
            JsonUtil.put(json, "event", "closeProbability");
            JsonUtil.put(json, "goto_id", target);
            JsonUtil.put(json, "track_key", trackKey);
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**
     * Sent through the same KGCMSError.None wrapper as the other events, so the failure shows only
     * in the event name openProbabilityError.
     */
    public void openProbabilityError(String target, String trackKey) {
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.put("type", "bi");
            JsonUtil.put(json, "event", "openProbabilityError");
            JsonUtil.put(json, "goto_id", target);
            JsonUtil.put(json, "track_key", trackKey);
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    /**
     * path is sent under the key entry.
     */
    public void openGoldActivity(String path, String trackKey) {
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.put("type", "bi");
            JsonUtil.put(json, "event", "gold_activity_click_open");
            JsonUtil.put(json, "entry", path);
            JsonUtil.put(json, "track_key", trackKey);
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    public void closeGoldActivity(String path, String trackKey) {
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback != null) {
            JSONObject json = JsonUtil.put("type", "bi");
            // Same payload as openGoldActivity under the closing event name.
            JsonUtil.put(json, "event", "gold_activity_click_close");
            JsonUtil.put(json, "entry", path);
            JsonUtil.put(json, "track_key", trackKey);
            callback.onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }



}
