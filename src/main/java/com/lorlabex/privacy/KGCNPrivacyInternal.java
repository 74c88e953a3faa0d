/*
 * Shows the first-time or updated privacy consent dialog and reports the user's choice to a
 * PrivacyCallback as a JSON string. updatePrivacy fetches the latest config from the server and
 * caches it under "privacy_config", which openLocalPrivacy later compares with the version and
 * time of the last agreement. openLocalPrivacy keeps the callback in a field that the dialog
 * button handlers use afterwards, so it must run before any dialog opens. Refusing leads to a
 * second confirm dialog: cancelling there reports code -1, and agreeing in either dialog reports
 * code 0 and stores the agreed version and time.
 */
package com.lorlabex.privacy;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.common.view.interfaces.OnKGClickListener;
import com.lorlabex.privacy.data.PrivacyBean;
import com.lorlabex.privacy.impl.view.KGLocalPrivacyPopView;
import com.lorlabex.privacy.impl.view.KGPrivacyWebView;
import com.lorlabex.privacy.net.ApiManager;
import com.lorlabex.privacy.util.SpanUtil;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGResponse;
import com.lorlabex.tools.widget.INativeWindow;

import org.json.JSONArray;
import org.json.JSONObject;

public enum KGCNPrivacyInternal {

    INSTANCE;

    /**
     * Set by openLocalPrivacy and read later from the button handlers; a second call replaces it,
     * so only the latest caller receives the results.
     */
    private PrivacyCallback privacyCallback;


    public void openLocalPrivacy(PrivacyCallback privacyCallback){
        this.privacyCallback = privacyCallback;
        Activity activity = KGTools.getActivity();
        String cacheConf = SPUtil.getStr(activity, "privacy_config");
        // Both stay -1 when nothing is cached, so the update branch below can never be taken
        // without a server config.
        int cachePrivacyVersion = -1;
        long timestamp = -1;
        if (!TextUtils.isEmpty(cacheConf)) {
            JSONObject cacheJsonb = JsonUtil.buildJSONObject(cacheConf);
            cachePrivacyVersion = cacheJsonb.optInt("version", -1);
            timestamp = cacheJsonb.optLong("timestamp", -1);
        }
        // Written only by agreePrivacy, so these keys still hold their -1 defaults until the user
        // has agreed once.
        long lastPrivacyVersion = SPUtil.getLong(activity, "last_privacy_version", -1);
        long lastPrivacyTimestamp = SPUtil.getLong(activity, "last_agree_timestamp", -1);

        // 如果没有本地存储的隐私协议版本, 说明是首次更新
        if (lastPrivacyVersion <= 0) {
            openFirstPrivacy();
        } else {
            // 如果本地已存有隐私协议版本，并且相较于缓存中的隐私协议版本较小，则代表是旧版本，更新打开弹窗
            if (cachePrivacyVersion > lastPrivacyVersion && timestamp > lastPrivacyTimestamp) {
                openUpdatePrivacy(cacheConf);
            } else {
                privacyCallback.onPrivacyCallback(getResult(0, "allowed!"));
            }
        }
    }

    /**
     * 首次同意隐私协议弹框
     */
    private void openFirstPrivacy() {
        Activity activity = KGTools.getActivity();
        String title = UIUtil.getString(activity, "kg_privacy_policy_cn_title_new");
        String content = UIUtil.getString(activity, "kg_privacy_policy_cn_content_new");
        String firstBtnTxt = UIUtil.getString(activity, "kg_privacy_policy_cn_refuse");
        String secondBtnTxt = UIUtil.getString(activity, "kg_privacy_policy_cn_agree");
        // The text comes from string resources and gets four linked titles, each with a click span
        // that opens its page in a KGPrivacyWebView and a blue color span.
        SpannableString spannableString = new SpannableString(content);

        SpanUtil.appendSpan(spannableString, "《用户协议》", new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                KGTools.showKGView(new KGPrivacyWebView(KGTools.getActivity(), Constant.getUserAgreementUrl()));
            }
        });
        SpanUtil.appendSpan(spannableString, "《用户协议》", new ForegroundColorSpan(Color.parseColor("#4081cc")));

        SpanUtil.appendSpan(spannableString, "《隐私条款》", new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                KGTools.showKGView(new KGPrivacyWebView(KGTools.getActivity(), Constant.getPrivacyPolicyUrl()));
            }
        });
        SpanUtil.appendSpan(spannableString, "《隐私条款》", new ForegroundColorSpan(Color.parseColor("#4081cc")));

        SpanUtil.appendSpan(spannableString, "《儿童隐私保护指引》", new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                KGTools.showKGView(new KGPrivacyWebView(KGTools.getActivity(), Constant.getChildProtectionUrl()));
            }
        });
        SpanUtil.appendSpan(spannableString, "《儿童隐私保护指引》", new ForegroundColorSpan(Color.parseColor("#4081cc")));

        SpanUtil.appendSpan(spannableString, "《SDK第三方服务商目录》", new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                KGTools.showKGView(new KGPrivacyWebView(KGTools.getActivity(), Constant.getThirdSdkUrl()));
            }
        });
        SpanUtil.appendSpan(spannableString, "《SDK第三方服务商目录》", new ForegroundColorSpan(Color.parseColor("#4081cc")));
        // Passes version 1, so a first agreement stores 1 as last_privacy_version, and uses the
        // default second confirm text because there is no server text yet.
        showPrivacyView(title, spannableString, firstBtnTxt, secondBtnTxt, 1, getDefSecondConfirm(activity));
    }

    /**
     * 更新同意隐私协议弹框
     */
    private void openUpdatePrivacy(String privacyConfig) {
        try {
            Activity activity = KGTools.getActivity();
            JSONObject privacyJson = JsonUtil.buildJSONObject(privacyConfig);
            long version = privacyJson.optLong("version", -1);
            // getString throws when "content" is absent, which drops into the catch below and
            // reports allowed without showing a dialog.
            String content = privacyJson.getString("content");
            SpannableString spannableString = new SpannableString(content);
            JSONArray privacyArray = privacyJson.optJSONArray("privacy");
            if (privacyArray != null ) {
                for (int i = 0; i < privacyArray.length(); i++) {
                    // Each "privacy" entry supplies the title text (value) and the page (link) it
                    // opens; entries with an empty value get no spans.
                    final PrivacyBean privacyBean = new PrivacyBean(privacyArray.optJSONObject(i));
                    if (TextUtils.isEmpty(privacyBean.getValue())) {
                        continue;
                    }
                    SpanUtil.appendSpan(spannableString, privacyBean.getValue(), new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            ((TextView)widget).setHighlightColor(Color.TRANSPARENT);
                            KGTools.showKGView(new KGPrivacyWebView(KGTools.getActivity(), privacyBean.getLink()));
                        }
                    });
                    SpanUtil.appendSpan(spannableString, privacyBean.getValue(), new ForegroundColorSpan(Color.parseColor("#4081cc")));
                }
            }

            String title = UIUtil.getString(activity, "kg_privacy_policy_update_cn_title_new");
            String firstBtnTxt = UIUtil.getString(activity, "kg_privacy_policy_cn_refuse");
            String secondBtnTxt = UIUtil.getString(activity, "kg_privacy_policy_cn_agree");

            // When "sub_content" is empty this stays null, and openSecondConfirm falls back to the
            // default second confirm text.
            String subContent = privacyJson.optString("sub_content");
            SpannableString secondConfirmContent = null;
            if (!TextUtils.isEmpty(subContent)) {
                secondConfirmContent = new SpannableString(subContent);
                // Same titles and links as the main message, applied again because each
                // SpannableString holds its own spans.
                if (privacyArray != null && privacyArray.length() > 0 ) {
                    for (int i = 0; i < privacyArray.length(); i++) {
                        final PrivacyBean privacyBean = new PrivacyBean(privacyArray.optJSONObject(i));
                        if (TextUtils.isEmpty(privacyBean.getValue())) {
                            continue;
                        }
                        SpanUtil.appendSpan(secondConfirmContent, privacyBean.getValue(), new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                ((TextView)widget).setHighlightColor(Color.TRANSPARENT);
                                KGTools.showKGView(new KGPrivacyWebView(KGTools.getActivity(), privacyBean.getLink()));
                            }
                        });
                        SpanUtil.appendSpan(secondConfirmContent, privacyBean.getValue(), new ForegroundColorSpan(Color.parseColor("#4081cc")));
                    }
                }
            }
            showPrivacyView(title, spannableString, firstBtnTxt, secondBtnTxt, version, secondConfirmContent);
        } catch (Exception e) {
            // Any failure while building the dialog is logged and reported as code 0, so the
            // caller is never left without a result.
            KGLog.e("[sdk-log-privacy]", "openUpdatePrivacy：" + e.toString());
            privacyCallback.onPrivacyCallback(getResult(0, "allow!"));
        }
    }

    /**
     * privacyVersion is the version that agreeing will store. secondConfirmContent is only carried
     * through to the second dialog when the first button is pressed.
     */
    private void showPrivacyView(String title, CharSequence content, String firstBtn, String secondBtn, final long privacyVersion, final CharSequence secondConfirmContent) {
        final Activity activity = KGTools.getActivity();
        new KGLocalPrivacyPopView()
                .setWindowGroupId(KGPrivacy.class.getName())
                .setWindowId(KGLocalPrivacyPopView.class.getName())
                .setTitleText(title)
                .setFirstBtnBackground("android_asset://kg-common-view/sdk__pop_btn_3.png")
                .setFirstBtnText(firstBtn)
                .setSecondBtnBackground("android_asset://kg-common-view/sdk__pop_btn_2.png")
                .setSecondBtnText(secondBtn)
                .setMessage(content)
                .setFirstBtnClickListener(new OnKGClickListener<KGHintView>() {
                    @Override
                    public void onClick(KGHintView window, View v) {
                        // Both buttons close this dialog before acting, so at most one of the two
                        // dialogs is showing at a time.
                        window.closeCurrentWindow();
                        // The first button is the refuse text; refusing does not report a result
                        // yet but asks again in a confirm dialog.
                        openSecondConfirm(privacyVersion, secondConfirmContent);
                    }
                })
                .setSecondBtnClickListener(new OnKGClickListener<KGHintView>() {
                    @Override
                    public void onClick(KGHintView window, View v) {
                        window.closeCurrentWindow();
                        // Agreeing here reports allowed and records the version without a second
                        // step.
                        agreePrivacy(activity, privacyVersion);
                    }
                })
                .show();
    }

    /**
     * 首次以及更新  隐私协议的 二次确认同意弹框
     * @param privacyVersion        隐私协议版本号
     * @param message               二次确认的内容
     */
    private void openSecondConfirm(final long privacyVersion, CharSequence message) {
        final Activity activity = KGTools.getActivity();
        // TextUtils.isEmpty treats both null and empty text as missing.
        CharSequence content = TextUtils.isEmpty(message) ? getDefSecondConfirm(activity) : message;
        new KGLocalPrivacyPopView()
                .setWindowGroupId(KGPrivacy.class.getName())
                .setWindowId(KGLocalPrivacyPopView.class.getName())
                .setTitleText(UIUtil.getString(activity, "kg_privacy_policy_cn_tip"))
                .setMessage(content)
                .setFirstBtnBackground("android_asset://kg-common-view/sdk__pop_btn_3.png")
                .setFirstBtnText(UIUtil.getString(activity, "kg_privacy_policy_cn_cancel"))
                .setSecondBtnBackground("android_asset://kg-common-view/sdk__pop_btn_2.png")
                .setSecondBtnText(UIUtil.getString(activity, "kg_privacy_policy_cn_ok"))
                .setFirstBtnClickListener(new OnKGClickListener<KGHintView>() {
                    @Override
                    public void onClick(KGHintView window, View v) {
                        window.closeCurrentWindow();
                        // The only place that reports a refusal (code -1); nothing is stored, so
                        // the next openLocalPrivacy call takes the same path and asks again.
                        privacyCallback.onPrivacyCallback(getResult(-1, "disagree!"));
                    }
                })
                .setSecondBtnClickListener(new OnKGClickListener() {
                    @Override
                    public void onClick(INativeWindow window, View v) {
                        window.closeCurrentWindow();
                        agreePrivacy(activity, privacyVersion);
                    }
                })
                .show();
    }

    /**
     * 同意隐私协议记录
     * @param privacyVersion  隐私协议版本号
     */
    private void agreePrivacy(Activity activity, long privacyVersion) {
        // The callback is notified before the version and time are written, and the two putSync
        // calls run one after the other.
        if (privacyCallback != null) {
            privacyCallback.onPrivacyCallback(getResult(0, "allowed!"));
        }
        SPUtil.putSync(activity, "last_privacy_version", privacyVersion);
        // Stored in seconds, e.g. 1700000000123 ms becomes 1700000000, and openLocalPrivacy
        // compares it directly with the cached config's timestamp.
        SPUtil.putSync(activity, "last_agree_timestamp", System.currentTimeMillis() / 1000);
    }

    /**
     * Builds the callback payload, e.g. getResult(0, "allowed!") gives a JSON object with code 0
     * and message "allowed!".
     */
    protected String getResult(int code, String message) {
        JSONObject resultData = JsonUtil.put("code", code);
        JsonUtil.put(resultData, "message", message);
        return resultData.toString();
    }


    /**
     * 请求最新隐私协议接口
     */
    public void updatePrivacy(String config) {
        final Activity activity = KGTools.getActivity();
        // The request's result is only cached; no dialog opens here, and the new config takes
        // effect on the next openLocalPrivacy call.
        ApiManager.updateCnPrivacy(new Callback() {
            @Override
            public void onResponse(KGResponse response) {
                try {
                    KGLog.d("[sdk-log-privacy]", "updateCnPrivacy onResponse:" + response.toString());
                    JSONObject dataJson = response.toJSONObject();
                    // Only a response with code 0 replaces the cache, and it stores the "ret"
                    // object that openUpdatePrivacy reads for version, timestamp, content,
                    // sub_content and privacy.
                    if (dataJson.optInt("code", -1) == 0) {
                        JSONObject retJsonObject = dataJson.getJSONObject("ret");
                        SPUtil.putSync(activity, "privacy_config", retJsonObject.toString());
                    }
                } catch (Exception e) {
                    // A parse failure or a missing "ret" is only logged, and the previous cached
                    // config stays in place.
                    KGLog.d("[sdk-log-privacy]", "updateCnPrivacy|exception:" + e.toString());
                }
            }

            @Override
            public void onError(KGResponse error) {
                KGLog.d("[sdk-log-privacy]", "updateCnPrivacy|onError:" + error.toString());
            }
        });
    }

    /**
     * Builds the default second confirm text from a string resource, linking the same four titles
     * and pages as the first-time dialog.
     */
    private static CharSequence getDefSecondConfirm(Activity activity){
        String content = UIUtil.getString(activity, "kg_privacy_policy_cn_second_content");
        SpannableString spannableString = new SpannableString(content);

        SpanUtil.appendSpan(spannableString, "《SDK第三方服务商目录》", new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                KGTools.showKGView(new KGPrivacyWebView(KGTools.getActivity(), Constant.getThirdSdkUrl()));
            }
        });
        SpanUtil.appendSpan(spannableString, "《用户协议》", new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                KGTools.showKGView(new KGPrivacyWebView(KGTools.getActivity(), Constant.getUserAgreementUrl()));
            }
        });
        SpanUtil.appendSpan(spannableString, "《用户协议》", new ForegroundColorSpan(Color.parseColor("#4081cc")));

        SpanUtil.appendSpan(spannableString, "《隐私条款》", new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                KGTools.showKGView(new KGPrivacyWebView(KGTools.getActivity(), Constant.getPrivacyPolicyUrl()));
            }
        });
        SpanUtil.appendSpan(spannableString, "《隐私条款》", new ForegroundColorSpan(Color.parseColor("#4081cc")));

        SpanUtil.appendSpan(spannableString, "《儿童隐私保护指引》", new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                KGTools.showKGView(new KGPrivacyWebView(KGTools.getActivity(), Constant.getChildProtectionUrl()));
            }
        });
        SpanUtil.appendSpan(spannableString, "《儿童隐私保护指引》", new ForegroundColorSpan(Color.parseColor("#4081cc")));
        // The color span for the SDK directory title is added last, separate from its click span
        // at the top of the method.
        SpanUtil.appendSpan(spannableString, "《SDK第三方服务商目录》", new ForegroundColorSpan(Color.parseColor("#4081cc")));
        return spannableString;
    }
}
