/*
 * Shows a full-screen overlay whose bottom-aligned white panel holds a grid of share target
 * activities, and launches the one the user picks with a share intent. showShareView adds a given
 * instance to the activity's content view with a slide-up animation, but only when KGWindowManager
 * returns no native window for this class. setShareData fills the list the grid adapter reads and
 * stores the text and file sent later, so it belongs before the view is shown; setPhotoPreferred
 * switches several targets from text-only to image plus text. A grid click builds the intent
 * through ShareUtil, starts it, closes the overlay and reports a media tag to the closed listener.
 */
package com.lorlabex.cms.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.cms.R;
import com.lorlabex.cms.utils.ShareUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.INativeWindow;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.OnKGViewClosedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KGShareView extends KGViewGroup implements AdapterView.OnItemClickListener {

    /**
     * Posting to the content view defers the work until that view has been laid out, so getHeight
     * gives the real offset the slide-in starts from; the view is added match-parent on both axes,
     * covering the whole content.
     */
    public static void showShareView(final Activity activity, final KGShareView shareView) {
        INativeWindow nativeWin = KGWindowManager.getNativeWindow(KGShareView.class);

        if (nativeWin == null) {
            final ViewGroup content = KGTools.getActivityContentView(activity);

            content.post(new Runnable() {
                @Override
                public void run() {
                    Animation anim = new TranslateAnimation(0, 0, content.getHeight(), 0);
                    anim.setDuration(200);
                    anim.setRepeatCount(0);
                    anim.setFillAfter(false);
                    shareView.startAnimation(anim);
                    content.addView(shareView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    KGLog.d("[sdk-log-cms]", "[KGShareView | showShareView] ==> create share window succeed");
                }
            });

        } else {
            KGLog.w("[sdk-log-cms]", "[KGShareView | showShareView] ==> already created share window, do not create again");

        }
    }

    private OnKGViewClosedListener mClosedViewListener;
    /**
     * Target activities in grid order; the adapter and onItemClick both index into it by position,
     * so setShareData refills it in place rather than replacing the list.
     */
    private List<ActivityInfo>     mData        = new ArrayList<>();
    private String                 shareTitle;
    private String                 shareContent;
    private File                   shareFile;
    /**
     * Set only by setPhotoPreferred; no method clears it, so once set it stays true for this
     * instance.
     */
    private boolean                isPhotoPreferred;

    /**
     * Caches a grid cell's icon and label views in the cell's tag so recycled cells skip
     * rebuilding them.
     */
    class Holder {
        ImageView iv_app_icon;
        TextView  tv_app_label;

        Holder(ImageView appIcon, TextView appLabel) {
            this.iv_app_icon = appIcon;
            this.tv_app_label = appLabel;
        }
    }

    public KGShareView(final Activity activity) {
        super(activity);
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Transparent root, so only the white panel is painted over the content below.
        setBackgroundColor(0);
        // Columns are 110dp wide and may use 90% of the screen width less 30dp of side padding;
        // columnCount starts at five and drops until they fit. Example at one pixel per dp on a
        // 600px screen: 540 - 30 = 510, five columns need 550, so four are used and the panel is 4
        // * 110 + 30 + 2 = 472px wide.
        int scwidth = (int) (UIUtil.scWidth() * 0.9);
        int dp_110 = UIUtil.dp2px(activity, 110);
        int dp_30 = UIUtil.dp2px(activity, 30);
        int column = columnCount(dp_110, scwidth - dp_30, 5);
        int gvWidth = dp_110 * column + dp_30 + UIUtil.dp2px(activity, 2);

        LinearLayout ll_share_panel = new LinearLayout(activity);
        ll_share_panel.setBackgroundColor(Color.WHITE);
        ll_share_panel.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout.LayoutParams params_share_panel = new RelativeLayout.LayoutParams(gvWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        params_share_panel.topMargin = UIUtil.dp2px(activity, 50);
        addView(ll_share_panel, params_share_panel);

        GridView gv_app = new GridView(activity);
        gv_app.setCacheColorHint(0);
        gv_app.setClipToPadding(false);
        gv_app.setColumnWidth(UIUtil.dp2px(activity, 120));
        gv_app.setHorizontalFadingEdgeEnabled(false);
        gv_app.setVerticalFadingEdgeEnabled(false);
        gv_app.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gv_app.setOverScrollMode(View.OVER_SCROLL_NEVER);
        int dp_15 = UIUtil.dp2px(activity, 15);
        int dp_20 = UIUtil.dp2px(activity, 20);
        gv_app.setPadding(dp_15, dp_20, dp_15, dp_20);
        // Uniform spacing with the fixed 110dp column width spreads any leftover panel width
        // evenly between columns; the later setColumnWidth call replaces the earlier 120dp value.
        gv_app.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        gv_app.setNumColumns(column);
        gv_app.setColumnWidth(dp_110);

        LinearLayout.LayoutParams params_gv = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ll_share_panel.addView(gv_app, params_gv);

        gv_app.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return mData.size();
            }

            @Override
            public Object getItem(int position) {
                return mData.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            // Builds a 110dp square cell with a 50dp icon over a two-line label on first use; a
            // recycled convertView reuses the Holder from its tag. Icon and label are rebound from
            // the ActivityInfo at this position on every call.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView  tv_app_label;
                ImageView iv_app_icon;
                Holder    holder;

                if (convertView == null) {
                    LinearLayout item = new LinearLayout(activity);
                    item.setOrientation(LinearLayout.VERTICAL);
                    item.setGravity(Gravity.CENTER_HORIZONTAL);
                    int dp_value = UIUtil.dp2px(activity, 110);
                    item.setLayoutParams(new AbsListView.LayoutParams(dp_value, dp_value));

                    dp_value = UIUtil.dp2px(activity, 50);
                    int dp_10 = UIUtil.dp2px(activity, 10);
                    iv_app_icon = new ImageView(activity);
                    iv_app_icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    LinearLayout.LayoutParams params_iv = new LinearLayout.LayoutParams(dp_value, dp_value);
                    params_iv.bottomMargin = params_iv.topMargin = dp_10;
                    item.addView(iv_app_icon, params_iv);

                    tv_app_label = new TextView(activity);
                    tv_app_label.setLines(2);
                    tv_app_label.setTextColor(0xFF666666);
                    tv_app_label.setTextSize(10);
                    tv_app_label.setGravity(Gravity.CENTER_HORIZONTAL);
                    item.addView(tv_app_label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    holder = new Holder(iv_app_icon, tv_app_label);
                    convertView = item;
                    convertView.setTag(holder);
                } else {
                    holder = (Holder) convertView.getTag();
                    tv_app_label = holder.tv_app_label;
                    iv_app_icon = holder.iv_app_icon;
                }

                PackageManager pm = activity.getPackageManager();
                ActivityInfo   ai = mData.get(position);
                iv_app_icon.setImageDrawable(ai.loadIcon(pm));

                // Two activity class names get their labels from string resources instead of the
                // label the package manager loads.
                if ("com.tencent.mm.ui.tools.ShareImgUI".equals(ai.name)) {
                    tv_app_label.setText(R.string.kg_cms__wechat);
                } else if ("com.tencent.mm.ui.tools.ShareToTimeLineUI".equals(ai.name)) {
                    tv_app_label.setText(R.string.kg_cms__wechat_moments);
                } else {
                    tv_app_label.setText(ai.loadLabel(pm));
                }

                return convertView;
            }
        });


        gv_app.setOnItemClickListener(this);

        // A click that reaches this full-screen root view closes the overlay.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });
    }

    /**
     * Recursive search for the largest count, starting at column, whose total width fits: returns
     * column as soon as itemWidth * column is at most screenWidth, otherwise retries with one
     * fewer.
     */
    private int columnCount(int itemWidth, int screenWidth, int column) {
        int needWidth = itemWidth * column;
        if (needWidth <= screenWidth) {
            return column;
        }

        return columnCount(itemWidth, screenWidth, --column);
    }

    public void setOnKGViewClosedListener(OnKGViewClosedListener l) {
        mClosedViewListener = l;
    }

    @Override
    public void closeCurrentWindow() {
        // Runs through post on the UI thread: starts a slide-down by the screen height and removes
        // the view from its parent. After removal getParent is no longer a ViewGroup, so later
        // calls do nothing.
        post(new Runnable() {
            @Override
            public void run() {
                ViewParent parent = getParent();

                if (parent instanceof ViewGroup) {
                    Animation anim = new TranslateAnimation(0, 0, 0, UIUtil.scHeight());
                    anim.setDuration(200);
                    anim.setRepeatCount(0);
                    anim.setFillAfter(false);
                    KGShareView.this.startAnimation(anim);
                    ((ViewGroup) parent).removeView(KGShareView.this);
                }
            }
        });
    }

    /**
     * The grid adapter reads mData directly, so the targets set here are what it shows; title,
     * content and file are kept for onItemClick.
     */
    public void setShareData(final String title, final String content, final File shareFile, List<ActivityInfo> target) {
        this.shareTitle = title;
        this.shareContent = content;
        this.shareFile = shareFile;
        mData.clear();
        mData.addAll(target);
    }

    public void setPhotoPreferred() {
        this.isPhotoPreferred = true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each recognised package name picks the mime type, text and file passed to ShareUtil and
        // a media tag. A package that matches none leaves intent and media null: nothing is
        // started, but the overlay still closes and the listener gets null.
        ActivityInfo ainfo      = mData.get(position);
        String       packageName = ainfo.packageName;
        Intent       intent      = null;
        String       media       = null;
        Context      context     = getContext();

        if ("com.tencent.mm".equals(packageName)) {

            // Within this package only two activity names are handled; any other activity there
            // also yields no intent.
            if ("com.tencent.mm.ui.tools.ShareImgUI".equals(ainfo.name)) {
                String extra_text;

                // Title and content are joined with a space only when the title is non-empty and
                // differs from content. Example: title "A", content "B" gives "A B"; title "B",
                // content "B" gives "B".
                if (!TextUtils.isEmpty(shareTitle) && !shareTitle.equals(shareContent)) {
                    extra_text = shareTitle + " " + shareContent;
                } else {
                    extra_text = shareContent;
                }

                if (isPhotoPreferred) {
                    intent = ShareUtil.createShareIntent(context, ainfo, "image/*, text/plain", shareTitle, extra_text, shareFile);
                } else {
                    intent = ShareUtil.createShareIntent(context, ainfo, "image/*, text/plain", shareTitle, extra_text, shareFile);
                }

                media = "wechat";

            }  else if ("com.tencent.mm.ui.tools.ShareToTimeLineUI".equals(ainfo.name)) {
                String extra_text;

                if (!TextUtils.isEmpty(shareTitle) && !shareTitle.equals(shareContent)) {
                    extra_text = shareTitle + " " + shareContent;
                } else {
                    extra_text = shareContent;
                }

                // This activity always gets the image mime type and the file, whatever
                // isPhotoPreferred holds.
                intent = ShareUtil.createShareIntent(context, ainfo, "image/*", shareTitle, extra_text, shareFile);
                media = "wechat";
            }

        } else if ("com.sina.weibo".equals(packageName)) {
            String extra_text;

            if (!TextUtils.isEmpty(shareTitle) && !shareTitle.equals(shareContent)) {
                extra_text = shareTitle + " " + shareContent;
            } else {
                extra_text = shareContent;
            }

            intent = ShareUtil.createShareIntent(context, ainfo, "image/*, text/plain", shareTitle, extra_text, shareFile);
            media = "weibo";
        } else if ("com.twitter.android".equals(packageName)) {
            String extra_text;

            if (!TextUtils.isEmpty(shareTitle) && !shareTitle.equals(shareContent)) {
                extra_text = shareTitle + " " + shareContent;
            } else {
                extra_text = shareContent;
            }

            intent = ShareUtil.createShareIntent(context, ainfo, "image/*, text/plain", shareTitle, extra_text, shareFile);
            media = "twitter";
        } else if ("com.facebook.katana".equals(packageName)) {

            // Without photo preference the file is dropped and only text/plain is sent; content is
            // passed without being joined to the title.
            if (isPhotoPreferred) {
                intent = ShareUtil.createShareIntent(context, ainfo, "image/*, text/plain", shareTitle, shareContent, shareFile);
            } else {
                intent = ShareUtil.createShareIntent(context, ainfo, "text/plain", shareTitle, shareContent, null);
            }

            media = "facebook";
        } else if ("com.vkontakte.android".equals(packageName)) {

            if (isPhotoPreferred) {
                intent = ShareUtil.createShareIntent(context, ainfo, "image/*, text/plain", shareTitle, shareContent, shareFile);
            } else {
                intent = ShareUtil.createShareIntent(context, ainfo, "text/plain", shareTitle, shareContent, null);
            }

            media = "vk";
        } else if ("com.kakao.story".equals(packageName)) {

            if (isPhotoPreferred) {
                intent = ShareUtil.createShareIntent(context, ainfo, "image/*, text/plain", shareTitle, shareContent, shareFile);
            } else {
                intent = ShareUtil.createShareIntent(context, ainfo, "text/plain", shareTitle, shareContent, null);
            }

            media = "kakaostory";
        } else if ("jp.naver.line.android".equals(packageName)) {
            String extra_text;

            if (!TextUtils.isEmpty(shareTitle) && !shareTitle.equals(shareContent)) {
                extra_text = shareTitle + " " + shareContent;
            } else {
                extra_text = shareContent;
            }

            // Same title and content join as above, but the file is attached only when a photo is
            // preferred.
            if (isPhotoPreferred) {
                intent = ShareUtil.createShareIntent(context, ainfo, "image/*, text/plain", shareTitle, extra_text, shareFile);
            } else {
                intent = ShareUtil.createShareIntent(context, ainfo, "text/plain", shareTitle, extra_text, null);
            }

            media = "line";
        } else if ("com.facebook.lite".equals(packageName)) {

            if (isPhotoPreferred) {
                intent = ShareUtil.createShareIntent(context, ainfo, "image/*, text/plain", shareTitle, shareContent, shareFile);
            } else {
                intent = ShareUtil.createShareIntent(context, ainfo, "text/plain", shareTitle, shareContent, null);
            }

            media = "facebook_lite";
        }

        if (intent != null) {
            context.startActivity(intent);
        }

        // Closing follows the activity start and comes before the listener runs, on every click.
        closeCurrentWindow();

        if (mClosedViewListener != null) {
            mClosedViewListener.onClosed(media);
        }
    }
}
