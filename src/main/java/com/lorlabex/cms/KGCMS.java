/*
 * Acts as the single entry point of an in-game content SDK: the game passes a JSON config to
 * initWithConfig and then drives everything through sendMessageToCmsSdk, whose "method" string
 * selects the action. init parses the config into the shared KGCMSConfig and then starts up to
 * four asynchronous requests: CMS status, activities, personalized gifts and loss-activity
 * entries. Their responses fill entry tables in that config and, when the server allows
 * preloading, build hidden views held in PreloadViews. Message handlers then either reuse a
 * preloaded view or build a fresh browser view from a URL assembled out of the config. Results
 * reach the game as JSON through the one stored OnCMSCallback.
 */
package com.lorlabex.cms;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.lorlabex.cms.utils.BiUtil;
import com.lorlabex.cms.views.KGBrowserView;
import com.lorlabex.cms.views.KGCmsView;
import com.lorlabex.cms.views.KGGiftView;
import com.lorlabex.cms.views.KGHintView;
import com.lorlabex.cms.views.KGPopWebView;
import com.lorlabex.cms.views.KGWebBrowserView;
import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.NumberUtil;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.IToast;
import com.lorlabex.tools.widget.KGMaskView;
import com.lorlabex.tools.widget.KGWebView;
import com.lorlabex.tools.widget.OnKGViewClosedListener;

import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KGCMS {
    /**
     * Log tag passed to every KGLog call in this class, so all SDK output can be filtered by one
     * prefix.
     */
    public static final String _TAG = "[sdk-log-cms]";
    /**
     * Read reflectively from the resource BuildConfig, so it may be null when that field is
     * absent. Comparisons are written as "as".equals(GAME_NAME), which treats null as a non-match
     * and falls back to the default tab order.
     */
    public static String GAME_NAME = (String) KGTools.getField("com.lorlabex.cms.resource.BuildConfig", "GAME_NAME");

    /**
     * Lazily created singleton; getInstance is the only way to obtain an instance because the
     * constructor is private.
     */
    private static KGCMS INSTANCE;
    public static final String FILE_CHILD_PATH = "cms";
    private static final String SDK_VERSION = "5.02";
    /**
     * API_VERSION is a compile-time constant, so using it in this instance initializer is legal
     * even though it is declared further down. The same config object is reset and refilled on
     * every init rather than replaced, so references obtained through getConfig stay valid.
     */
    private KGCMSConfig mConfig = new KGCMSConfig(API_VERSION);
    /**
     * Holds views built ahead of time from server responses; init resets it together with mConfig
     * so a second init starts from empty preload state.
     */
    private PreloadViews mPreloadViews = new PreloadViews();
    /**
     * Stored before init runs so that failures during parsing and the later network callbacks can
     * all report through it; null simply disables reporting.
     */
    private OnCMSCallback mKGCMSCallback;
    /**
     * Default for a missing "errCode"/"code" field, so a response without one falls into the
     * failure branch of each request handler.
     */
    private static final int NOT_FOUND = -1;
    /**
     * Server code meaning the data is valid but views should not be preloaded; every response
     * handler accepts it alongside 0 and clears the matching preload flag.
     */
    private static final int NOT_PRELOAD = 20001;
    /**
     * Set only after the config JSON parsed in full; it gates every sendMessageToCmsSdk method
     * that runs on the UI thread.
     */
    private boolean initialized;

    /*接口版本*/
    private static final String API_VERSION = "5.02";

    /**
     * The CMS_* strings double as keys in the config's entry maps and as window identifiers passed
     * to KGWindowManager.
     */
    public static final String CMS_ACTIVITY = "cms_activity";
    public static final String CMS_ACTIVITY_2 = "cms_activity2";
    public static final String CMS_ACTIVITY_2_EVENT_TYPE = "activity2";

    public static final String CMS_RESERVATION = "cms_reservation";
    public static final String CMS_ANNIVERSARY = "cms_anniversary";
    public static final String CMS_GIFT = "cms_gift";

    public static final String CMS_PERSONAL_GIFT = "cms_personalized_gift";

    public static final String CMS_RESERVOIR = "cms_reservoir";

    public static final String CMS_LOTTERY = "cms_lottery";

    public static final String GOLD_ACTIVITY = "gold_activity";

    public static final String DROPRATE = "droprate";

    /**
     * Used both as a message "method" value and as the map key and window identifier for that
     * activity.
     */
    public static final String CMS_EXPANSION = "koaExpansion202007";

    public static final String CMS_LOSS_ACTIVITY = "loss_activity";

    static {
        // Runs once when the class is loaded and writes a build identification line to logcat
        // under its own tag.
        Log.d("CI_Version",
                "KG SDK lib:com.lorlabex.cms,Version:local-build,commitId:3624b5219815dda164358da01cab9c6da1c6be83,buildTime:2023.07.17-14:11:19");
    }

    /**
     * Private so instances come only from getInstance; it logs the resource module's VERSION_NAME
     * read by reflection.
     */
    private KGCMS() {
        KGLog.i(_TAG, "[KGCMS|res|build_code]==> ", KGTools.getField("com.lorlabex.cms.resource.BuildConfig", "VERSION_NAME"));
    }

    /**
     * Not synchronized: the null check and assignment are not atomic, so the first call is
     * expected from one thread.
     */
    public static KGCMS getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new KGCMS();
        }
        return INSTANCE;
    }

    /**
     * 初始化SDK
     *
     * @param activity   当前界面上下文
     * @param configJson 配置参数
     * @param callback   结果回调
     */
    public void initWithConfig(final Activity activity, final String configJson, OnCMSCallback callback) {
        // SDK_VERSION and API_VERSION hold the same value here but are read in different places:
        // one for this log, the other to build the config.
        KGLog.i(_TAG, "[KGCMS|initWithConfig]==> sdk_version: ", SDK_VERSION);
        mKGCMSCallback = callback;
        // KGTools is initialized on the calling thread with the activity before any work is
        // scheduled, because init and the request builders read the activity and language through
        // KGTools.
        KGTools.init(activity);
        // Parsing, folder clearing and request setup are moved off the main thread when called
        // from it; from a worker thread init runs inline and the caller blocks until it finishes.
        if (ThreadUtil.isUIThread()) {
            KGLog.d(_TAG, "[KGCMS|initWithConfig]==> main thread init cms...");
            ThreadUtil.start(new Runnable() {
                @Override
                public void run() {
                    init(activity, configJson);
                }
            });
        } else {
            init(activity, configJson);
        }
    }

    /**
     * Fails fast on required keys: getString/getJSONObject throw for a missing "cmsBaseUrl",
     * "userInfo" or any of gameId, serverId, gameUid, lang, fpid and pkgChannel, while opt* keys
     * default to "" or 0. On failure the callback receives InvalidConfigData and no request is
     * started.
     */
    private void init(Activity activity, String configJson) {
        KGLog.i(_TAG, "[KGCMS|init]==> cms load init config");
        try {
            // Both resets come before parsing, so a failed re-init leaves an empty config rather
            // than the previous session's values, and supportPayChannel does not accumulate across
            // calls.
            mConfig.reset();
            mPreloadViews.reset();
            JSONObject jsonObj = new JSONObject(configJson);
            mConfig.cmsBaseUrl = jsonObj.getString("cmsBaseUrl");
            mConfig.activityBaseUrl = jsonObj.optString("activityBaseUrl");
            mConfig.anniversaryBaseUrl = jsonObj.optString("anniversaryBaseUrl");
            mConfig.reservoirBaseUrl = jsonObj.optString("reservoirBaseUrl");
            mConfig.activityEntryBaseUrl = jsonObj.optString("activityEntryBaseUrl");
            mConfig.reservoirSecret = jsonObj.optString("reservoirSecret");
            mConfig.isUseDiamond = jsonObj.optInt("isUseDiamond", 0);
            JSONArray supportPayChannel = jsonObj.optJSONArray("supportPayChannel");
            // An absent or empty "supportPayChannel" array leaves the list empty; each element is
            // added as a string in array order.
            if (supportPayChannel != null && supportPayChannel.length() > 0) {
                for (int i = 0; i < supportPayChannel.length(); i++) {
                    mConfig.supportPayChannel.add(supportPayChannel.getString(i));
                }
            }
            JSONObject userInfo = jsonObj.getJSONObject("userInfo");
            mConfig.setGameId(userInfo.getString("gameId"));
            mConfig.setServerId(userInfo.getString("serverId"));
            mConfig.setGameUid(userInfo.getString("gameUid"));
            mConfig.setLang(userInfo.getString("lang"));
            mConfig.setFpid(userInfo.getString("fpid"));
            mConfig.setPkgChannel(userInfo.getString("pkgChannel"));
            mConfig.setGameToken(userInfo.optString("gameToken"));
            mConfig.setGameUserName(userInfo.optString("gameUserName"));
            mConfig.setAnniToken(userInfo.optString("anniToken"));
            mConfig.setCityLevel(userInfo.optString("cityLevel"));

            // Two tabs are always created, in an order that depends on the game. initCmsStatus
            // reverses the server's dot list for the same game, so index i of that list is applied
            // to tab i in this swapped order.
            if ("as".equals(GAME_NAME)) {
                mConfig.getTabInfos().add(new TabInfo("/recommend"));
                mConfig.getTabInfos().add(new TabInfo("/news"));
            } else {
                mConfig.getTabInfos().add(new TabInfo("/news"));
                mConfig.getTabInfos().add(new TabInfo("/recommend"));
            }

            // Reached only if every getString above succeeded; a thrown JSONException jumps
            // straight to the catch with initialized still false.
            initialized = true;
        } catch (JSONException e) {
            KGLog.w(_TAG, "[KGCMS|init]==> cms load init config failed", e);
            initialized = false;
            if (mKGCMSCallback != null) {
                mKGCMSCallback.onCMSCallback(KGCMSError.InvalidConfigData.toJSONObj());
            }
        }

        // Runs whether or not parsing succeeded, so after a failure the language comes from
        // whatever reset left in userInfo.
        KGTools.setLang(mConfig.userInfo.lang);
        // 清除cms缓存目录
        FileUtil.clearFolder(FileUtil.getAppFilesDir(activity, FILE_CHILD_PATH));
        FileUtil.clearFolder(FileUtil.getSdCardDir(activity, FILE_CHILD_PATH));

        // The four initializers run only after a full parse because each reads URLs and user
        // fields from mConfig. Each starts its own asynchronous request, so their responses may
        // arrive in any order.
        if (!initialized) return;
        initCmsStatus(true);
        initCmsActivity();
        initPersonalizedGiftPackage();
        initLossActivityEntry();
    }

    /**
     * 与cms sdk通信
     *
     * @param activity
     * @param jsonObj
     */
    public void sendMessageToCmsSdk(final Activity activity, JSONObject jsonObj) {
        // Dispatches on jsonObj's "method" in two stages. The first group (IAP lists, gold count,
        // WeChat toast, city level, web window) runs on the calling thread and works even before a
        // successful init. Every other method is queued on the UI thread and requires initialized.
        // Unknown methods fall through without effect.
        KGLog.json(jsonObj);
        try {
            final String method = jsonObj.optString("method");
            // The IAP lists and gold counts are kept as raw strings in the config; later
            // getIapConfig calls and gift refreshes read them.
            if ("setDefaultIapList".equals(method)) {
                JSONObject jsonObject = jsonObj.getJSONObject("parameters");
                mConfig.defaultIapList = jsonObject.toString();
                return;

            } else if ("setAppStoreIapList".equals(method)) {
                JSONObject jsonObject = jsonObj.getJSONObject("parameters");
                mConfig.appStoreIapList = jsonObject.toString();
                return;

            } else if ("setGoldCount".equals(method)) {
                // Both "goldCount" and "diamond" are required; if either is missing the
                // JSONException reaches the outer catch and neither count may be fully updated.
                JSONObject jsonObject = jsonObj.getJSONObject("parameters");
                mConfig.setGoldCount(jsonObject.getString("goldCount"));
                mConfig.setDiamondCount(jsonObject.getString("diamond"));
                return;

            } else if ("notInstalledWechat".equals(method)) {
                // Besides the toast, the mask window is closed because a pay flow that needed
                // WeChat cannot continue.
                IToast.show(
                        activity,
                        UIUtil.getText(activity, R.string.kg_cms__toast_not_installed_wechat),
                        UIUtil.getDrawableId(activity, "kg_cms__bg_toast")
                );
                KGWindowManager.closeWindow(KGMaskView.class);
                return;

            } else if ("setCityLevel".equals(method)) {
                JSONObject jsonObject = jsonObj.getJSONObject("parameters");
                mConfig.setCityLevel(jsonObject.getString("cityLevel"));
                initLossActivityEntry();
                return;

            } else if ("showWebWindow".equals(method)) {
                JSONObject jsonObject = jsonObj.getJSONObject("parameters");
                String url = jsonObject.getString("url");
                // Coordinates arrive as screen fractions. For a 1080x1920 screen, x "0.1" and
                // width "0.5" give x = 108 px and width = 540 px; width and height are truncated
                // to int for the layout params, x and y stay float.
                float webX = NumberUtil.toFloat(jsonObject.getString("x"));
                float webY = NumberUtil.toFloat(jsonObject.getString("y"));
                float webWidth = NumberUtil.toFloat(jsonObject.getString("width"));
                float webHeight = NumberUtil.toFloat(jsonObject.getString("height"));
                final float x = UIUtil.scWidth() * webX;
                final float y = UIUtil.scHeight() * webY;
                final int width = (int) (UIUtil.scWidth() * webWidth);
                final int height = (int) (UIUtil.scHeight() * webHeight);
                // Read from the top-level message, not from "parameters"; it defaults to true when
                // absent.
                final boolean backPressedThrough = jsonObj.optBoolean("backThrough", true);

                final ViewGroup contentView = KGTools.getActivityContentView(activity);
                // Posted to the content view so the view is added on the UI thread; the null check
                // inside runs at that time, so two quick messages still produce only one web
                // window.
                Runnable web = new Runnable() {
                    @Override
                    public void run() {
                        if (KGWindowManager.getNativeWindow(KGWebBrowserView.class) == null) {
                            KGWebBrowserView webView = new KGWebBrowserView(
                                    activity, url, x, y, width, height
                            );
                            webView.setBackPressedThrough(backPressedThrough);
                            contentView.addView(webView, new ViewGroup.LayoutParams(width, height));
                        }
                    }
                };
                contentView.post(web);
                return;

            } else if ("closeWebWindow".equals(method)) {
                KGWindowManager.closeWindow(KGWebBrowserView.class);
                return;
            }

            // Methods below need the parsed config and the entry tables filled by the init
            // requests, so they are ignored after a failed or missing init.
            if (!initialized) {
                KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk]==> cms config initialize failed");
                return;
            }

            // Everything below runs later on the UI thread, so the outer try/catch does not cover
            // exceptions raised inside this Runnable.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Reopening is ignored while a CMS window is on screen. Otherwise extend and
                    // articleId from "parameters" are written into every tab; without parameters
                    // both are null, clearing values left by an earlier call.
                    if ("showCmsWindow".equals(method) || "showCMS".equals(method)) {
                        /*已打开*/
                        if (KGWindowManager.getNativeWindow(KGCmsView.class) != null) {
                            return;
                        }
                        JSONObject parameters = jsonObj.optJSONObject("parameters");
                        String extend = null, articleId = null;
                        if (parameters != null) {
                            extend = parameters.optString("extend");
                            articleId = parameters.optString("articleId");
                        }

                        for (TabInfo tabInfo : getConfig().getTabInfos()) {
                            tabInfo.setExtend(extend);
                            tabInfo.setArticleId(articleId);
                        }

                        KGTools.showKGView(activity, new KGCmsView(activity, null, null));
                        return;

                    } else if ("showCMSPopWindow".equals(method)) {
                        showPopWebView(activity);
                        return;

                    } else if ("cmsPaySuccess".equals(method)) {
                        KGWindowManager.closeWindow(KGMaskView.class);
                        KGGiftView buyWebView = (KGGiftView) KGWindowManager.getNativeWindow(CMS_GIFT);
                        KGBrowserView personalizeGiftView = (KGBrowserView) KGWindowManager.getNativeWindow(CMS_PERSONAL_GIFT);
                        JSONObject parameters = jsonObj.optJSONObject("parameters");
                        giftPaySucceedHandler(activity, buyWebView, parameters);
                        personalizeGiftPaySucceedHandler(activity, personalizeGiftView, parameters);
                        return;

                    } else if ("cmsPayFailed".equals(method)) {
                        KGWindowManager.closeWindow(KGMaskView.class);
                        KGLog.i(_TAG, "[KGCMS|sendMessageToCmsSdk|run]==> pay failed, close mask");
                        return;
                    } else if (TextUtils.equals("activity2PurchaseFinish", method)) {
                        KGWindowManager.closeWindow(KGMaskView.class);
                        JSONObject parameters = jsonObj.optJSONObject("parameters");
                        KGBrowserView activity2WebView = (KGBrowserView) KGWindowManager.getNativeWindow(CMS_ACTIVITY_2);
                        activity2PaySucceedHandler(activity2WebView, parameters);
                        KGLog.i(_TAG, "[KGCMS|sendMessageToCmsSdk|run]==>activity2 pay finish, close mask");
                        return;

                    } else if ("showAlert".equals(method)) {
                        // title, message, button1Text and button1Color are all required; if one is
                        // missing the alert is not shown but the mask has already been closed.
                        KGWindowManager.closeWindow(KGMaskView.class);
                        try {
                            JSONObject parameters = jsonObj.getJSONObject("parameters");
                            String title = parameters.getString("title");
                            String message = parameters.getString("message");
                            String button1Text = parameters.getString("button1Text");

                            int drawableId;
                            String button1Color = parameters.getString("button1Color");
                            // "blue" selects the blue button; "red" and any other value select
                            // red.
                            if ("red".equals(button1Color)) {
                                drawableId = UIUtil.getDrawableId(activity, "kg_cms__btn_red");
                            } else if ("blue".equals(button1Color)) {
                                drawableId = UIUtil.getDrawableId(activity, "kg_cms__btn_blue");
                            } else {
                                drawableId = UIUtil.getDrawableId(activity, "kg_cms__btn_red");
                            }

                            KGHintView hintView = new KGHintView(activity);
                            hintView.setCancelable(true);
                            hintView.setOnlyOneButton()
                                    .setTitleText(title)
                                    .setMessage(message)
                                    .setFirstBtnText(button1Text)
                                    .setFirstBtnBackground(drawableId)
                                    .setOnFirstBtnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            hintView.close();
                                        }
                                    })
                                    .show();
                        } catch (JSONException e) {
                            KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk|showAlert]==> data parse failed, show alert failed", e);
                        }
                        return;

                    } else if ("activity".equals(method) || "showGameActivityWindow".equals(method)) {
                        KGCmsInfo tabInfo = mConfig.activityInfos.get(CMS_ACTIVITY);
                        if (tabInfo == null || !tabInfo.isShowEntrance) {
                            logWarning(tabInfo, "CMS_ACTIVITY is null");
                            return;
                        }

                        if (KGWindowManager.getNativeWindow(CMS_ACTIVITY) != null) {
                            logWarning(CMS_ACTIVITY);
                            return;
                        }

                        tabInfo.hasRedDot = false;

                        if (mConfig.isPreloadActivity) {
                            if (mPreloadViews.mActivityView != null) {
                                mPreloadViews.mActivityView.setEventFrom("Front");
                                // The preloaded view is shown first and then refreshed with the
                                // "parameters" string; if "parameters" is absent StrUtil.toString
                                // receives null.
                                KGTools.showKGView(activity, mPreloadViews.mActivityView);
                                mPreloadViews.mActivityView.refresh(StrUtil.toString(jsonObj.optJSONObject("parameters")));
                            } else {
                                KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk]==> mPreloadViews.mActivityView is null");
                            }

                        } else {
                            String url = mConfig.buildUrl(mConfig.activityBaseUrl, tabInfo.path, "is_preload", "0");
                            showBrowserView(url, CMS_ACTIVITY, tabInfo.type);
                        }
                        return;

                    } else if ("anniversary".equals(method) || "showAnniversaryWindow".equals(method)) {
                        // Same checks as the non-preload branch below, written in nested form; the
                        // preloaded view here is refreshed before being shown and receives the raw
                        // "parameters" string through formatStr.
                        if (mConfig.isPreloadActivity) {
                            KGCmsInfo tabInfo = mConfig.activityInfos.get(CMS_ANNIVERSARY);
                            if (tabInfo != null && tabInfo.isShowEntrance) {
                                if (KGWindowManager.getNativeWindow(CMS_ANNIVERSARY) != null) {
                                    logWarning(CMS_ANNIVERSARY);
                                    return;
                                }

                                tabInfo.hasRedDot = false;
                                if (mPreloadViews.mAnniversaryView != null) {
                                    mPreloadViews.mAnniversaryView.setEventFrom("Front");
                                    mPreloadViews.mAnniversaryView.refresh(StrUtil.formatStr(jsonObj.optString("parameters")));
                                    KGTools.showKGView(mPreloadViews.mAnniversaryView);
                                } else {
                                    KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk]==> mPreloadViews.mAnniversaryView is null");
                                }
                            } else {
                                logWarning(tabInfo, "CMS_ANNIVERSARY is null");
                            }
                        } else {
                            KGCmsInfo tabInfo = mConfig.activityInfos.get(CMS_ANNIVERSARY);
                            if (tabInfo == null || !tabInfo.isShowEntrance) {
                                logWarning(tabInfo, "CMS_ANNIVERSARY is null");
                                return;
                            }

                            if (KGWindowManager.getNativeWindow(CMS_ANNIVERSARY) != null) {
                                logWarning(CMS_ANNIVERSARY);
                                return;
                            }

                            tabInfo.hasRedDot = false;

                            JSONObject parameters = jsonObj.optJSONObject("parameters");
                            // Without "parameters" the track key is "", so the URL still carries a
                            // bi_track_key entry with an empty value.
                            String bi_track_key = parameters == null ? "" : parameters.optString("bi_track_key");

                            String url = mConfig.buildUrl(mConfig.anniversaryBaseUrl, tabInfo.path,
                                    "bi_track_key", bi_track_key,
                                    "is_preload", "0"
                            );
                            showBrowserView(url, CMS_ANNIVERSARY, tabInfo.type);
                        }

                        return;
                    } else if ("showGiftWindow".equals(method)) {
                        // isExistGiftBag comes from the "window" flag of the CMS status response;
                        // before that response arrives it keeps its reset value.
                        if (!mConfig.isExistGiftBag) {
                            KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk|showGiftWindow]==> gift.isExistGiftBag: false");
                            return;
                        }
                        if (KGWindowManager.getNativeWindow(CMS_GIFT) != null) {
                            logWarning(CMS_GIFT);
                            return;
                        }

                        // Uses isPreloadCms from the CMS status request, not isPreloadActivity,
                        // because the gift view is preloaded by initCmsStatus.
                        if (mConfig.isPreloadCms) {
                            if (mPreloadViews.mGiftView != null) {
                                try {
                                    KGTools.showKGView(activity, mPreloadViews.mGiftView);
                                    // getJSONObject makes "parameters" required on this path; on
                                    // failure the view has already been shown but is not
                                    // refreshed. The "iapConfig" array is taken out of the stored
                                    // IAP config JSON and put into the refresh parameters.
                                    JSONObject params = jsonObj.getJSONObject("parameters");
                                    JSONObject iapConfig = JsonUtil.buildJSONObject(mConfig.getIapConfig());
                                    params.put("iapConfig", iapConfig.optJSONArray("iapConfig"));
                                    mPreloadViews.mGiftView.refresh(StrUtil.toString(params));
                                    mPreloadViews.mGiftView.updateGoldCount();
                                    BiUtil.get().openGiftWindow("Front");
                                } catch (JSONException e) {
                                    KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk|showGiftWindow]==> show gift window failed", e);
                                }
                            } else {
                                KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk|showGiftWindow]==> mGiftView is null");
                            }

                        } else {
                            // Without preloading a full-screen gift view is built on every call
                            // and tagged CMS_GIFT so the duplicate check above finds it next time.
                            KGGiftView giftView = new KGGiftView(activity);
                            giftView.setLayoutParams(new ViewGroup.LayoutParams(UIUtil.scWidth(), UIUtil.scHeight()));
                            giftView.setWindowIdentifier(CMS_GIFT);
                            giftView.updateGoldCount();
                            KGTools.showKGView(activity, giftView);
                            BiUtil.get().openGiftWindow("Front");
                        }
                        return;

                    } else if ("showPersonalizeGiftWindow".equals(method)) {
                        // Personalized gift entries live in their own map, filled by
                        // initPersonalizedGiftPackage, and preloading is controlled by
                        // isPreloadPrg.
                        KGCmsInfo tabInfo = mConfig.personalGiftInfos.get(CMS_PERSONAL_GIFT);
                        if (tabInfo == null || !tabInfo.isShowEntrance) {
                            logWarning(tabInfo, "CMS_PERSONAL_GIFT is null");
                            return;
                        }

                        if (KGWindowManager.getNativeWindow(CMS_PERSONAL_GIFT) != null) {
                            logWarning(CMS_PERSONAL_GIFT);
                            return;
                        }

                        if (mConfig.isPreloadPrg) {
                            if (mPreloadViews.mPersonGiftView != null) {
                                mPreloadViews.mPersonGiftView.setEventFrom("Front");
                                KGTools.showKGView(activity, mPreloadViews.mPersonGiftView);
                                JSONObject parameters = jsonObj.optJSONObject("parameters");
                                JSONObject iapConfig = JsonUtil.buildJSONObject(mConfig.getIapConfig());
                                // The whole IAP config object is put under "iapConfig" here,
                                // unlike the gift window, which takes only the inner array.
                                JsonUtil.put(parameters, "iapConfig", iapConfig);
                                mPreloadViews.mPersonGiftView.refresh(StrUtil.toString(parameters));
                                BiUtil.get().openPersonalizedGiftView();
                            } else {
                                KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk]==> mPreloadViews.mPersonGiftView is null");
                            }
                        } else {
                            JSONObject iapConfig = JsonUtil.buildJSONObject(mConfig.getIapConfig());
                            // The IAP config JSON travels as one query value, so it is URL-encoded
                            // before being handed to buildUrl together with the lord and gold
                            // fields.
                            String iapConfigEncode = URLEncoder.encode(StrUtil.toString(iapConfig));

                            JSONObject parameters = jsonObj.optJSONObject("parameters");
                            if (parameters == null) {
                                parameters = new JSONObject();
                            }
                            String lord_name = parameters.optString("lord_name");
                            String lord_power = parameters.optString("lord_power");
                            String cdn_source = parameters.optString("cdn_source");
                            String gold = parameters.optString("gold");

                            String url = mConfig.buildUrl(mConfig.cmsBaseUrl, tabInfo.path,
                                    "is_preload", "0",
                                    "iapConfig", iapConfigEncode,
                                    "lord_name", lord_name,
                                    "lord_power", lord_power,
                                    "cdn_source", cdn_source,
                                    "gold", gold);

                            showBrowserView(url, CMS_PERSONAL_GIFT, tabInfo.type);
                            BiUtil.get().openPersonalizedGiftView();
                        }
                        return;

                    } else if ("activity2".equals(method) || "showGameActivity2Window".equals(method)) {
                        KGCmsInfo tabInfo = mConfig.activityInfos.get(CMS_ACTIVITY_2);
                        if (tabInfo == null || !tabInfo.isShowEntrance) {
                            logWarning(tabInfo, "CMS_ACTIVITY_2 is null");
                            return;
                        }

                        // Unlike most windows, a second request while activity2 is open closes it
                        // and returns, so this message toggles the window.
                        if (KGWindowManager.getNativeWindow(CMS_ACTIVITY_2) != null) {
                            KGWindowManager.closeWindow(CMS_ACTIVITY_2);
                            logWarning(CMS_ACTIVITY_2);
                            return;
                        }

                        tabInfo.hasRedDot = false;

                        if (mConfig.isPreloadActivity) {
                            if (mPreloadViews.mActivity2View != null) {
                                mPreloadViews.mActivity2View.setVisibility(View.VISIBLE);
                                JSONObject jsonObject = jsonObj.optJSONObject("parameters");
                                if (jsonObject != null) {
                                    // isUseDiamond is overwritten only when the key is present, so
                                    // a message without it keeps the value from the config or an
                                    // earlier message.
                                    if (jsonObject.has("isUseDiamond")) {
                                        getConfig().isUseDiamond = jsonObject.optInt("isUseDiamond", 0);
                                    }
                                }
                                mPreloadViews.mActivity2View.setEventFrom("Front");
                                mPreloadViews.mActivity2View.refresh(StrUtil.toString(jsonObject));
                                // Pay configuration is pushed after the page refresh and before
                                // showing, so purchases on the page see the current IAP lists.
                                mPreloadViews.mActivity2View.refreshPayConfig(mConfig.getIapConfig());
                                KGTools.showKGView(activity, mPreloadViews.mActivity2View);

                            } else {
                                KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk]==> mPreloadViews.mActivity2View is null");
                            }

                        } else {
                            JSONObject parameters = jsonObj.optJSONObject("parameters");
                            if (parameters == null) {
                                parameters = new JSONObject();
                            }
                            String bi_track_key = parameters.optString("bi_track_key");
                            String lord_level = parameters.optString("lord_level");
                            String vip_level = parameters.optString("vip_level");
                            String dragon_level = parameters.optString("dragon_level");
                            String dragon_star_level = parameters.optString("dragon_star_level");
                            String dragon_skill_level = parameters.optString("dragon_skill_level");
                            String dragon_soul_level = parameters.optString("dragon_soul_level");
                            String region = parameters.optString("region");
                            String gold = parameters.optString("gold");
                            if (parameters.has("isUseDiamond")) {
                                getConfig().isUseDiamond = parameters.optInt("isUseDiamond", 0);
                            }
                            // Diamond defaults to "0" when absent, while the other level fields
                            // default to "".
                            String diamond = parameters.optString("diamond", "0");

                            String url = mConfig.buildUrl(mConfig.activityBaseUrl, tabInfo.path,
                                    "bi_track_key", bi_track_key,
                                    "is_preload", "0",
                                    "lord_level", lord_level,
                                    "vip_level", vip_level,
                                    "dragon_level", dragon_level,
                                    "dragon_star_level", dragon_star_level,
                                    "dragon_skill_level", dragon_skill_level,
                                    "dragon_soul_level", dragon_soul_level,
                                    "region", region,
                                    "gold", gold,
                                    "diamond", diamond
                            );
                            // The new view returned by showBrowserView also gets the pay
                            // configuration, matching the preload branch.
                            KGBrowserView kgBrowserView = showBrowserView(url, CMS_ACTIVITY_2, tabInfo.type);
                            kgBrowserView.refreshPayConfig(mConfig.getIapConfig());
                        }
                        return;

                    } else if ("showReserveWindow".equals(method) || "reservation".equals(method)) {
                        KGCmsInfo tabInfo = mConfig.activityInfos.get(CMS_RESERVATION);
                        if (tabInfo == null || !tabInfo.isShowEntrance) {
                            logWarning(tabInfo, "CMS_RESERVATION is null");
                            return;
                        }

                        if (KGWindowManager.getNativeWindow(CMS_RESERVATION) != null) {
                            logWarning(CMS_RESERVATION);
                            return;
                        }

                        tabInfo.hasRedDot = false;

                        if (mConfig.isPreloadActivity) {
                            if (mPreloadViews.mReserveView != null) {
                                JSONObject params = jsonObj.optJSONObject("parameters");
                                mPreloadViews.mReserveView.setEventFrom("Front");
                                mPreloadViews.mReserveView.refresh(StrUtil.toString(params));
                                KGTools.showKGView(activity, mPreloadViews.mReserveView);
                            } else {
                                KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk]==> CMS_RESERVATION is null");
                            }

                        } else {
                            String url = mConfig.buildUrl(mConfig.activityBaseUrl, tabInfo.path, "is_preload", "0");
                            showBrowserView(url, CMS_RESERVATION, tabInfo.type);
                        }
                        return;

                    } else if ("lottery".equals(method)) {
                        KGCmsInfo tabInfo = mConfig.activityInfos.get(CMS_LOTTERY);
                        if (tabInfo == null || !tabInfo.isShowEntrance) {
                            logWarning(tabInfo, "CMS_LOTTERY is null");
                            return;
                        }

                        if (KGWindowManager.getNativeWindow(CMS_LOTTERY) != null) {
                            logWarning(CMS_LOTTERY);
                            return;
                        }

                        if (mConfig.isPreloadActivity) {
                            if (mPreloadViews.mLotteryView != null) {
                                mPreloadViews.mLotteryView.setEventFrom("Front");
                                JSONObject params = jsonObj.optJSONObject("parameters");
                                // Parameters are stored in KGTools under the window identifier
                                // before the refresh; the same happens for the expansion and
                                // drop-rate pages.
                                KGTools.setProperties(CMS_LOTTERY, params);
                                mPreloadViews.mLotteryView.refresh(StrUtil.toString(params));
                                KGTools.showKGView(activity, mPreloadViews.mLotteryView);
                            } else {
                                KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk]==> CMS_LOTTERY is null");
                            }

                        } else {
                            JSONObject parameters = jsonObj.optJSONObject("parameters");
                            String bi_track_key = parameters == null ? "" : parameters.optString("bi_track_key");
                            String url = mConfig.buildUrl(mConfig.activityBaseUrl, tabInfo.path, "bi_track_key", bi_track_key, "is_preload", "0");
                            showBrowserView(url, CMS_LOTTERY, tabInfo.type);
                        }
                        return;

                    } else if (CMS_EXPANSION.equals(method)) {
                        KGCmsInfo tabInfo = mConfig.activityInfos.get(CMS_EXPANSION);
                        if (tabInfo == null || !tabInfo.isShowEntrance) {
                            logWarning(tabInfo, "CMS_LOTTERY is null");
                            return;
                        }

                        if (KGWindowManager.getNativeWindow(CMS_EXPANSION) != null) {
                            logWarning(CMS_EXPANSION);
                            return;
                        }

                        if (mConfig.isPreloadActivity) {
                            if (mPreloadViews.mExpandsionView != null) {
                                mPreloadViews.mExpandsionView.setEventFrom("Front");
                                JSONObject params = jsonObj.optJSONObject("parameters");
                                KGTools.setProperties(CMS_EXPANSION, params);
                                mPreloadViews.mExpandsionView.refresh(StrUtil.toString(params));
                                KGTools.showKGView(activity, mPreloadViews.mExpandsionView);
                            } else {
                                KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk]==> CMS_EXPANSION is null");
                            }

                        } else {
                            JSONObject parameters = jsonObj.optJSONObject("parameters");
                            String bi_track_key = parameters == null ? "" : parameters.optString("bi_track_key");
                            String url = mConfig.buildUrl(mConfig.activityBaseUrl, tabInfo.path, "bi_track_key", bi_track_key, "is_preload", "0");
                            showBrowserView(url, CMS_EXPANSION, tabInfo.type);
                        }
                        return;

                    } else if ("openProbabilityFormulaUI".equals(method)) {
                        // Without "parameters" nothing opens. The drop-rate page always comes from
                        // cmsBaseUrl with path "/droprate", and the target key is sent as query
                        // key "target" and to the BI event.
                        JSONObject parameters = jsonObj.optJSONObject("parameters");
                        if (parameters == null) {
                            return;
                        }
                        KGTools.setProperties(DROPRATE, parameters);
                        String bi_track_key = parameters.optString("bi_track_key");
                        String targetKey = parameters.optString("targetKey");
                        String url = mConfig.buildUrl(mConfig.cmsBaseUrl, "/droprate", "bi_track_key", bi_track_key, "target", targetKey);
                        showBrowserView(url, DROPRATE, DROPRATE);
                        BiUtil.get().openProbability(targetKey, bi_track_key);
                        return;

                    } else if ("openReservoirActivity".equals(method)) {
                        JSONObject parameters = jsonObj.optJSONObject("parameters");
                        // Profile fields are read with optString, so missing ones become "" and
                        // isApply defaults to 0; all of them go into the signed reservoir URL.
                        if (parameters == null || mConfig.anniversaryBaseUrl == null) {
                            return;
                        }
                        String userName = parameters.optString("userName");
                        String allianceId = parameters.optString("allianceId");
                        String allianceName = parameters.optString("allianceName");
                        String button = parameters.optString("button");
                        int isApply = parameters.optInt("isApply");
                        String url = buildReservoirActivityUrl(userName, allianceId, allianceName, button, isApply);
                        showBrowserView(url, CMS_RESERVOIR, CMS_RESERVOIR);
                        return;

                    } else if ("gold_activity".equals(method) || "showGoldActivity".equals(method)) {
                        // The track key is stored in the shared config rather than passed on,
                        // because showGoldActivity reads it from there to build its non-preload
                        // URL.
                        JSONObject parameters = jsonObj.optJSONObject("parameters");
                        mConfig.trackKey = parameters == null ? "" : parameters.optString("bi_track_key");
                        showGoldActivity(GOLD_ACTIVITY, jsonObj);
                        return;

                    } else if ("pushMessage".equals(method)) {
                        JSONObject jsonObject = jsonObj.optJSONObject("parameters");
                        handlePushMessage(jsonObject);
                        return;

                    } else if ("showCMSUI".equals(method)) {
                        KGWindowManager.showWindow(CMS_ACTIVITY_2);
                        return;

                    } else if ("hideCMSUI".equals(method)) {
                        KGWindowManager.hideWindow(CMS_ACTIVITY_2);
                        return;

                    } else if ("showLossActivityWindow".equals(method)) {
                        // Loss-activity entries come from the entry endpoint and are keyed by raw
                        // type, so this lookup succeeds only for an entry whose type is
                        // "loss_activity".
                        KGCmsInfo tabInfo = mConfig.activityEntryInfos.get(CMS_LOSS_ACTIVITY);
                        if (tabInfo == null || !tabInfo.isShowEntrance) {
                            logWarning(tabInfo, CMS_LOSS_ACTIVITY + " is null");
                            return;
                        }

                        // The page URL is built from the entry's own server_domain instead of a
                        // config base URL, so an entry without one cannot be opened.
                        if (TextUtils.isEmpty(tabInfo.serverDomain)) {
                            logWarning(tabInfo, CMS_LOSS_ACTIVITY + " server domain is null");
                            return;
                        }

                        // An open loss-activity window is closed instead of reopened, the same
                        // toggle as activity2.
                        if (KGWindowManager.getNativeWindow(CMS_LOSS_ACTIVITY) != null) {
                            KGWindowManager.closeWindow(CMS_LOSS_ACTIVITY);
                            logWarning(CMS_LOSS_ACTIVITY);
                            return;
                        }

                        tabInfo.hasRedDot = false;

                        JSONObject parameters = jsonObj.optJSONObject("parameters");
                        String bi_track_key = parameters == null ? "" : parameters.optString("bi_track_key");
                        String url = mConfig.buildUrl(tabInfo.serverDomain, tabInfo.path, "bi_track_key", bi_track_key, "is_preload", "0");
                        KGBrowserView kgBrowserView = showBrowserView(url, CMS_LOSS_ACTIVITY, tabInfo.type);
                        kgBrowserView.refreshPayConfig(mConfig.getIapConfig());
                    }
                }
            });

        } catch (Exception e) {
            KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk]==> data parse failed", e);
        }
    }

    /**
     * Only "cms_backend_push" commands are handled: payload type 3 refetches the activity list and
     * type 4 the loss-activity entries; a missing payload or any other type does nothing.
     */
    private void handlePushMessage(JSONObject jsonObj) {
        if (jsonObj == null) return;
        String cmd = jsonObj.optString("cmd");
        if ("cms_backend_push".equals(cmd)) {
            JSONObject payload = jsonObj.optJSONObject("payload");
            if (payload != null) {
                int type = payload.optInt("type");
                if (type == 3) {
                    initCmsActivity();
                } else if (type == 4) {
                    initLossActivityEntry();
                }
            }
        }
    }

    /**
     * Follows the same pattern as the activity branches in sendMessageToCmsSdk but looks the
     * preloaded view up by identifier in PreloadViews, so any activity type preloaded under that
     * key can be shown this way.
     */
    private void showGoldActivity(String activityType, JSONObject jsonObj) {
        // Uses the activity held by KGTools rather than one passed in, since it is called from
        // inside the UI-thread Runnable.
        Activity activity = KGTools.getActivity();
        KGCmsInfo tabInfo = mConfig.activityInfos.get(activityType);
        if (tabInfo == null || !tabInfo.isShowEntrance) {
            logWarning(tabInfo, "CMS_RESERVATION is null");
            return;
        }

        if (KGWindowManager.getNativeWindow(activityType) != null) {
            logWarning(activityType);
            return;
        }

        tabInfo.hasRedDot = false;

        if (mConfig.isPreloadActivity) {
            KGBrowserView activityView = mPreloadViews.findBrowserViewById(activityType);
            if (activityView != null) {
                JSONObject parameters = jsonObj.optJSONObject("parameters");
                activityView.setEventFrom("Front");
                activityView.refresh(StrUtil.toString(parameters));
                KGTools.showKGView(activity, activityView);
            } else {
                KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk]==> CMS_RESERVATION is null");
            }

        } else {
            String tracl_key = mConfig.trackKey;
            String url = mConfig.buildUrl(mConfig.activityBaseUrl, tabInfo.path, "bi_track_key", tracl_key, "is_preload", "0");
            showBrowserView(url, activityType, tabInfo.type);
        }
    }

    /**
     * Builds a signed reservoir URL. The same timestamp and UUID are used for the signature and
     * the query.
     */
    private String buildReservoirActivityUrl(String userName, String allianceId, String allianceName, String button, int isApply) {
        final long timestamp = System.currentTimeMillis();
        final String seeds = UUID.randomUUID().toString();

        // TreeMap hands its entries over in ascending key order (alliance_id, alliance_name,
        // button, fpid, game_id, ...), and the JSON payload in the signature is filled in that
        // order.
        TreeMap<String, String> responseParams = new TreeMap<String, String>();
        responseParams.put("game_id", mConfig.userInfo.gameId);
        responseParams.put("uid", mConfig.userInfo.gameUid);
        responseParams.put("fpid", mConfig.userInfo.fpid);
        responseParams.put("user_name", userName);
        responseParams.put("server_id", mConfig.userInfo.serverId);
        responseParams.put("alliance_id", allianceId);
        responseParams.put("alliance_name", allianceName);
        responseParams.put("lang", mConfig.userInfo.lang);
        responseParams.put("is_apply", Integer.toString(isApply));
        responseParams.put("timestamp", Long.toString(timestamp));
        responseParams.put("seeds", seeds);
        responseParams.put("button", button);
        responseParams.put("game_token", mConfig.userInfo.gameToken);
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, String> entry : responseParams.entrySet()) {
            JsonUtil.put(jsonObject, entry.getKey(), entry.getValue());
        }
        // The signed string is
        // payload=<json>&seeds=<uuid>&secret=<reservoirSecret>&timestamp=<millis>, hashed with
        // KGTools.md5. The secret goes only into the hash, never into the URL. Seeds and timestamp
        // must equal the values sent in the query below, which is why both are computed once at
        // the top.
        String signature = "payload=" + jsonObject.toString() + "&" + "seeds=" + seeds + "&";
        signature += "secret=" + mConfig.reservoirSecret + "&";
        signature += "timestamp=" + timestamp;
        signature = KGTools.md5(signature);

        String url = mConfig.reservoirBaseUrl;
        // Either form of base URL yields one slash: a base ending in "/" gets "reservoir/?", any
        // other gets "/reservoir/?".
        url += url.endsWith("/") ? "reservoir/?" : "/reservoir/?";
        url += "game_id=" + KGHttp.encode(mConfig.userInfo.gameId);
        url += "&" + "uid=" + KGHttp.encode(mConfig.userInfo.gameUid);
        url += "&" + "fpid=" + KGHttp.encode(mConfig.userInfo.fpid);
        url += "&" + "game_token=" + KGHttp.encode(mConfig.userInfo.gameToken);
        url += "&" + "user_name=" + KGHttp.encode(userName);
        url += "&" + "server_id=" + KGHttp.encode(mConfig.userInfo.serverId);
        url += "&" + "alliance_id=" + KGHttp.encode(allianceId);
        url += "&" + "alliance_name=" + KGHttp.encode(allianceName);
        url += "&" + "lang=" + KGHttp.encode(mConfig.userInfo.lang);
        url += "&" + "button=" + KGHttp.encode(button);
        // is_apply and timestamp are plain digits and need no encoding; every string value,
        // including the signature, passes through KGHttp.encode.
        url += "&" + "is_apply=" + Integer.toString(isApply);
        url += "&" + "timestamp=" + Long.toString(timestamp);
        url += "&" + "seeds=" + KGHttp.encode(seeds);
        url += "&" + "signature=" + KGHttp.encode(signature);

        return url;

    }

    /**
     * Logs the entry's own string form when it exists, or the given fallback text when it is null,
     * e.g. an entry missing from the map.
     */
    private void logWarning(KGCmsInfo tabInfo, String ifNullDef) {
        KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk]==> " + StrUtil.toString(tabInfo, ifNullDef));
    }

    private void logWarning(String identifier) {
        KGLog.w(_TAG, "[KGCMS|sendMessageToCmsSdk]==> already open window: " + identifier);
    }

    /**
     * Creates a new full-screen browser view on every call, tagged with the identifier that the
     * duplicate-window checks look up. cmsType is passed to the view unchanged, and the caller
     * gets the view back to push pay config.
     */
    private KGBrowserView showBrowserView(String url, String identifier, String cmsType) {
        KGBrowserView mWebBrowserView = new KGBrowserView(KGTools.getActivity(), url, cmsType);
        mWebBrowserView.setWindowIdentifier(identifier);
        mWebBrowserView.setEventFrom("Front");
        mWebBrowserView.setLayoutParams(new ViewGroup.LayoutParams(UIUtil.scWidth(), UIUtil.scHeight()));
        KGTools.showKGView(KGTools.getActivity(), mWebBrowserView);

        return mWebBrowserView;
    }

    /**
     * Refreshes the open gift view with the IAP config and then shows a one-button success dialog.
     * The discount wording is chosen by "extra_gift"; "extra_gift", "package_id" and "window_id"
     * are required, and a missing one skips the dialog after the refresh.
     */
    private void giftPaySucceedHandler(final Activity activity, final KGGiftView buyWebView, JSONObject parameters) {
        if (buyWebView == null) return;
        buyWebView.refresh(mConfig.getIapConfig());
        try {
            final boolean extra_gift = parameters.getBoolean("extra_gift");
            final String package_id = parameters.getString("package_id");
            final String window_id = parameters.getString("window_id");
            final KGHintView hintView = new KGHintView(activity);

            hintView.setCancelable(true);
            hintView.setTitleText(R.string.kg_cms__note)
                    .setMessage(extra_gift ? R.string.kg_cms__gift_buy_succeed_content_of_discount : R.string.kg_cms__gift_buy_succeed_content)
                    .setOnlyOneButton()
                    .setFirstBtnText(R.string.kg_cms__confirm)
                    .setFirstBtnBackground(UIUtil.getDrawableId(activity, "kg_cms__btn_blue"))
                    .setOnKGViewClosedListener(new OnKGViewClosedListener() {
                        @Override
                        public void onClosed(Object object) {
                            BiUtil.get().closeIapSucceedWindow("iap_window_close", window_id, buyWebView.getTitleText(), package_id);
                        }
                    })
                    .setOnCloseBtnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The closed listener is removed before close() so the dialog reports
                            // exactly one BI event: without this, closing would also fire onClosed
                            // and log a second close.
                            hintView.setOnKGViewClosedListener(null);
                            hintView.close();
                            BiUtil.get().closeIapSucceedWindow("iap_window_close", window_id, buyWebView.getTitleText(), package_id);
                        }
                    })
                    .setOnFirstBtnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hintView.setOnKGViewClosedListener(null);
                            hintView.close();
                            // The confirm button reports "iap_window_sure" instead of the close
                            // action, so the two ways out stay distinguishable in BI.
                            BiUtil.get().closeIapSucceedWindow("iap_window_sure", window_id, buyWebView.getTitleText(), package_id);
                        }
                    })
                    .show();

        } catch (final JSONException jsonException) {
            KGLog.w(_TAG, "[KGCMS|giftPaySucceedHandler] ==> data parse failed", jsonException);
        }
    }

    /**
     * Passes the purchase result to the page's "refreshPkg" JavaScript function, sending "" when
     * there are no parameters.
     */
    private void activity2PaySucceedHandler(KGBrowserView activity2WebView, JSONObject parameters) {
        if (activity2WebView == null) return;
        KGWebView webView = activity2WebView.getWebView();
        if (webView != null) {
            webView.callJSApi("refreshPkg", parameters == null ? "" : parameters.toString());
        }
    }

    /**
     * Sends the current gold count to the page first, then shows the same one-button success
     * dialog as the regular gift flow. The slogan is captured once before the dialog, so later
     * events report the slogan as it was at purchase time.
     */
    private void personalizeGiftPaySucceedHandler(final Activity activity, final KGBrowserView personalGiftView, JSONObject parameters) {
        if (personalGiftView == null) return;
        try {
            JSONObject object = new JSONObject();
            object.put("gold", mConfig.getGoldCount());
            personalGiftView.refresh(object.toString());

            final boolean extra_gift = parameters.getBoolean("extra_gift");
            final String package_id = parameters.getString("package_id");
            final String window_id = parameters.getString("window_id");
            final String slogan = personalGiftView.getSloganText();
            final KGHintView hintView = new KGHintView(activity);
            hintView.setCancelable(true);
            hintView.setTitleText(R.string.kg_cms__note)
                    .setMessage(extra_gift ? R.string.kg_cms__gift_buy_succeed_content_of_discount : R.string.kg_cms__gift_buy_succeed_content)
                    .setOnlyOneButton()
                    .setFirstBtnText(R.string.kg_cms__confirm)
                    .setFirstBtnBackground(UIUtil.getDrawableId(activity, "kg_cms__btn_blue"))
                    .setOnKGViewClosedListener(new OnKGViewClosedListener() {
                        @Override
                        public void onClosed(Object object) {
                            BiUtil.get().closeIapSucceedWindow("iap_window_close", window_id, slogan, package_id);
                        }
                    })
                    .setOnCloseBtnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hintView.setOnKGViewClosedListener(null);
                            hintView.close();
                            BiUtil.get().closeIapSucceedWindow("iap_window_close", window_id, slogan, package_id);
                        }
                    })
                    .setOnFirstBtnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hintView.setOnKGViewClosedListener(null);
                            hintView.close();
                            BiUtil.get().closeIapSucceedWindow("iap_window_sure", window_id, slogan, package_id);
                        }
                    })
                    .show();

        } catch (final JSONException jsonException) {
            KGLog.w(_TAG, "[KGCMS|personalizeGiftPaySucceedHandler] ==> data parse failed", jsonException);
        }
    }

    /**
     * Shows at most one popup at a time. With preloading it takes the next prebuilt view from
     * PreloadViews; otherwise it takes the next saved id and builds the view now. Each call
     * consumes one entry from the queue.
     */
    public void showPopWebView(Activity activity) {
        try {
            if (KGWindowManager.getNativeWindow(KGPopWebView.class) != null) return;
            String popWindId = "";
            if (mConfig.isPreloadCms) {
                KGPopWebView webView = mPreloadViews.pollPopView();
                if (webView != null) {
                    KGTools.showKGView(activity, webView);
                    popWindId = webView.mPopWindId;
                }
            } else {
                popWindId = mPreloadViews.pollPopViewId();
                if (TextUtils.isEmpty(popWindId)) return;
                KGPopWebView webView = KGPopWebView.getPopWebView(activity, popWindId);
                webView.setLayoutParams(new ViewGroup.LayoutParams(UIUtil.scWidth(), UIUtil.scHeight()));
                webView.setCancelable(false);
                KGTools.showKGView(activity, webView);
            }

            // Only an id that was actually taken is reported and marked read through ApiManager.
            if (!TextUtils.isEmpty(popWindId)) {
                BiUtil.get().openPopupWindow(popWindId);
                ApiManager.INSTANCE.setPopupIsRead(popWindId);
            }
        } catch (Exception e) {
            KGLog.w(_TAG, "showPopWebView error: " + e.getMessage());
        }
    }

    /**
     * Builds one non-cancelable full-screen popup view per id, in list order, and queues it for
     * showPopWebView. Any failure stops the loop, so ids after a failing one get no view.
     */
    private void preCreatePopWebView(JSONArray json) {
        try {
            if (json == null || json.length() == 0) {
                return;
            }
            for (int i = 0; i < json.length(); i++) {
                KGPopWebView webView = KGPopWebView.getPopWebView(KGTools.getActivity(), json.optString(i));
                webView.setLayoutParams(new ViewGroup.LayoutParams(UIUtil.scWidth(), UIUtil.scHeight()));
                webView.setCancelable(false);
                mPreloadViews.addPopView(webView);
            }
        } catch (Throwable throwable) {
            KGLog.w(_TAG, "preCreatePopWebView error: " + throwable.getMessage());
        }
    }

    /**
     * Lazy counterpart of preCreatePopWebView: only the ids are queued, and showPopWebView builds
     * the views one by one.
     */
    private void savePopViewIds(JSONArray json) {
        try {
            if (json == null || json.length() == 0) {
                return;
            }
            for (int i = 0; i < json.length(); i++) {
                mPreloadViews.addPopViewId(json.optString(i));
            }
        } catch (Throwable throwable) {
            KGLog.w(_TAG, "savePopViewIds error: " + throwable.getMessage());
        }
    }

    /**
     * 初始化cms状态
     */
    public void initCmsStatus(boolean componentInit) {
        // Requests CMS status and, on errCode 0 or 20001, sets isPreloadCms, tab red dots, share
        // dot, gift-bag state and the popup list, then reports them as an "init" callback.
        // componentInit is true only from init; when false, popup ids are left alone and the
        // callback lists none.
        String cmsUrl = mConfig.getInitCmsUrl();
        new KGRequest().url(cmsUrl).callback(new Callback() {
            public void onResponse(KGResponse resp) {
                KGLog.i(_TAG, "[KGCMS|initCmsStatus|onResponse]==> " + resp.string());
                JSONObject respObj = resp.toJSONObject();
                try {
                    int errCode = respObj.optInt("errCode", NOT_FOUND);
                    // Any code other than 0 or 20001, including a missing field (-1), reports
                    // CmsInitFailed and leaves the previous status values in place.
                    if (errCode != NOT_PRELOAD && errCode != 0) {
                        KGLog.w(_TAG, "[KGCMS|initCmsStatus|onResponse]==> response data parse failed: " + resp.string());
                        if (mKGCMSCallback != null) {
                            mKGCMSCallback.onCMSCallback(KGCMSError.CmsInitFailed.toJSONObj());
                        }
                    } else {
                        mConfig.isPreloadCms = errCode == 0;
                        JSONObject dataObj = respObj.getJSONObject("data");
                        JSONArray dataArray = dataObj.getJSONArray("list");
                        if ("as".equals(GAME_NAME)) {
                            dataArray = jsonArrayReverse(dataArray);
                        }
                        boolean isShowRedDot = dataObj.optBoolean("share_dot");
                        mConfig.hasShareRedDot = isShowRedDot;

                        boolean hasRedDot = false;
                        int size = dataArray.length();
                        // Dots are applied only when the list length matches the tab count of two.
                        // For [false, true], tab 1 gets a dot and newsRedPointStatus becomes 1;
                        // for a list of any other length no tab changes and the status stays 0.
                        if (size == mConfig.getTabInfos().size()) {
                            for (int i = 0; i < size; i++) {
                                boolean bool = dataArray.getBoolean(i);
                                mConfig.setTabDot(i, bool);
                                hasRedDot |= bool;
                            }
                        }

                        boolean existGiftBag = dataObj.optBoolean("window");
                        mConfig.isExistGiftBag = existGiftBag;
                        mConfig.windowBg = dataObj.optString("window_bg");
                        if (!TextUtils.isEmpty(mConfig.windowBg)) {
                            // The window background image is fetched into the file cache ahead of
                            // use, so the gift window can show it without waiting.
                            ImgLoader.load(mConfig.windowBg).asFile().submit();
                        }

                        JSONObject urlInfos = dataObj.optJSONObject("window_pop");
                        JSONArray idList = new JSONArray();
                        if (componentInit) {
                            if (urlInfos != null) {
                                // Unlike the other window_pop fields, "id_list" is required once
                                // "window_pop" exists; if it is missing the whole response counts
                                // as failed.
                                idList = urlInfos.getJSONArray("id_list");
                                if (mConfig.isPreloadCms) {
                                    preCreatePopWebView(idList);
                                } else {
                                    savePopViewIds(idList);
                                }
                            }
                        }

                        if (mKGCMSCallback != null) {
                            JSONObject object = new JSONObject();
                            JsonUtil.put(object, "newsRedPointStatus", hasRedDot ? 1 : 0);
                            JsonUtil.put(object, "shareRedPointStatus", isShowRedDot ? 1 : 0);
                            JsonUtil.put(object, "giftPackageStatus", existGiftBag ? 1 : 0);
                            JsonUtil.put(object, "popWindowList", idList);
                            JsonUtil.putType(object, "init");
                            mKGCMSCallback.onCMSCallback(KGCMSError.None.toJSONObj(object));
                        }

                        // The gift view is built only when preloading is on and a gift bag exists.
                        // It is added while INVISIBLE, then closeCurrentWindow is called, leaving
                        // it in mPreloadViews for showGiftWindow. In every other case any earlier
                        // preloaded gift view is finished and dropped.
                        if (mConfig.isPreloadCms && existGiftBag) {
                            if (mPreloadViews.mGiftView == null) {
                                mPreloadViews.mGiftView = new KGGiftView(KGTools.getActivity());
                                mPreloadViews.mGiftView.setLayoutParams(new ViewGroup.LayoutParams(UIUtil.scWidth(), UIUtil.scHeight()));
                                mPreloadViews.mGiftView.setVisibility(View.INVISIBLE);
                                mPreloadViews.mGiftView.setWindowIdentifier(CMS_GIFT);
                                KGTools.showKGView(KGTools.getActivity(), mPreloadViews.mGiftView);
                                mPreloadViews.mGiftView.closeCurrentWindow();
                            }

                        } else {
                            if (mPreloadViews.mGiftView != null) {
                                mPreloadViews.mGiftView.finish();
                                mPreloadViews.mGiftView = null;
                            }
                        }
                    }
                } catch (JSONException e) {
                    KGLog.w(_TAG, "[KGCMS|initCmsStatus|onResponse|catch]==> response data parse failed:\n", e);
                    if (mKGCMSCallback != null) {
                        mKGCMSCallback.onCMSCallback(KGCMSError.CmsInitFailed.toJSONObj());
                    }
                }
            }

            // Transport errors are only logged; the game gets no callback for them.
            public void onError(KGResponse resp) {
                KGLog.w(_TAG, "[KGCMS|initCmsStatus|onError]==> " + resp.toString());
            }
        }).start();
    }

    /**
     * Returns a new array with elements in reverse, e.g. [a, b, c] becomes [c, b, a]; null or
     * empty input is returned as is.
     */
    private static JSONArray jsonArrayReverse(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return jsonArray;
        }
        JSONArray tempJsonArray = new JSONArray();
        for (int i = jsonArray.length() - 1; i >= 0; i--) {
            tempJsonArray.put(jsonArray.opt(i));
        }
        return tempJsonArray;
    }

    /**
     * Fetches the activity list, rebuilds activityInfos, and preloads or destroys a view per entry
     * depending on the server code; it ends with an "initActivity" callback carrying the raw list.
     * It also runs on push type 3, so it may be called many times per session.
     */
    public void initCmsActivity() {
        if (TextUtils.isEmpty(mConfig.activityBaseUrl)) {
            return;
        }

        String url = mConfig.buildUrl(mConfig.activityBaseUrl, "/api/activity/initEvent",
                "device_info", mConfig.deviceInfo);

        new KGRequest().url(url).get().callback(new Callback() {
            @Override
            public void onResponse(KGResponse resp) {
                KGLog.i(_TAG, "[KGCMS|initCmsActivity|onResponse]==> " + resp.string());
                JSONObject respObj = resp.toJSONObject();
                try {
                    int errCode = respObj.optInt("errCode", NOT_FOUND);
                    if (errCode != NOT_PRELOAD && errCode != 0) {
                        KGLog.w(_TAG, "[KGCMS|initCmsActivity]==> response data parse failed: " + resp.toString());
                        return;
                    }

                    // errCode 0 turns preloading on and 20001 turns it off; other codes returned
                    // above and left the previous state.
                    mConfig.isPreloadActivity = NOT_PRELOAD != errCode;
                    JSONArray jsonArray = respObj.getJSONArray("data");

                    mConfig.activityInfos.clear();
                    // Mark-and-sweep over preloaded activity views: all current ones are flagged,
                    // each entry still in the response unflags its view, and
                    // removeActivityViewIfFlag drops the rest, so activities the server no longer
                    // lists lose their views.
                    mPreloadViews.flagAllCurrentActivityView();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        KGCmsInfo tabInfo = new KGCmsInfo();
                        tabInfo.type = json.getString("type");
                        tabInfo.hasRedDot = json.optBoolean("dot");
                        tabInfo.path = json.optString("path");
                        tabInfo.isShowEntrance = json.optBoolean("status");

                        // Entries are stored under the mapped view identifier, not the raw type,
                        // which is why message handlers look them up by the CMS_* constants.
                        String mapIdentifier = mPreloadViews.map2ViewId(tabInfo.type);
                        mPreloadViews.removeActivityViewFlag(mapIdentifier);
                        mConfig.activityInfos.put(mapIdentifier, tabInfo);

                        if (mConfig.isPreloadActivity) {
                            String preloadUrl;
                            // Anniversary pages preload from their own base URL; every other type
                            // uses activityBaseUrl, and all preload URLs carry is_preload=1.
                            if ("anniversary".equals(tabInfo.type)) {
                                preloadUrl = mConfig.buildUrl(mConfig.anniversaryBaseUrl, tabInfo.path, "is_preload", "1");
                            } else {
                                preloadUrl = mConfig.buildUrl(mConfig.activityBaseUrl, tabInfo.path, "is_preload", "1");
                            }

                            mPreloadViews.preCreateBrowserView(tabInfo, mapIdentifier, preloadUrl);
                        } else {
                            mPreloadViews.destroyBrowserView(mapIdentifier);
                        }
                    }
                    mPreloadViews.removeActivityViewIfFlag();

                    if (mKGCMSCallback != null) {
                        JSONObject jsonObject = JsonUtil.putType("initActivity");
                        JsonUtil.put(jsonObject, "activityList", jsonArray);
                        mKGCMSCallback.onCMSCallback(KGCMSError.None.toJSONObj(jsonObject));
                    }

                } catch (Exception e) {
                    KGLog.w(_TAG, "[KGCMS|initCmsActivity|catch]==> response data parse failed: ", e);
                }
            }

            @Override
            public void onError(KGResponse resp) {
                KGLog.w(_TAG, "[KGCMS|initCmsActivity|onError]==> " + resp.toString());
            }
        }).start();
    }

    /**
     * Posts a form with user and device fields to "/api/prg/init", rebuilds personalGiftInfos, and
     * preloads or destroys views per entry on the same 0/20001 rule as activities. It reports an
     * "initCMSGift" callback with the raw list.
     */
    public void initPersonalizedGiftPackage() {
        if (TextUtils.isEmpty(mConfig.cmsBaseUrl)) return;

        KGRequestBody body = new KGRequestBody()
                .add("gameid", mConfig.userInfo.gameId)
                .add("king", mConfig.userInfo.serverId)
                .add("lang", mConfig.userInfo.lang)
                .add("uid", mConfig.userInfo.gameUid)
                .add("fpid", mConfig.userInfo.fpid)
                .add("platform", "android")
                .add("pkg_channel", mConfig.userInfo.pkgChannel)
                .add("game_token", mConfig.userInfo.gameToken)
                .add("sdk", mConfig.sdkVersion)
                .add("city_level", mConfig.userInfo.cityLevel)
                .add("device_info", mConfig.deviceInfo)
                ;

        String url = mConfig.cmsBaseUrl + "/api/prg/init";
        new KGRequest().url(url).post().body(body).callback(new Callback() {
            @Override
            public void onResponse(KGResponse resp) {
                KGLog.d(_TAG, "[KGCMS|initPersonalizedGiftPackage|onResponse]==> " + resp.string());
                JSONObject respObj = resp.toJSONObject();
                try {
                    int errCode = respObj.optInt("errCode", NOT_FOUND);
                    if (errCode != NOT_PRELOAD && errCode != 0) {
                        KGLog.w(_TAG, "[KGCMS|initPersonalizedGiftPackage]==> response data parse failed: " + resp.toString());
                        return;
                    }

                    mConfig.isPreloadPrg = NOT_PRELOAD != errCode;
                    JSONArray jsonArray = respObj.getJSONArray("data");
                    mConfig.personalGiftInfos.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        KGCmsInfo tabInfo = new KGCmsInfo();
                        tabInfo.type = json.getString("type");
                        tabInfo.hasRedDot = json.optBoolean("dot");
                        tabInfo.path = json.optString("path");
                        tabInfo.isShowEntrance = json.optBoolean("status");

                        String mapIdentifier = mPreloadViews.map2ViewId(tabInfo.type);
                        mConfig.personalGiftInfos.put(mapIdentifier, tabInfo);

                        if (mConfig.isPreloadPrg) {
                            // Preload URLs here carry no is_preload flag, unlike activity
                            // preloads.
                            String preloadUrl = mConfig.buildUrl(mConfig.cmsBaseUrl, tabInfo.path);
                            mPreloadViews.preCreateBrowserView(tabInfo, mapIdentifier, preloadUrl);
                        } else
                            mPreloadViews.destroyBrowserView(mapIdentifier);
                    }
                    // There is no mark-and-sweep here; the preloaded personalized view is dropped
                    // only when the server returns an empty list.
                    if (mConfig.personalGiftInfos.isEmpty()) {
                        if (mPreloadViews.mPersonGiftView != null) {
                            mPreloadViews.mPersonGiftView.finish();
                            mPreloadViews.mPersonGiftView = null;
                        }
                    }

                    if (mKGCMSCallback != null) {
                        JSONObject jsonObject = JsonUtil.putType("initCMSGift");
                        JsonUtil.put(jsonObject, "giftList", jsonArray);
                        mKGCMSCallback.onCMSCallback(KGCMSError.None.toJSONObj(jsonObject));
                    }

                } catch (Exception e) {
                    KGLog.w(_TAG, "[KGCMS|initPersonalizedGiftPackage|catch]==> response data parse failed: ", e);
                }
            }

            @Override
            public void onError(KGResponse resp) {
                KGLog.w(_TAG, "[KGCMS|initPersonalizedGiftPackage|onError]==> " + resp.toString());
            }
        }).start();
    }

    /**
     * Posts a JSON body to the entry endpoint and rebuilds activityEntryInfos keyed by raw type,
     * each entry with its own server_domain. It runs from init, on a city-level change and on push
     * type 4, and reports "initEntryActivity" with the raw list.
     */
    public void initLossActivityEntry() {
        if (TextUtils.isEmpty(mConfig.activityEntryBaseUrl)) return;

        String url = mConfig.activityEntryBaseUrl + "/api/activity/entry";

        JSONObject body = new JSONObject();
        // Ids and city level are converted to numbers for this JSON body, while the other requests
        // send them as strings; device info goes as deviceInfoString here.
        JsonUtil.put(body, "gameid", NumberUtil.toLong(mConfig.userInfo.gameId));
        JsonUtil.put(body, "uid", NumberUtil.toLong(mConfig.userInfo.gameUid));
        JsonUtil.put(body, "fpid", NumberUtil.toLong(mConfig.userInfo.fpid));
        JsonUtil.put(body, "pkg_channel", mConfig.userInfo.pkgChannel);
        JsonUtil.put(body, "platform", "android");
        JsonUtil.put(body, "lang", mConfig.userInfo.lang);
        JsonUtil.put(body, "sdk", mConfig.sdkVersion);
        JsonUtil.put(body, "city_level", NumberUtil.toInt(mConfig.userInfo.cityLevel));
        JsonUtil.put(body, "device_info", mConfig.deviceInfoString);

        KGRequestBody requestBody = new KGRequestBody().json(body.toString());
        new KGRequest().url(url).post().body(requestBody).callback(new Callback() {
            @Override
            public void onResponse(KGResponse resp) {
                KGLog.i(_TAG, "[KGCMS|initLossActivityEntry|onResponse]==> " + resp.string());
                JSONObject respObj = resp.toJSONObject();
                try {
                    // This endpoint's status field is "code", not "errCode". Both 0 and 20001 are
                    // accepted, and neither sets a preload flag because entries are always opened
                    // as fresh views.
                    int errCode = respObj.optInt("code", NOT_FOUND);
                    if (errCode != NOT_PRELOAD && errCode != 0) {
                        KGLog.w(_TAG, "[KGCMS|initLossActivityEntry]==> response data parse failed: " + resp.toString());
                        return;
                    }

                    JSONArray jsonArray = respObj.getJSONArray("data");
                    mConfig.activityEntryInfos.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        KGCmsInfo tabInfo = new KGCmsInfo();
                        tabInfo.type = json.getString("type");
                        tabInfo.hasRedDot = json.optBoolean("dot");
                        tabInfo.path = json.optString("path");
                        tabInfo.isShowEntrance = json.optBoolean("status");
                        tabInfo.serverDomain = json.optString("server_domain");
                        mConfig.activityEntryInfos.put(tabInfo.type, tabInfo);
                    }

                    if (mKGCMSCallback != null) {
                        JSONObject jsonObject = new JSONObject();
                        JsonUtil.put(jsonObject, "type", "initEntryActivity");
                        JsonUtil.put(jsonObject, "activityList", jsonArray);
                        mKGCMSCallback.onCMSCallback(KGCMSError.None.toJSONObj(jsonObject));
                    }

                } catch (Exception e) {
                    KGLog.w(_TAG, "[KGCMS|initLossActivityEntry|catch]==> response data parse failed: ", e);
                }

            }

            @Override
            public void onError(KGResponse resp) {
                KGLog.w(_TAG, "[KGCMS|initLossActivityEntry|onError]==> " + resp.toString());
            }
        }).start();
    }

    /**
     * Returns the live config object that handlers and views read and modify, not a copy.
     */
    public KGCMSConfig getConfig() {
        return mConfig;
    }

    public PreloadViews getPreloadViews() {
        return mPreloadViews;
    }

    public OnCMSCallback getKGCMSCallback() {
        return mKGCMSCallback;
    }
}
