/*
 * Builds, entirely in code, a confirmation screen for binding: the game role (app icon and role
 * nickname) sits on the start side and the account (default avatar and display name) on the end
 * side, joined by a line with an icon. Above them are a toolbar and a tip whose wording depends on
 * the game area. The constructor runs initView once, which creates every child and wires the
 * toolbar close control and the bottom confirm button to OnViewListener. The listener field is
 * read only when a tap happens, so setOnViewListener may be called after construction, and taps
 * before that do nothing. Every dimension passes through the shared funSizeAdapter.
 */
package com.obterex.sdk.account.view.login;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavia.sdk.base.utils.AppUtils;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.obterex.sdk.account.FPAccountAreaEnum;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.FPRole;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.view.widget.OnToolbarListener;
import com.obterex.sdk.account.view.widget.ToolbarView;
import com.obterex.sdk.img_loader.ImgLoader;

public class BindRoleView extends RelativeLayout {
    /**
     * Callback contract for the host: onConfirm comes from the bottom button, and the inherited
     * onToolbarClosed comes from the toolbar close control.
     */
    public interface OnViewListener extends OnToolbarListener {
        void onConfirm();
    }

    /**
     * Set in the constructor before initView runs, because every size and margin in the layout is
     * passed through its realSize.
     */
    FunSizeAdapter funSizeAdapter;
    private OnViewListener onViewListener;

    /**
     * fpUser must be non-null and carry a non-null fpRole, since initView reads fpRole.nickName
     * and displayName directly; a missing role throws NullPointerException during construction.
     */
    public BindRoleView(Context context, FPUser fpUser) {
        super(context);
        funSizeAdapter = FunSizeAdapter.obtain(1332, 750);
        initView(fpUser);
    }

    private void initView(FPUser fpUser) {
        // Width wraps content and height fills the parent; the full-size background view added
        // next supplies the grey fill.
        setLayoutParams(new ViewGroup.LayoutParams(-2, -1));

        View vBg = new View(getContext());
        vBg.setId(FunResUtil.generateViewId());
        vBg.setBackgroundColor(Color.parseColor("#FFF2F2F2"));
        ViewGroup.LayoutParams lpBg = new ViewGroup.LayoutParams(-1, -1);
        addView(vBg, lpBg);

        // Only the close action is wired here, and its null check runs at tap time, so a listener
        // attached later still receives it.
        ToolbarView toolBar = new ToolbarView(getContext(), FunResUtil.getString("fp_account_ui__confirm_bind"), funSizeAdapter, false);
        toolBar.setId(FunResUtil.generateViewId());
        toolBar.setOnClosedListener(view -> {
            if (onViewListener != null) {
                onViewListener.onToolbarClosed();
            }
        });
        addView(toolBar);

        TextView txtTips = new TextView(getContext());
        txtTips.setId(FunResUtil.generateViewId());
        txtTips.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        txtTips.setTextColor(Color.parseColor("#FF999999"));
        txtTips.setGravity(Gravity.CENTER);
        // Games whose area is CN get their own tip string; every other area, including a null
        // gameArea, gets the generic tip.
        if (FPAccountSDK.getInstance().getFpInfo().gameArea == FPAccountAreaEnum.CN) {
            txtTips.setText(FunResUtil.getString("fp_account_ui__bind_tips_cn"));
        } else {
            txtTips.setText(FunResUtil.getString("fp_account_ui__bind_tips"));
        }
        LayoutParams lpTxtTips = new LayoutParams(-2, -2);
        lpTxtTips.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpTxtTips.setMarginStart(funSizeAdapter.realSize(40));
        lpTxtTips.setMarginEnd(funSizeAdapter.realSize(40));
        // Anchoring below the toolbar's id is why the toolbar was given an id, and both avatars in
        // turn anchor below this tip.
        lpTxtTips.addRule(RelativeLayout.BELOW, toolBar.getId());
        addView(txtTips, lpTxtTips);

        FPRole roleInfo = fpUser.fpRole;
        ImageView imageRoleAvatar = new ImageView(getContext());
        imageRoleAvatar.setId(FunResUtil.generateViewId());
        // Use the app icon as the role avatar, falling back to the default avatar
        Drawable drawable = AppUtils.getIcon(getContext());
        // The app icon is set as the background, so it is drawn stretched to the 100 by 100 box;
        // only when no icon is found is the bundled default avatar loaded through ImgLoader.
        if (drawable != null) {
            imageRoleAvatar.setBackground(drawable);
        } else {
            ImgLoader.load("android_asset://fp_res/fp__default_avatar.png")
                    .into(imageRoleAvatar);
        }
        // The role avatar sits on the start side, 120 units in from the start edge and 120 below
        // the tip.
        LayoutParams lpRoleAvatar = new LayoutParams(funSizeAdapter.realSize(100), funSizeAdapter.realSize(100));
        lpRoleAvatar.addRule(RelativeLayout.BELOW, txtTips.getId());
        lpRoleAvatar.setMarginStart(funSizeAdapter.realSize(120));
        lpRoleAvatar.topMargin = funSizeAdapter.realSize(120);
        addView(imageRoleAvatar, lpRoleAvatar);

        TextView tvRoleName = new TextView(getContext());
        tvRoleName.setText(roleInfo.nickName);
        tvRoleName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        tvRoleName.setGravity(Gravity.CENTER);
        tvRoleName.setTextColor(Color.parseColor("#FF001111"));
        // The name column is 120 wide with a 110 start margin, so it spans 110 to 230 while the
        // avatar spans 120 to 220, which centres the nickname under the avatar.
        LayoutParams lpRoleName = new LayoutParams(funSizeAdapter.realSize(120), -2);
        lpRoleName.addRule(RelativeLayout.BELOW, imageRoleAvatar.getId());
        lpRoleName.setMargins(0, funSizeAdapter.realSize(10), 0, 0);
        lpRoleName.setMarginStart(funSizeAdapter.realSize(110));
        addView(tvRoleName, lpRoleName);

        ImageView imageFpAvatar = new ImageView(getContext());
        imageFpAvatar.setId(FunResUtil.generateViewId());
        ImgLoader.load("android_asset://fp_res/fp__default_avatar.png")
                .into(imageFpAvatar);
        // Mirrors the role avatar on the end side with the same top margin, so both avatars share
        // one top edge.
        LayoutParams lpFpAvatar = new LayoutParams(funSizeAdapter.realSize(100), funSizeAdapter.realSize(100));
        lpFpAvatar.addRule(RelativeLayout.BELOW, txtTips.getId());
        lpFpAvatar.addRule(RelativeLayout.ALIGN_PARENT_END);
        lpFpAvatar.topMargin = funSizeAdapter.realSize(120);
        lpFpAvatar.setMarginEnd(funSizeAdapter.realSize(120));
        addView(imageFpAvatar, lpFpAvatar);

        TextView tvFpName = new TextView(getContext());
        // A null or empty displayName is overwritten with userDisplayName on the passed FPUser
        // itself, so the caller's object keeps the substitution.
        if (fpUser.displayName == null || fpUser.displayName.isEmpty()) {
            fpUser.displayName = fpUser.userDisplayName;
        }
        tvFpName.setText(fpUser.displayName);
        tvFpName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        tvFpName.setGravity(Gravity.CENTER);
        tvFpName.setTextColor(Color.parseColor("#FF001111"));
        // A 220-wide column with a 60 end margin spans end offsets 60 to 280, whose middle (170)
        // matches the middle of the avatar at 120 to 220.
        LayoutParams lpFpName = new LayoutParams(funSizeAdapter.realSize(220), -2);
        lpFpName.addRule(RelativeLayout.BELOW, imageFpAvatar.getId());
        lpFpName.addRule(RelativeLayout.ALIGN_PARENT_END);
        lpFpName.setMarginEnd(funSizeAdapter.realSize(60));
        lpFpName.setMargins(0, funSizeAdapter.realSize(10), 0, 0);
        addView(tvFpName, lpFpName);

        // Connector line with icon between the role avatar and the account avatar
        RelativeLayout llLayout = new RelativeLayout(getContext());
        // The container runs from the end of the role avatar to the start of the account avatar,
        // inset 40 on each side, and starts 45 below the avatars' tops. As a result the line and
        // icon centred inside it sit between the two avatars.
        LayoutParams lpLl = new LayoutParams(-1, -2);
        lpLl.addRule(RelativeLayout.ALIGN_TOP, imageRoleAvatar.getId());
        lpLl.addRule(RelativeLayout.END_OF, imageRoleAvatar.getId());
        lpLl.addRule(RelativeLayout.START_OF, imageFpAvatar.getId());
        lpLl.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpLl.setMarginStart(funSizeAdapter.realSize(40));
        lpLl.topMargin = funSizeAdapter.realSize(45);
        lpLl.setMarginEnd(funSizeAdapter.realSize(40));
        addView(llLayout, lpLl);

        View line = new View(getContext());
        line.setBackgroundColor(Color.parseColor("#FFCCCCCC"));
        // Full container width and one realSize unit high; CENTER_IN_PARENT puts it through the
        // middle of the icon.
        LayoutParams lpLine = new LayoutParams(-1, funSizeAdapter.realSize(1));
        lpLine.addRule(RelativeLayout.CENTER_IN_PARENT);
        llLayout.addView(line, lpLine);

        ImageView imgIcon = new ImageView(getContext());
        LayoutParams lpIcon = new LayoutParams(funSizeAdapter.realSize(40), funSizeAdapter.realSize(40));
        ImgLoader.load("android_asset://fp_res/fp__bind_role_icon.png")
                .into(imgIcon);
        lpIcon.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Added after the line so the icon draws on top of it.
        llLayout.addView(imgIcon, lpIcon);

        View viewBtnNext = createNextButton(getContext());
        viewBtnNext.setId(FunResUtil.generateViewId());
        // The button is 99 units high and pinned to the bottom of the root, with 60-unit side
        // insets and 65 units above the bottom edge.
        LayoutParams lpBtnNext = new LayoutParams(-1, funSizeAdapter.realSize(99));
        lpBtnNext.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpBtnNext.setMarginStart(funSizeAdapter.realSize(60));
        lpBtnNext.topMargin = funSizeAdapter.realSize(66);
        lpBtnNext.setMarginEnd(funSizeAdapter.realSize(60));
        lpBtnNext.bottomMargin = funSizeAdapter.realSize(65);
        addView(viewBtnNext, lpBtnNext);
    }

    /**
     * Builds a white-text label whose background is an asset image loaded through
     * ImgLoader.asDrawable, shows the confirm-bind string, and routes clicks to onConfirm.
     */
    private View createNextButton(Context context) {
        TextView tvButton = new TextView(context);
        tvButton.setId(FunResUtil.generateViewId());
        tvButton.setGravity(Gravity.CENTER);
        tvButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        tvButton.setTextColor(Color.WHITE);

        String imageUrl = "android_asset://fp_res/fp__button.png";
        ImgLoader.load(imageUrl).asDrawable().into(tvButton);
        tvButton.setText(FunResUtil.getString("fp_account_ui__confirm_bind"));

        addClickScale(tvButton, 0.95f, 150);
        tvButton.setOnClickListener(view -> {
            if (onViewListener != null) {
                onViewListener.onConfirm();
            }
        });
        return tvButton;
    }

    /**
     * Shrinks the view to toScale over millisecond on press (here 0.95 over 150 ms) and restores
     * scale 1 on release or cancel. Returning false leaves the touch unconsumed, so the view's own
     * click handling still runs and its OnClickListener still fires. A null view is ignored.
     */
    private void addClickScale(final View view, final float toScale, final long millisecond) {
        if (view == null) return;

        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.animate().scaleX(toScale).scaleY(toScale).setDuration(millisecond).start();
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate().scaleX(1).scaleY(1).setDuration(millisecond).start();
                    break;
            }
            return false;
        });
    }

    /**
     * Replaces any earlier listener; passing null silences both callbacks.
     */
    public void setOnViewListener(OnViewListener listener) {
        this.onViewListener = listener;
    }
}
