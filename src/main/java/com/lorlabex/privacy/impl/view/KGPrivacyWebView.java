/*
 * Shows a privacy document as a full-screen web page, in the same KGPrivacy window group as the
 * consent dialogs, with a close icon over the top-right corner. The constructor loads the given
 * URL with a ts parameter set to the current time. When the view is detached, the web view is
 * handed to KGTools.destroyWebView.
 */
package com.lorlabex.privacy.impl.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlabex.privacy.KGPrivacy;
import com.lorlabex.privacy.util.ScaleUtil;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;

public class KGPrivacyWebView extends KGViewGroup {

    private KGWebView mWebView;

    public KGPrivacyWebView(final Activity context, String webUrl) {
        super(context);
        setWindowGroup(KGPrivacy.class.getName());
        mWebView = new KGWebView(context);

        // -1 is MATCH_PARENT, so the web view fills this group. The close icon is added after it
        // and is therefore drawn on top of the page.
        RelativeLayout.LayoutParams lpWebView = new RelativeLayout.LayoutParams(-1, -1);
        addView(mWebView, lpWebView);
        ImageView closeIv = new ImageView(context);
        closeIv.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams lpCloseIv = new RelativeLayout.LayoutParams(realSize(30), realSize(30));
        lpCloseIv.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lpCloseIv.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpCloseIv.setMargins(0, realSize(30), realSize(30), 0);
        addView(closeIv, lpCloseIv);
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeCurrentWindow();
            }
        });
        ImgLoader.load("android_asset://sdk-privacy-policy/sdk__close_web.png")
                 .asDrawable()
                 .into(closeIv);
        // 追加时间戳，避免加载缓存页面
        if (webUrl.contains("?")) {
            webUrl = (webUrl + "&ts=" + System.currentTimeMillis());
            mWebView.loadUrl(webUrl);
        } else {
            mWebView.loadUrl(webUrl + "?ts=" + System.currentTimeMillis());
        }

    }

    @Override
    protected void onDetached() {
        super.onDetached();
        // The field is replaced with whatever destroyWebView returns, so later code sees that
        // result rather than the old web view.
        mWebView = KGTools.destroyWebView(this, mWebView);
    }

    private int realSize(float size) {
        return ScaleUtil.INSTANCE().realSize(size);
    }

    private float realSizeF(float size) {
        return ScaleUtil.INSTANCE().realSizeF(size);
    }

}
