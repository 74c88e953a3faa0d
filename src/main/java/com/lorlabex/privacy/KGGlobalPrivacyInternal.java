/*
 * Fetches the global privacy terms from the server, decides whether the user must see a consent
 * popup, and reports the outcome through KGPrivacy.handlePrivacyCallback. openGlobalPrivacy reads
 * the JSON parameter and stores a new KGConfig on the KGPrivacy singleton. It then asks ApiManager
 * for the terms, sending the version last accepted on this device, and the response callback
 * either opens one of three popup layouts or reports at once. The two private helpers turn each
 * PrivacyBean's text into a link inside the popup message that opens its URL in a web view. The
 * preference last_global_privacy_version is the state shared between calls, and in this file it is
 * written only when the user agrees or the server says allowed.
 */
package com.lorlabex.privacy;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.common.view.interfaces.OnKGClickListener;
import com.lorlabex.privacy.data.PrivacyBean;
import com.lorlabex.privacy.impl.view.KGLocalPrivacyPopView;
import com.lorlabex.privacy.impl.view.KGMessagePrivacyPopViewImp;
import com.lorlabex.privacy.impl.view.KGPrivacyWebView;
import com.lorlabex.privacy.net.ApiManager;
import com.lorlabex.privacy.util.BiUtil;
import com.lorlabex.privacy.util.PopWindowUtil;
import com.lorlabex.privacy.util.SpanUtil;
import com.lorlabex.tools.AppUtil;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single-constant enum used as a singleton; it holds no fields, so each call works only from its
 * parameter and the shared KGPrivacy state.
 */
public enum KGGlobalPrivacyInternal {
    INSTANCE;

    /**
     * Expects param as JSON text with gameId, baseUrl, fpid, pkg_channel and language, with lang
     * read only when language is empty. The method returns once the request is started, and the
     * result arrives later as code 0 agree, 1 nothing to show, 2 error or -1 disagree; an
     * exception before the request is reported as 2 with param error.
     */
    public void openGlobalPrivacy(String param) {
        try {
            JSONObject conJsonObj = JsonUtil.buildJSONObject(param);
            String gameId = conJsonObj.optString("gameId");
            String baseUrl = conJsonObj.optString("baseUrl");
            String fpid = conJsonObj.optString("fpid");
            String lang = conJsonObj.optString("language");
            if (TextUtils.isEmpty(lang)) lang = conJsonObj.optString("lang");

            String pkg_channel = conJsonObj.optString("pkg_channel");

            // The config is replaced before the request, so getConfig in the response callback
            // returns this config and the beans merged below belong to this call.
            KGPrivacy.getInstance().mConfig = new KGConfig(baseUrl, gameId, fpid, lang);
            KGPrivacy.getInstance().mConfig.setPkgChannel(pkg_channel);

            // Defaults to 0 when nothing has been accepted yet; the same value is sent to the
            // server, compared with the server version and used for the BI start value.
            long localeVersion = SPUtil.getLong(KGTools.getActivity(), "last_global_privacy_version", 0);
            ApiManager.getGlobalPrivacy(baseUrl, gameId, fpid, lang, pkg_channel, String.valueOf(localeVersion), new Callback() {
                @Override
                public void onResponse(KGResponse response) {
                    try {
                        KGLog.i(KGPrivacy.TAG, "[ApiManager|getUserPrivacy|onResponse]==> ", response.string());
                        JSONObject dataJson = response.toJSONObject();
                        // A missing code reads as -1, so any body without code 0 is reported as
                        // error 2 and no popup is shown.
                        if (dataJson.optInt("code", -1) != 0) {
                            KGPrivacy.getInstance().handlePrivacyCallback(2, "server error!" + response.toString());
                            return;
                        }

                        // getJSONObject throws when ret is absent, and the catch at the end of
                        // this callback turns that into error 2.
                        JSONObject retJsonObject = dataJson.getJSONObject("ret");

                        JSONArray privacyList = retJsonObject.optJSONArray("privacy");
                        List<PrivacyBean> privacyBeanList = new ArrayList<>();
                        // A missing or empty privacy array leaves the list empty, and the popup
                        // message then gets no link spans.
                        if (privacyList != null && privacyList.length() != 0) {
                            for (int i = 0; i < privacyList.length(); i++) {
                                PrivacyBean privacyBean = new PrivacyBean(privacyList.optJSONObject(i));
                                privacyBeanList.add(privacyBean);
                            }
                        }

                        // Defaults to -1 when absent; only 2 selects the message-style popup, and
                        // any other value leads to the two button layouts.
                        int privacy_type = retJsonObject.optInt("privacy_type", -1);

                        long version = retJsonObject.optLong("version");
                        String content = retJsonObject.optString("content");

                        String pop_title = retJsonObject.optString("pop_title");
                        String pop_agree = retJsonObject.optString("pop_agree");
                        String pop_disagree = retJsonObject.optString("pop_disagree");
                        String pop_agree_all = retJsonObject.optString("pop_agree_all");

                        String agreeThenConfirm = retJsonObject.optString("agree_then_confirm");

                        String confirm_content = retJsonObject.optString("confirm_content");
                        String confirm_do = retJsonObject.optString("confirm_do");
                        String confirm_cancel = retJsonObject.optString("confirm_cancel");

                        boolean allowed = retJsonObject.optBoolean("allowed");
                        JSONArray agreeList = retJsonObject.optJSONArray("agree");

                        KGConfig mConfig = KGPrivacy.getInstance().getConfig();
                        JSONArray paymentPrivacy = retJsonObject.optJSONArray("payment_privacy");

                        // Both arrays are merged into the config so that KGPrivacy.openPrivacyWeb
                        // can later find a bean by name. This runs before the version check, so it
                        // also happens when no popup is shown.
                        mConfig.updatePrivacyBean(privacyList);
                        mConfig.updatePrivacyBean(paymentPrivacy);

                        mConfig.tipMessage = retJsonObject.optString("tip_message");

                        // Show the popup only when the server has a newer version the user has not allowed yet
                        if ((version > localeVersion && !allowed)) {
                            // Example: local version 3, server version 5 and allowed false open a
                            // popup. With privacy_type 2 the message view gets the raw privacy
                            // array and the version, and the BI open event below is not sent for
                            // this layout.
                            if (privacy_type == 2) {
                                KGTools.showKGView(new KGMessagePrivacyPopViewImp(retJsonObject.getJSONArray("privacy"),
                                        version));
                                return;
                            }
                            // st is 0 on a device with no accepted version, which is a first
                            // showing, and 1 when an older accepted version exists.
                            int st = localeVersion == 0 ? 0 : 1;
                            BiUtil.openPrivacyBI(st);
                            // A non-empty agree array selects the layout in which the first
                            // button, pop_agree, accepts only when checkAllAgree passes; the
                            // second button, pop_agree_all, accepts directly.
                            if (agreeList != null && agreeList.length() > 0) {
                                openKrFirstPrivacy(pop_title, content, agreeThenConfirm,
                                        pop_agree, pop_agree_all,
                                        privacyBeanList, agreeList, (window, v) -> {
                                            // Acts only on a KGLocalPrivacyPopView. When every
                                            // item is agreed it reports 0, closes the popup and
                                            // stores the server version; otherwise it shows
                                            // agree_then_confirm as a toast and keeps the popup
                                            // open.
                                            if (window instanceof KGLocalPrivacyPopView) {
                                                KGLocalPrivacyPopView window1 = (KGLocalPrivacyPopView)
                                                        window;
                                                if (window1.checkAllAgree()) {
                                                    BiUtil.clickPrivacyBtBI(1);

                                                    KGPrivacy.getInstance().handlePrivacyCallback(0,
                                                            "agree privacy");
                                                    window.closeCurrentWindow();
                                                    SPUtil.putLong(KGTools.getActivity(),
                                                            "last_global_privacy_version", version);
                                                } else {
                                                    Toast.makeText(KGTools.getActivity(), agreeThenConfirm,
                                                            Toast.LENGTH_LONG).show();
                                                }

                                            }
                                        }, (window, v) -> {
                                            // Skips the checkAllAgree test and stores the version
                                            // in the same way as a full agree.
                                            BiUtil.clickPrivacyBtBI(1);

                                            KGPrivacy.getInstance().handlePrivacyCallback(0, "agree privacy");
                                            window.closeCurrentWindow();
                                            SPUtil.putLong(KGTools.getActivity(), "last_global_privacy_version", version);
                                        }, (window, v) -> {
                                            // Passed as the close listener, so closing the popup
                                            // logs a disagree click and opens a confirmation
                                            // instead of ending the flow.
                                            BiUtil.clickPrivacyBtBI(0);

                                            // The confirmation's first button, labelled confirm_do
                                            // like the exit button of the other layout, reports -1
                                            // and exits the app. Its other buttons only close the
                                            // confirmation and leave the privacy popup open.
                                            PopWindowUtil.showPrivacyView(pop_title, confirm_content,
                                                    true, confirm_do, confirm_cancel,
                                                    (window12, v12) -> {
                                                        window12.closeCurrentWindow();
                                                        KGPrivacy.getInstance().handlePrivacyCallback(-1, "disagree!");
                                                        AppUtil.exitApp();
                                                    }, (window1, v1) -> window1.closeCurrentWindow(), (window13, v13) -> {
                                                        window13.closeCurrentWindow();
                                                    });
                                        });
                                // Returning here keeps the two-button layout below from opening as
                                // well.
                                return;
                            }

                            // Layout used when agree is missing or empty, with pop_disagree as the
                            // first button and pop_agree as the second; a disagree leaves the
                            // stored version unchanged.
                            openFirstPrivacy(pop_title, content, agreeThenConfirm, pop_disagree, pop_agree, privacyBeanList,
                                    agreeList, (window, v) -> {
                                        BiUtil.clickPrivacyBtBI(0);

                                        // The button order here is confirm_cancel then confirm_do,
                                        // the reverse of the other layout. The first only closes
                                        // the confirmation and logs exit 0, while the second logs
                                        // exit 1, reports -1 and exits the app; no close listener
                                        // is given.
                                        PopWindowUtil.showPrivacyView(pop_title, confirm_content,
                                                true, confirm_cancel, confirm_do,
                                                (window12, v12) -> {
                                                    window12.closeCurrentWindow();
                                                    BiUtil.clickExitBtBI(0);
                                                }, (window1, v1) -> {
                                                    window1.closeCurrentWindow();
                                                    BiUtil.clickExitBtBI(1);

                                                    KGPrivacy.getInstance().handlePrivacyCallback(-1, "disagree!");
                                                    AppUtil.exitApp();
                                                }, null);
                                    }, (window, v) -> {
                                        BiUtil.clickPrivacyBtBI(1);

                                        KGPrivacy.getInstance().handlePrivacyCallback(0, "agree privacy");
                                        window.closeCurrentWindow();
                                        SPUtil.putLong(KGTools.getActivity(), "last_global_privacy_version", version);
                                    });

                        } else {
                            // Reached when the server version is not newer or the user is already
                            // allowed. Example: local 0, server 4 and allowed true store 4, and
                            // code 1 is reported in either case.
                            if (allowed) {
                                SPUtil.putLong(KGTools.getActivity(), "last_global_privacy_version", version);
                            }
                            KGPrivacy.getInstance().handlePrivacyCallback(1, "already allowed!");
                        }
                    } catch (Exception e) {
                        // Any exception while reading the response or building a popup ends as
                        // error 2.
                        KGLog.e(KGPrivacy.TAG, "[ApiManager|getUserPrivacy|onResponse|Exception] ==> ", e);
                        KGPrivacy.getInstance().handlePrivacyCallback(2, "server error!");
                    }
                }

                @Override
                public void onError(KGResponse error) {
                    KGLog.e(KGPrivacy.TAG, "[openPrivacy|getUserPrivacy|onError]==>" + error.toString());
                    // Transport failures report code 2 without showing anything.
                    KGPrivacy.getInstance().handlePrivacyCallback(2, "server error!");
                }
            });
        } catch (Exception e) {
            KGLog.e(KGPrivacy.TAG, "[openPrivacy] ==> param error!" + param, e);
            KGPrivacy.getInstance().handlePrivacyCallback(2, "param error!");
        }
    }

    /**
     * Builds the message with a link span for each bean and passes it, together with the agree
     * array, to PopWindowUtil.showKrPrivacyView. firstListener and secondListener serve the two
     * buttons, and closeListener serves closing.
     */
    private void openKrFirstPrivacy(String title, CharSequence content, String agreeThenConfirm,
                                    String firstBtn, String secondBtn,
                                    final List<PrivacyBean> privacyBeanList, JSONArray privacyList,
                                    OnKGClickListener<KGHintView> firstListener,
                                    OnKGClickListener<KGHintView> secondListener,
                                    OnKGClickListener<KGHintView> closeListener) {
        SpannableString spannableString = new SpannableString(content);
        for (int i = 0; i < privacyBeanList.size(); i++) {
            final PrivacyBean privacyBean = privacyBeanList.get(i);
            // SpanUtil.appendSpan places both spans using the bean's value text; the click opens
            // the bean's link in a KGPrivacyWebView and logs that link.
            SpanUtil.appendSpan(spannableString, privacyBean.getValue(), new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                    KGTools.showKGView(new KGPrivacyWebView(KGTools.getActivity(), privacyBean.getLink()));
                    BiUtil.clickPrivacyUrlBI(privacyBean.getLink());
                }
            });
            SpanUtil.appendSpan(spannableString, privacyBean.getValue(), new ForegroundColorSpan(Color.parseColor("#4081cc")));
        }

        PopWindowUtil.showKrPrivacyView(title, spannableString, agreeThenConfirm, false,
                firstBtn, secondBtn, privacyList, firstListener, secondListener, closeListener);
    }

    /**
     * Same span building as openKrFirstPrivacy, but the two-button view opens through
     * PopWindowUtil.showPrivacyView with no close listener. Here privacyList may be null, since
     * the caller reaches this only when agree is missing or empty.
     */
    private void openFirstPrivacy(String title, CharSequence content, String agreeThenConfirm, String firstBtn, String secondBtn, final List<PrivacyBean> privacyBeanList, JSONArray privacyList, OnKGClickListener<KGHintView> firstListener, OnKGClickListener<KGHintView> secondListener) {
        SpannableString spannableString = new SpannableString(content);
        for (int i = 0; i < privacyBeanList.size(); i++) {
            final PrivacyBean privacyBean = privacyBeanList.get(i);
            SpanUtil.appendSpan(spannableString, privacyBean.getValue(), new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                    KGTools.showKGView(new KGPrivacyWebView(KGTools.getActivity(), privacyBean.getLink()));
                    BiUtil.clickPrivacyUrlBI(privacyBean.getLink());
                }
            });
            SpanUtil.appendSpan(spannableString, privacyBean.getValue(), new ForegroundColorSpan(Color.parseColor("#4081cc")));
        }

        PopWindowUtil.showPrivacyView(title, spannableString, agreeThenConfirm, false,
                firstBtn, secondBtn, privacyList, firstListener, secondListener);
    }
}
