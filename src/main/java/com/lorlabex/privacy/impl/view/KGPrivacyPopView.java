/*
 * Builds a fixed-size privacy consent dialog centred inside a KGViewGroup, with a title, a policy
 * hint, a close icon, an exit button and an agree button, all sized through ScaleUtil. The
 * constructor assembles the whole layout, and ImgLoader loads the images from the
 * sdk-privacy-policy assets. onClick finds the source of a click by comparing it with the three
 * stored views. The close icon and the agree button both only call closeCurrentWindow. The exit
 * button finishes the current activity and ends the process.
 */
package com.lorlabex.privacy.impl.view;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.privacy.KGPrivacy;
import com.lorlabex.privacy.util.ScaleUtil;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.widget.KGViewGroup;

public class KGPrivacyPopView extends KGViewGroup implements View.OnClickListener {

    /**
     * These three are fields so that onClick can match the clicked view by reference; every other
     * view in the dialog is a local.
     */
    private final TextView  exitAppTv;
    private final TextView  agreeTv;
    private final ImageView closeIv;

    public KGPrivacyPopView(Activity context) {
        super(context);
        // Puts this window in the group named after KGPrivacy, the same group that
        // KGPrivacyWebView uses.
        setWindowGroup(KGPrivacy.class.getName());
        RelativeLayout mainLayout = new RelativeLayout(context);
        // The 670 x 440 box is in ScaleUtil units, and every later size and margin is laid out
        // inside this box rather than against the screen.
        RelativeLayout.LayoutParams lpMainLayout = new RelativeLayout.LayoutParams(realSize(670), realSize(440));
        lpMainLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mainLayout, lpMainLayout);
        // The background is decoded at the box's scaled pixel size, so the image matches the
        // layout params exactly.
        ImgLoader.load("android_asset://sdk-privacy-policy/sdk__privacy_bg.png")
                 .asDrawable()
                 .size(lpMainLayout.width, lpMainLayout.height)
                 .into(mainLayout);
        /*标题view初始化*/
        int titleHeight = realSize(50);
        TextView titleTv = new TextView(context);
        titleTv.setSingleLine();
        titleTv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        titleTv.setTextColor(Color.rgb(0xe6, 0xd8, 0xbc));
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(28));
        // The title leaves one title-height free on each side. Where realSize returns its input,
        // the width is 670 - 50 - 50 = 570, and leftMargin insets the title by the same 50.
        RelativeLayout.LayoutParams lpTitleTv = new RelativeLayout.LayoutParams(lpMainLayout.width - titleHeight - titleHeight, titleHeight);
        lpTitleTv.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpTitleTv.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lpTitleTv.topMargin = realSize(15);
        lpTitleTv.leftMargin = titleHeight;
        mainLayout.addView(titleTv, lpTitleTv);
        titleTv.setText(UIUtil.getString(context, "kg_privacy_police_title"));
        /*关闭按钮初始化*/
        closeIv = new ImageView(context);
        closeIv.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams lpCloseIv = new RelativeLayout.LayoutParams(realSize(40), realSize(40));
        lpCloseIv.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lpCloseIv.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpCloseIv.topMargin = realSize(20);
        lpCloseIv.rightMargin = realSize(20);
        mainLayout.addView(closeIv, lpCloseIv);
        closeIv.setOnClickListener(this);
        ImgLoader.load("android_asset://sdk-privacy-policy/sdk__pop_close.png").into(closeIv);
        /*隐私政策说明初始化*/
        TextView messageTv = new TextView(context);
        messageTv.setGravity(Gravity.CENTER);
        messageTv.setTextColor(Color.rgb(0xad, 0xa4, 0x93));
        messageTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(24));
        // The hint area starts 90 units down, below the title row, and is centred horizontally.
        // Gravity.CENTER keeps short text in the middle of its 560 x 240 box.
        RelativeLayout.LayoutParams messageLp = new RelativeLayout.LayoutParams(realSize(560), realSize(240));
        messageLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        messageLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        messageLp.topMargin = realSize(90);
        mainLayout.addView(messageTv, messageLp);
        messageTv.setText(UIUtil.getString(context, "kg_privacy_police_need_agree_policy_hint"));
        /*退出游戏按钮初始化*/
        ImageView ivToGameBg = new ImageView(context);
        ivToGameBg.setId(VTools.getId());
        ivToGameBg.setScaleType(ImageView.ScaleType.FIT_XY);
        // These params are shared by the red button image and by exitAppTv below, so the exit text
        // lies exactly over its background.
        RelativeLayout.LayoutParams lpToGame = new RelativeLayout.LayoutParams(realSize(240), realSize(60));
        lpToGame.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpToGame.bottomMargin = realSize(20);
        lpToGame.leftMargin = realSize(50);
        mainLayout.addView(ivToGameBg, lpToGame);
        ImgLoader.load("android_asset://sdk-privacy-policy/sdk__red_btn.png")
                 .asDrawable()
                 .transformDrawable(new TransformTo9Patch(ScaleUtil.INSTANCE().currentScale()) {
                     @Override
                     public int[] getDivX(final int right) {
                         int x = right / 2;
                         return new int[]{x - 1, x};
                     }

                     @Override
                     public int[] getDivY(final int bottom) {
                         int y = bottom / 2;
                         return new int[]{y - 1, y};
                     }
                 })
                 .into(ivToGameBg);

        exitAppTv = new TextView(context);
        // exitAppTv needs an id because lpAgreeTv places the agree button RIGHT_OF it.
        exitAppTv.setId(VTools.getId());
        exitAppTv.setSingleLine();
        exitAppTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(28));
        exitAppTv.setTextColor(Color.rgb(0xeb, 0xe5, 0xd9));
        exitAppTv.setGravity(Gravity.CENTER);
        mainLayout.addView(exitAppTv, lpToGame);
        exitAppTv.setOnClickListener(this);
        exitAppTv.setText(UIUtil.getString(context, "kg_privacy_policy_exit_game"));

        /*同意按钮初始化*/
        agreeTv = new TextView(context);
        agreeTv.setId(VTools.getId());
        agreeTv.setSingleLine();
        agreeTv.setGravity(Gravity.CENTER);
        agreeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(28));
        agreeTv.setTextColor(Color.rgb(0xeb, 0xe5, 0xd9));
        // The agree button has its own 310 x 60 params, which place it 20 units to the right of
        // the exit button on the same bottom row. Its green background loads straight into the
        // TextView.
        RelativeLayout.LayoutParams lpAgreeTv = new RelativeLayout.LayoutParams(realSize(310), realSize(60));
        lpAgreeTv.addRule(RelativeLayout.RIGHT_OF, exitAppTv.getId());
        lpAgreeTv.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpAgreeTv.leftMargin = realSize(20);
        lpAgreeTv.bottomMargin = realSize(20);
        mainLayout.addView(agreeTv, lpAgreeTv);
        agreeTv.setOnClickListener(this);
        agreeTv.setText(UIUtil.getString(context, "kg_privacy_police_agree_all_policy"));
        ImgLoader.load("android_asset://sdk-privacy-policy/sdk__green_btn.png")
                 .asDrawable()
                 .transformDrawable(new TransformTo9Patch(ScaleUtil.INSTANCE().currentScale()) {
                     @Override
                     public int[] getDivX(final int right) {
                         int x = right / 2;
                         return new int[]{x - 1, x};
                     }

                     @Override
                     public int[] getDivY(final int bottom) {
                         int y = bottom / 2;
                         return new int[]{y - 1, y};
                     }
                 })
                 .into(agreeTv);
        ImageView ivLine = new ImageView(context);
        ivLine.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams lpLine = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, realSize(10));
        // The divider spans the full width and sits 10 units above the agree button, so it follows
        // the button row if the button's size or margins change.
        lpLine.addRule(RelativeLayout.ABOVE, agreeTv.getId());
        lpLine.bottomMargin = realSize(10);
        mainLayout.addView(ivLine, lpLine);
        ImgLoader.load("android_asset://sdk-privacy-policy/sdk__line.png").into(ivLine);
    }

    /**
     * Both helpers delegate to the ScaleUtil singleton, so every size in this view follows one
     * shared scale.
     */
    private int realSize(float size) {
        return ScaleUtil.INSTANCE().realSize(size);
    }

    private float realSizeF(float size) {
        return ScaleUtil.INSTANCE().realSizeF(size);
    }

    @Override
    public void onClick(View view) {
        // A click from any view other than these three does nothing.
        if (view == exitAppTv) {
            // 退出游戏
            exitApp();
        } else if (view == closeIv) {
            closeCurrentWindow();
        } else if (view == agreeTv) {
            // Agreeing closes the window exactly as the close icon does; this view stores no
            // record of the choice.
            closeCurrentWindow();
        }
    }

    /**
     * Finishes the activity held by KGTools, then kills the current process by its own pid.
     * System.exit(0) ends the VM if execution continues past the kill call.
     */
    private void exitApp() {
        //关闭当前界面，并结束进程
        KGTools.getActivity().finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

}
