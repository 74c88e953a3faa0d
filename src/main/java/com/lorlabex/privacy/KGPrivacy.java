/*
 * Singleton entry point for the privacy features. It holds the host's PrivacyCallback and the
 * current KGConfig, forwards global, CN, account and permission requests to the internal
 * singletons, and shows a local consent popup itself. Outcomes are delivered as a JSON string
 * built by getResult with code, type and message. handlePrivacyCallback and requestPermission skip
 * a null callback, but agreePrivacy and openLocalPrivacy use it with no null check, so
 * initCallback must come before them. Loading and popup windows share the class name as their
 * window group, so closing that group clears them together.
 */
package com.lorlabex.privacy;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.common.view.KGLoadingView;
import com.lorlabex.common.view.interfaces.OnKGClickListener;
import com.lorlabex.privacy.data.PrivacyBean;
import com.lorlabex.privacy.impl.view.KGLocalPrivacyPopView;
import com.lorlabex.privacy.impl.view.KGPrivacyWebView;
import com.lorlabex.privacy.net.ApiManager;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.NumberUtil;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGResponse;
import com.lorlabex.tools.premission.PermissionCallback;
import com.lorlabex.tools.premission.PermissionParam;
import com.lorlabex.tools.premission.PermissionType;
import com.lorlabex.tools.premission.PermissionUtil;

import java.util.Map;

import org.json.JSONObject;

public class KGPrivacy {

    public static final String TAG = "[sdk-log-privacy]";
    /**
     * Created on the first getInstance call; later calls return the same object.
     */
    private static KGPrivacy instance;

    private PrivacyCallback privacyCallback;
    /**
     * Public, and replaced by openGlobalPrivacy and updatePrivacy; getConfig creates an empty
     * KGConfig only when none was set.
     */
    public KGConfig mConfig;

    private KGPrivacy() {
    }

    public static KGPrivacy getInstance() {
        if (instance == null) {
            instance = new KGPrivacy();
        }
        return instance;
    }

    public void initCallback(PrivacyCallback callback) {
        this.privacyCallback = callback;
    }

    public PrivacyCallback getPrivacyCallback() {
        return privacyCallback;
    }


    /**
     * pName is looked up among the beans merged into mConfig, and a missing bean or empty link
     * only logs an error. mConfig must already be set, because this reads the field directly
     * rather than through getConfig.
     */
    public void openPrivacyWeb(String pName) {
        PrivacyBean privacyBean = mConfig.getPrivacyBean(pName);
        if (privacyBean == null || TextUtils.isEmpty(privacyBean.getLink())) {
            KGLog.e(TAG, "openPrivacyWeb ==> privacyBean\u4e3a\u7a7a");
            return;
        }

        String link = privacyBean.getLink();

        KGTools.showKGView(new KGPrivacyWebView(KGTools.getActivity(), link));
    }


    /**
     * Shows a loading view and sends the agreement. On either outcome it hides the loading view
     * and closes every window in this class's group, then reports 0 for code 0 and 2 otherwise.
     */
    public void agreePrivacy() {
        showLoading();

        ApiManager.agreePrivacy(new Callback() {
            @Override
            public void onResponse(KGResponse response) {
                hideLoading();

                JSONObject jsonObject = response.toJSONObject();
                KGLog.d(TAG, "[ApiManager|agreePrivacy|onResponse]==> " + response.toString());
                // Closing by group also removes popups opened with the same group id, such as the
                // one from openLocalPrivacy.
                KGWindowManager.closeWindowsByGroup(KGPrivacy.class.getName());
                if (jsonObject.optInt("code", -1) == 0) {
                    privacyCallback.onPrivacyCallback(getResult(0, "agree privacy"));
                } else {
                    privacyCallback.onPrivacyCallback(getResult(2, "server error!" + response.code()));
                }
            }

            @Override
            public void onError(KGResponse error) {
                hideLoading();
                KGLog.e(TAG, "[ApiManager|agreePrivacy|onError]==> " + error.toString());
                KGWindowManager.closeWindowsByGroup(KGPrivacy.class.getName());
                privacyCallback.onPrivacyCallback(getResult(2, "server error!" + error.message()));
            }
        });
    }

    public void openLocalPrivacy() {
        Activity activity = KGTools.getActivity();
        // A stored true short-circuits to code 1; the flag is set only by the agree button below.
        boolean privacyStates = SPUtil.getBool(activity, "SP_CN_PRIVACY_STATES", false);
        if (privacyStates) {
            privacyCallback.onPrivacyCallback(getResult(1, "already allowed!"));
            return;
        }
        Spannable spannableString = new SpannableString(UIUtil.getString(activity, "kg_privacy_police_cn_message"));
        // The spans sit at fixed character offsets in the localized string
        // kg_privacy_police_cn_message, so that text must keep those positions. Each range gets a
        // click span and a color span, and all three open the same page.
        spannableString.setSpan(getClickSpan(), 119, 125, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(getClickSpan(), 126, 132, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(getClickSpan(), 133, 141, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(getForSpan(), 119, 125, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(getForSpan(), 126, 132, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(getForSpan(), 133, 141, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // The group id is the one agreePrivacy closes, so a pending agreement response also
        // dismisses this popup.
        new KGLocalPrivacyPopView().setWindowGroupId(KGPrivacy.class.getName())
                .setWindowId(KGLocalPrivacyPopView.class.getName())
                .setTitleText(UIUtil.getString(activity, "kg_privacy_police_cn_title"))
                .setFirstBtnBackground("android_asset://kg-common-view/sdk__pop_btn_3.png")
                .setFirstBtnText(UIUtil.getString(activity, "kg_privacy_police_cn_disagree"))
                .setSecondBtnBackground("android_asset://kg-common-view/sdk__pop_btn_2.png")
                .setSecondBtnText(UIUtil.getString(activity, "kg_privacy_police_cn_agree"))
                .setMessage(spannableString)
                .setFirstBtnClickListener(new OnKGClickListener<KGHintView>() {
                    @Override
                    public void onClick(KGHintView view, View v) {
                        view.closeCurrentWindow();
                        // Disagree only reports -1; unlike the global flow, it neither exits the
                        // app nor stores anything.
                        privacyCallback.onPrivacyCallback(getResult(-1, "disagree!"));
                    }
                })
                .setSecondBtnClickListener(new OnKGClickListener<KGHintView>() {
                    @Override
                    public void onClick(KGHintView view, View v) {
                        view.closeCurrentWindow();
                        // Reports 0 and then saves the flag, so later calls report 1 at once
                        // without showing the popup.
                        privacyCallback.onPrivacyCallback(getResult(0, "allowed!"));
                        SPUtil.putBool(activity, "SP_CN_PRIVACY_STATES", true);
                    }
                }).show();

    }

    private ForegroundColorSpan getForSpan() {
        return new ForegroundColorSpan(Color.parseColor("#4081cc"));
    }

    /**
     * A new span object is returned per range, because attaching one span instance again to the
     * same text moves it rather than adding a second range.
     */
    private ClickableSpan getClickSpan() {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                KGTools.showKGView(new KGPrivacyWebView(KGTools.getActivity(), "http://privacy-cdn.example/regist-rules_files/regist-rule.html"));
            }
        };
    }


    public void openCNLocalPrivacy() {
        KGCNPrivacyInternal.INSTANCE.openLocalPrivacy(this.privacyCallback);
    }


    /**
     * baseUrl, gameId and fpid are required, since getString throws and the exception is only
     * logged. The language is fixed to cn, and the raw param goes to KGCNPrivacyInternal after the
     * config is replaced.
     */
    public void updatePrivacy(String param) {
        try {
            JSONObject jsonObject = JsonUtil.buildJSONObject(param);
            String baseUrl = jsonObject.getString("baseUrl");
            String gameId = jsonObject.getString("gameId");
            String fpid = jsonObject.getString("fpid");
            String pkg_channel = jsonObject.optString("pkg_channel");
            String lang = "cn";
            mConfig = new KGConfig(baseUrl, gameId, fpid, lang);
            mConfig.setPkgChannel(pkg_channel);
            KGCNPrivacyInternal.INSTANCE.updatePrivacy(param);
        } catch (Exception e) {
            KGLog.e(TAG, "[updatePrivacy|Exception] ==> ", e);
        }
    }

    public void restoreAccount(String baseUrl, String uid, AccountCallback callback) {
        KGAccountDeleteInternal.INSTANCE.restoreAccount(baseUrl, uid, callback);
    }

    public void openAccountDelete(String baseUrl, String param, AccountCallback callback) {
        KGAccountDeleteInternal.INSTANCE.openDeleteAccountWeb(baseUrl, param, callback);
    }

    public void openGlobalPrivacy(String param) {
        KGGlobalPrivacyInternal.INSTANCE.openGlobalPrivacy(param);
    }

    /**
     * permissionType is a PermissionType code as text (e.g. "2" for the camera). When the request
     * completes, the type's state goes to onPermissionCallback: 1 granted, 2 not.
     */
    public void requestPermission(String permissionType) {
        // The text is converted through NumberUtil.toInt, and the resulting type is used both for
        // the request and as the key read from the results.
        final PermissionType type = PermissionType.getPermissionByCode(NumberUtil.toInt(permissionType));
        PermissionUtil.requestPermissions(KGTools.getActivity(), new PermissionParam(type), new PermissionCallback() {
            @Override
            public void onPermission(Map<PermissionType, Integer> results) {
                if (privacyCallback != null) {
                    privacyCallback.onPermissionCallback(results.get(type));
                }
            }
        });
    }

    public KGConfig getConfig() {
        if (mConfig == null) mConfig = new KGConfig();
        return mConfig;
    }

    /**
     * Path used by the internal flows; with no callback set, the result is dropped.
     */
    public void handlePrivacyCallback(int code, String msg) {
        if (privacyCallback != null)
            privacyCallback.onPrivacyCallback(getResult(code, msg));
    }

    /**
     * Example: getResult(0, "agree privacy") gives an object with code 0, type action and message
     * agree privacy, returned as a string.
     */
    private String getResult(int code, String msg) {
        JSONObject jsonObject = JsonUtil.put("code", code);
        JsonUtil.put(jsonObject, "type", "action");
        JsonUtil.put(jsonObject, "message", msg);

        return jsonObject.toString();
    }

    /**
     * Returns at once when a loading window is already shown, so repeated agreePrivacy calls do
     * not stack loading views.
     */
    private void showLoading() {
        KGLoadingView window = KGWindowManager.getNativeWindow(KGLoadingView.class);
        if (window != null) return;

        KGLoadingView loadingView = KGLoadingView.create(0f);
        loadingView.setCancelable(false);
        loadingView.setWindowIdentifier(KGLoadingView.class.getName());
        loadingView.setWindowGroup(KGPrivacy.class.getName());

        KGTools.showKGView(loadingView);
    }

    /**
     * Closes only the loading window by its group and id, and leaves the other windows in the
     * group open.
     */
    private void hideLoading() {
        KGWindowManager.closeWindow(KGPrivacy.class.getName(),
                KGLoadingView.class.getName());
    }
}
