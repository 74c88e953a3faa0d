/*
 * Builds an account-switching screen from a list of LoginHistory entries: a toolbar at the top, a
 * scrolling column of rounded account cards, and a card for adding a new account. The constructor
 * runs init, which shows only the first two entries; when there are more, it adds a MORE divider,
 * and tapping it appends the rest and moves the add card into the column. Taps on the toolbar, the
 * cards, their close icons and the add card are passed to the OnViewListener field. Deleting a
 * card removes it from the view and from the list given to the constructor, then fills the
 * two-card preview again.
 */
package com.obterex.sdk.account.view.login;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.obterex.sdk.account.bean.LoginHistory;
import com.obterex.sdk.account.utils.FPClickUtils;
import com.obterex.sdk.account.view.widget.OnToolbarListener;
import com.obterex.sdk.account.view.widget.ToolbarView;
import com.obterex.sdk.img_loader.ImgLoader;

import java.util.List;

/**
 * 快速登录：列出历史登录帐号
 * Quick login view listing previously used accounts
 */
public class QuickLoginView extends RelativeLayout {
    /**
     * Every realSize and realSizeF call in this view goes through this one adapter, so all
     * margins, sizes and the add card's text size are scaled the same way.
     */
    FunSizeAdapter funSizeAdapter = FunSizeAdapter.obtain(1332, 750);
    /**
     * This is the same list object the caller passed in, not a copy, so deleteAccount's remove
     * also changes the caller's list.
     */
    private List<LoginHistory> histories;
    /**
     * llCell is the vertical column inside the scroll view that holds the cards. llLine is the
     * MORE divider; it stays null when there are two histories or fewer, which is why
     * deleteAccount checks it for null.
     */
    private LinearLayout llCell, llLine;
    /**
     * This is null while init runs from the constructor. Each listener lambda reads the field when
     * it fires, so a listener set later with setOnViewListener still receives the events.
     */
    private OnViewListener onViewListener;

    public QuickLoginView(Context context, List<LoginHistory> histories) {
        super(context);
        this.histories = histories;
        init(context, histories);
    }

    public void init(Context context, final List<LoginHistory> histories) {
        setBackgroundColor(Color.parseColor("#FFF2F2F2"));
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The false argument and the adapter are handed to ToolbarView as they are; the close
        // callback it fires is onToolbarClosed, which comes from OnToolbarListener.
        ToolbarView toolBar = new ToolbarView(context, FunResUtil.getString("fp_account_ui__switch_account"), funSizeAdapter, false);
        // The toolbar needs a generated id because the scroll view's BELOW rule points to it;
        // without an id, that rule would have nothing to anchor to.
        toolBar.setId(FunResUtil.generateViewId());
        toolBar.setOnClosedListener(view -> {
            if (onViewListener != null) {
                onViewListener.onToolbarClosed();
            }
        });
        addView(toolBar);

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setId(FunResUtil.generateViewId());
        LayoutParams lpScroll = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpScroll.addRule(BELOW, toolBar.getId());
        llCell = new LinearLayout(getContext());
        llCell.setId(FunResUtil.generateViewId());
        llCell.setOrientation(LinearLayout.VERTICAL);
        llCell.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        llCell.setPadding(funSizeAdapter.realSize(40), 0, funSizeAdapter.realSize(40), 0);
        scrollView.addView(llCell);
        addView(scrollView, lpScroll);
        // The add card is created once, before the branch below decides where it goes. The MORE
        // click handler captures this same instance and moves it later.
        final View newAccountView = createNewAccount();
        // Only indices 0 and 1 become cards here. For example, with five histories, cards 0 and 1
        // are shown now, and the MORE click adds cards 2, 3 and 4.
        for (int i = 0; i < histories.size(); i++) {
            if (i < 2) {
                llCell.addView(createCell(histories.get(i)));
            }
        }
        // More than two entries means some are hidden, so the MORE divider and a separate
        // bottom-anchored add card are built. With two or fewer, the add card simply follows the
        // cards inside llCell.
        if (histories.size() > 2) {
            llLine = new LinearLayout(context);
            llLine.setId(FunResUtil.generateViewId());
            llLine.setGravity(Gravity.CENTER_VERTICAL);
            llLine.setPadding(0, funSizeAdapter.realSize(20), 0, 0);
            LayoutParams lpLine = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The divider sits directly below the scroll view in this RelativeLayout, not inside
            // the scrolling column.
            lpLine.addRule(BELOW, scrollView.getId());
            lpLine.setMargins(funSizeAdapter.realSize(60), funSizeAdapter.realSize(15), funSizeAdapter.realSize(60), 0);

            addView(llLine, lpLine);

            View lineLeft = new View(context);
            lineLeft.setBackgroundColor(Color.parseColor("#FFE1E1E1"));
            LinearLayout.LayoutParams lpLineLeft = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(1));
            // Both rule views have weight 1, so they split the width left over after the label and
            // arrow. That keeps the label centred between two lines of equal length.
            lpLineLeft.weight = 1;
            lpLineLeft.setMarginEnd(funSizeAdapter.realSize(34));

            llLine.addView(lineLeft, lpLineLeft);
            TextView lineText = new TextView(context);
            lineText.setText("MORE");
            lineText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            lineText.setTextColor(Color.parseColor("#FF666666"));
            llLine.addView(lineText);

            ImageView imgDown = new ImageView(getContext());
            LinearLayout.LayoutParams lpImgDown = new LinearLayout.LayoutParams(funSizeAdapter.realSize(18),
                    funSizeAdapter.realSize(18));
            lpImgDown.setMarginStart(funSizeAdapter.realSize(18));
            ImgLoader.load("android_asset://fp_res/fp__quick_login_down.png").into(imgDown);
            llLine.addView(imgDown, lpImgDown);

            View lineRight = new View(context);
            lineRight.setBackgroundColor(Color.parseColor("#FFE1E1E1"));
            LinearLayout.LayoutParams lpLineRight = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(1));
            lpLineRight.weight = 1;
            lpLineRight.setMarginStart(funSizeAdapter.realSize(34));
            llLine.addView(lineRight, lpLineRight);

            // The expand handler hides the divider, adds every card from index 2 on, and moves the
            // add card into llCell under the last card.
            llLine.setOnClickListener(view -> {
                try {
                    llLine.setVisibility(GONE);
                    // A view can have only one parent, and adding it to llCell while it is still a
                    // child of this layout throws IllegalStateException. That is why it is removed
                    // first.
                    removeView(newAccountView);
                    // This loop reads histories at tap time, so entries deleted before the tap are
                    // not re-added.
                    for (int j = 2; j < histories.size(); j++) {
                        llCell.addView(createCell(histories.get(j)));
                    }
                    LinearLayout.LayoutParams lpNewAccount = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            funSizeAdapter.realSize(140));
                    lpNewAccount.topMargin = funSizeAdapter.realSize(20);
                    lpNewAccount.bottomMargin = funSizeAdapter.realSize(30);
                    llCell.addView(newAccountView, lpNewAccount);
                } catch (Throwable e) {
                    FunLog.d(e.getMessage());
                }
            });

            LayoutParams lpCellGroup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    funSizeAdapter.realSize(140));
            lpCellGroup.setMargins(funSizeAdapter.realSize(40), funSizeAdapter.realSize(25), funSizeAdapter.realSize(40), funSizeAdapter.realSize(30));
            // While the list is collapsed, the add card is pinned to the bottom of this layout,
            // outside the scrolling column.
            lpCellGroup.addRule(ALIGN_PARENT_BOTTOM);
            newAccountView.setLayoutParams(lpCellGroup);
            addView(newAccountView);
        } else {
            LinearLayout.LayoutParams lpNewAccountSingle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    funSizeAdapter.realSize(140));
            lpNewAccountSingle.topMargin = funSizeAdapter.realSize(20);
            lpNewAccountSingle.bottomMargin = funSizeAdapter.realSize(30);
            llCell.addView(newAccountView, lpNewAccountSingle);
        }
    }

    /**
     * Builds one white rounded card for an entry, with a type icon, the name, the formatted time
     * and a close icon. Tapping the card selects the account, and tapping the close icon deletes
     * it.
     */
    private View createCell(LoginHistory itemData) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(funSizeAdapter.realSize(20));
        drawable.setColor(Color.parseColor("#FFFFFFFF"));

        RelativeLayout cellGroup = new RelativeLayout(getContext());
        LayoutParams lpCellGroup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(140));
        lpCellGroup.setMargins(0, funSizeAdapter.realSize(20), 0, 0);
        cellGroup.setLayoutParams(lpCellGroup);
        // 设置背景
        cellGroup.setBackground(drawable);

        ImageView imageLoginType = new ImageView(getContext());
        imageLoginType.setId(FunResUtil.generateViewId());
        LayoutParams lpImageType = new LayoutParams(funSizeAdapter.realSize(100),
                funSizeAdapter.realSize(100));
        lpImageType.addRule(CENTER_VERTICAL);
        lpImageType.setMarginStart(funSizeAdapter.realSize(38));
        String imagePath = "";
        // Each listed type code selects its own asset icon. A code not listed here leaves
        // imagePath as it was initialised.
        switch (itemData.type) {
            case 114:
                imagePath = "android_asset://fp_res/fp__login_type_pwd.png";
                break;
            case 102:
                imagePath = "android_asset://fp_res/fp__login_type_email.png";
                break;
            case 101:
                imagePath = "android_asset://fp_res/fp__login_type_phone.png";
                break;
            case 10:
                imagePath = "android_asset://fp_res/fp__login_type_facebook.png";
                break;
            case 13:
                imagePath = "android_asset://fp_res/fp__login_type_google.png";
                break;
            case 16:
                imagePath = "android_asset://fp_res/fp__login_type_tw.png";
                break;
        }
        ImgLoader.load(imagePath).into(imageLoginType);
        cellGroup.addView(imageLoginType, lpImageType);

        TextView txtAccount = new TextView(getContext());
        txtAccount.setId(FunResUtil.generateViewId());
        txtAccount.setTextColor(Color.parseColor("#FF001111"));
        txtAccount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        txtAccount.setText(itemData.name);
        LayoutParams lpTxtAccount = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The name is placed after the icon and aligned to its top, and the time line sits under
        // the name at the same start edge. Both rules need generated ids, so the time view does
        // not need one of its own.
        lpTxtAccount.addRule(END_OF, imageLoginType.getId());
        lpTxtAccount.addRule(ALIGN_TOP, imageLoginType.getId());
        lpTxtAccount.setMarginStart(funSizeAdapter.realSize(25));
        cellGroup.addView(txtAccount, lpTxtAccount);

        TextView txtTime = new TextView(getContext());
        txtTime.setTextColor(Color.parseColor("#FF999999"));
        txtTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        txtTime.setText(itemData.formatTime());
        LayoutParams lpTxtTime = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpTxtTime.addRule(BELOW, txtAccount.getId());
        lpTxtTime.addRule(ALIGN_START, txtAccount.getId());
        lpTxtTime.topMargin = funSizeAdapter.realSize(22);
        cellGroup.addView(txtTime, lpTxtTime);

        ImageView imgClose = new ImageView(getContext());
        LayoutParams lpImgClose = new LayoutParams(funSizeAdapter.realSize(41),
                funSizeAdapter.realSize(41));
        lpImgClose.addRule(CENTER_VERTICAL);
        lpImgClose.addRule(ALIGN_PARENT_END);
        lpImgClose.setMarginEnd(funSizeAdapter.realSize(30));
        ImgLoader.load("android_asset://fp_res/fp__close.png").into(imgClose);
        cellGroup.addView(imgClose, lpImgClose);
        // The listener hears about the deletion, by fpUid, before the card and the list entry are
        // removed locally.
        imgClose.setOnClickListener(view -> {
            if (onViewListener != null) {
                onViewListener.deleteAccount(itemData.fpUid);
            }
            deleteAccount(cellGroup, itemData);
        });
        cellGroup.setOnClickListener(view -> {
            // When isFastClick reports true, the tap is dropped, so a quick double tap does not
            // select the same account twice.
            if (FPClickUtils.isFastClick()) {
                return;
            }
            if (onViewListener != null) {
                onViewListener.onSelectLogin(itemData);
            }
        });
        cellGroup.setTag(itemData.fpUid);
        // The touch listener returns false, so the scale effect runs alongside the click listeners
        // above instead of replacing them.
        addClickScale(cellGroup, 0.95f, 200);
        return cellGroup;
    }

    /**
     * 移除列表项并从历史记录中删除
     */
    private void deleteAccount(View view, LoginHistory itemData) {
        // When the list is still collapsed, the removed card's slot is refilled with the entry
        // that now sits at index 1. For example, with histories A, B, C, D, deleting A leaves B,
        // C, D: B's card stays, and C is inserted at position 1.
        try {
            if (llCell != null && view != null) {
                llCell.removeView(view);
            }
            histories.remove(itemData);
            // This runs only while the divider is still visible, meaning the list has not been
            // expanded. After expanding, every card is already shown and nothing needs refilling.
            if (llLine != null && llLine.getVisibility() == View.VISIBLE && histories.size() > 1) {
                llCell.addView(createCell(histories.get(1)), 1);
            }
            // With fewer than three entries left, nothing is hidden, so the MORE divider is
            // removed from the layout.
            if (histories.size() < 3) {
                if (llLine != null) {
                    if (llLine.getVisibility() == View.VISIBLE) {
                        llLine.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the add-new-account card as a centred horizontal row with an icon and a label. The
     * caller, init, decides its layout params and parent.
     */
    private View createNewAccount() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(funSizeAdapter.realSize(20));
        drawable.setColor(Color.parseColor("#FFFFFFFF"));
        LinearLayout cellGroup = new LinearLayout(getContext());
        cellGroup.setBackground(drawable);
        cellGroup.setOrientation(LinearLayout.HORIZONTAL);
        cellGroup.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(getContext());
        icon.setId(FunResUtil.generateViewId());
        LinearLayout.LayoutParams lpImageType = new LinearLayout.LayoutParams(funSizeAdapter.realSize(60),
                funSizeAdapter.realSize(60));
        ImgLoader.load("android_asset://fp_res/fp__id.png").into(icon);
        cellGroup.addView(icon, lpImageType);

        TextView txtAccount = new TextView(getContext());
        txtAccount.setId(FunResUtil.generateViewId());
        txtAccount.setTextColor(Color.parseColor("#FF001111"));
        // This label's size is set in pixels from the adapter, while the cards' texts use fixed
        // dip sizes.
        txtAccount.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSizeF(34));
        txtAccount.setText(FunResUtil.getString("fp_account_ui__add_new_account"));
        LinearLayout.LayoutParams lpTxtAccount = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        lpTxtAccount.setMarginStart(funSizeAdapter.realSize(20));
        cellGroup.addView(txtAccount, lpTxtAccount);
        addClickScale(cellGroup, 0.95f, 200);
        cellGroup.setOnClickListener(view -> {
            if (onViewListener != null) {
                onViewListener.onNewAccount();
            }
        });
        return cellGroup;
    }

    /**
     * On touch down the view animates to the given scale, and on up or cancel it animates back to
     * 1.0. A null view is ignored.
     */
    private void addClickScale(View view, float scale, long duration) {
        if (view == null) {
            return;
        }
        view.setOnTouchListener((v, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.animate().scaleX(scale).scaleY(scale).setDuration(duration).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(duration).start();
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's OnClickListener still
            // receives the click.
            return false;
        });
    }

    /**
     * 监听器
     *
     * @param onViewListener
     */
    public void setOnViewListener(OnViewListener onViewListener) {
        this.onViewListener = onViewListener;
    }

    /**
     * Callbacks for this view. It extends OnToolbarListener, which supplies the onToolbarClosed
     * call used by the toolbar's close handler.
     */
    public interface OnViewListener extends OnToolbarListener {

        /**
         * 选择某个登录帐号
         *
         * @param history
         */
        void onSelectLogin(LoginHistory history);

        /**
         * 添加新帐号
         */
        void onNewAccount();

        /**
         * 删除帐号
         */
        void deleteAccount(long fpUid);
    }

}
