/*
 * Shows a policy page in a full-size web view, placed in the KGPrivacy window group, with a close
 * image in the top-right corner. The constructor adds a timestamp parameter to the URL, loads it,
 * and sends each link navigation through overrideUrlLoading. That method intercepts the path
 * /deleteAccountCallback, and a code of 0 there sets deleteStatus to 0. While the soft keyboard is
 * open, a keyboard listener lifts the web view's bottom edge by the keyboard height. On detach the
 * listener is removed, the web view is torn down, and the optional WebCloseListener receives
 * deleteStatus, which is still -1 unless such a callback arrived.
 */
package com.lorlabex.privacy.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlabex.privacy.KGPrivacy;
import com.lorlabex.privacy.util.ScaleUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KeyBoardListener;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;

public class KGCommonPrivacyView extends KGViewGroup implements KeyBoardListener.OnKeyBoardChangeListener {

    private KGWebView mWebView;
    private final WebCloseListener webCloseResult;
    /**
     * Starts at -1 and becomes 0 only through deleteAccountCallback. It is reported once, from
     * onDetached.
     */
    private int deleteStatus = -1;
    /**
     * Registered in the constructor and unregistered in onDetached. Between those two calls it
     * drives keyBoardShow and keyBoardHide.
     */
    private final KeyBoardListener keyBoardListener;

    /**
     * Gets 0 after a successful delete callback and -1 otherwise.
     */
    public interface WebCloseListener {
        void onResult(int state);
    }

    public KGCommonPrivacyView(Activity activity, String policyUrl, WebCloseListener result) {
        super(activity);
        this.setWindowGroup(KGPrivacy.class.getName());
        this.webCloseResult = result;
        keyBoardListener = new KeyBoardListener(activity);
        keyBoardListener.registerKeyBoardChangeListener(this);

        String url;
        // Any orientation other than portrait counts as horizontal, and this decides which edges
        // get the notch inset.
        boolean isHorizontalScreen = activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;

        mWebView = new KGWebView(activity);
        RelativeLayout.LayoutParams webWlp = new RelativeLayout.LayoutParams(-1, -1);
        // In landscape the notch can sit on either side, so the web view is inset by the widest
        // notch on both left and right.
        if (isHorizontalScreen) {
            webWlp.leftMargin = ScaleUtil.getMaxNotchWidth();
            webWlp.rightMargin = ScaleUtil.getMaxNotchWidth();
        }
        this.addView(mWebView, webWlp);

        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
                UIUtil.dp2px(getContext(), 56),
                UIUtil.dp2px(getContext(), 42)
        );
        lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Keeps the close button clear of the notch: it moves in from the right edge in landscape
        // and down from the top edge in portrait.
        if (isHorizontalScreen) {
            lparams.rightMargin = ScaleUtil.getMaxNotchWidth();
        } else {
            lparams.topMargin = ScaleUtil.getMaxNotchWidth();
        }
        this.addView(imageView, lparams);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });
        ImgLoader.load("android_asset://sdk-privacy-policy/sdk__close.png").asDrawable().into(imageView);

        // Joins the ts parameter with & when the URL already has a query and with ? otherwise. For
        // example, .../p?a=1 becomes .../p?a=1&ts=<millis>, and .../p becomes .../p?ts=<millis>.
        if (!TextUtils.isEmpty(policyUrl) && policyUrl.contains("?")) {
            url = policyUrl + "&ts=" + System.currentTimeMillis();
        } else {
            url = policyUrl + "?ts=" + System.currentTimeMillis();
        }

        KGLog.d("[sdk-log-privacy]", "KGPrivacyWebView url:" + url);
        mWebView.loadUrl(url);

        // Both overloads delegate to overrideUrlLoading; the string-only one passes a null Uri.
        // When the helper returns false, the base WebViewClient result lets the web view load the
        // URL itself.
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (overrideUrlLoading(view, null, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String url = uri.toString();
                if (overrideUrlLoading(view, uri, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

    }

    private int realSize(float input) {
        return ScaleUtil.INSTANCE().realSize(input);
    }

    private float realSizeF(float input) {
        return ScaleUtil.INSTANCE().realSizeF(input);
    }

    public KGCommonPrivacyView(Activity activity, String policyUrl) {
        this(activity, policyUrl, null);
    }

    /**
     * Raises the web view's bottom edge by the keyboard height so inputs near the bottom of the
     * page stay visible. The keyBoardHide counterpart resets the margin to 0.
     */
    @Override
    public void keyBoardShow(int height) {
        if (mWebView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
            params.bottomMargin = height;
            mWebView.setLayoutParams(params);
        }
    }

    @Override
    public void keyBoardHide(int height) {
        if (mWebView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
            params.bottomMargin = 0;
            mWebView.setLayoutParams(params);
        }
    }

    /**
     * Returns true, consuming the navigation, only when the path is exactly
     * /deleteAccountCallback. Any other path returns false. A null path makes the String switch
     * throw, and any exception is logged and also returns false.
     */
    private boolean overrideUrlLoading(WebView webView, Uri uri, String urlString) {
        try {
            KGLog.i("[sdk-log-privacy]", "[KGH5View|overrideUrlLoading]==> url: ", urlString);
            // The string-only client overload supplies no Uri, so one is parsed here.
            if (uri == null)
                uri = Uri.parse(urlString);
            switch (uri.getPath()) {
                case "/deleteAccountCallback":
                    deleteAccountCallback(uri);
                    return true;
                default:
                    break;
            }
        } catch (Throwable e) {
            KGLog.d("[sdk-log-privacy]", "[overrideUrlLoading|onError]==> " + e.toString());
        }
        return false;
    }

    /**
     * Only code 0 changes deleteStatus; any other code leaves the earlier value. A missing or
     * non-numeric code makes parseInt throw, and overrideUrlLoading catches that and lets the page
     * load the link normally.
     */
    private void deleteAccountCallback(Uri uri) {
        // delete account callback
        int code = Integer.parseInt(uri.getQueryParameter("code"));
        if (code == 0) {
            deleteStatus = 0;
        }
    }

    /**
     * Steps back through the page history first, and uses the base back handling only when there
     * is no earlier page.
     */
    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDetached() {
        // Unregistering before destroying stops keyboard callbacks from reaching a torn-down web
        // view. The result is reported last, after cleanup.
        super.onDetached();
        keyBoardListener.unRegisterKeyBoardChangeListener();
        mWebView = KGTools.destroyWebView(this, mWebView);
        if (webCloseResult != null) {
            webCloseResult.onResult(deleteStatus);
        }
    }
}
