/*
 * Builds one game card in a RelativeLayout: a round game icon on the start side, the game name
 * with a role-count line under it, and a selection tick on the end side. The constructor builds
 * all child views once, so setData can run again each time the row is recycled. setData loads a
 * game, wires its tap to the OnGameClickListener and calls updateBack. updateBack shows the tick
 * and sets the selected state only when the game's appId matches the AppId held by FPAccountSDK.
 */
package com.obterex.sdk.account.view.user_center.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.milavia.sdk.base.utils.FunStrUtil;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.bean.FPGame;
import com.obterex.sdk.img_loader.ImgLoader;
import com.obterex.sdk.img_loader.Request;
import com.obterex.sdk.img_loader.interfaces.ITransformDrawable;

public class GameItemView extends RelativeLayout {
    private ImageView ivHead;
    private TextView tvName;
    private TextView tvDetail;
    private FunSizeAdapter funSizeAdapter;
    private OnGameClickListener roleClickListener;
    private ImageView ivSelect;
    private FPGame currentRole;

    public GameItemView(Context context, OnGameClickListener roleClickListener) {
        super(context);
        // Sizes and margins below go through realSize or realSizeF, which use this adapter
        // obtained from 1332 and 750.
        funSizeAdapter = FunSizeAdapter.obtain(1332, 750);
        this.roleClickListener = roleClickListener;

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, realSize(121));
        layoutParams.setMargins(
                realSize(24), realSize(12), realSize(24), realSize(12));
        setLayoutParams(layoutParams);
        initView(context);
    }

    private void initView(Context context) {
        int TEXT_MAX_SIZE_20PX = realSize(20);
        int TEXT_MAX_HEIGHT_30PX = realSize(30);
        ivSelect = new ImageView(context);
        LayoutParams lpSelected = new LayoutParams(realSize(22), realSize(22));
        lpSelected.addRule(RelativeLayout.ALIGN_PARENT_END);
        lpSelected.setMarginEnd(realSize(26));
        lpSelected.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(ivSelect, lpSelected);
        // The tick starts hidden; updateBack is the only place that shows it.
        ivSelect.setVisibility(GONE);
        ImgLoader.load("android_asset://user_center/fp__user_center_select_icon.png").into(ivSelect);

        ivHead = new ImageView(context);
        // A generated id is needed because tvName positions itself relative to this icon by id.
        ivHead.setId(FunResUtil.generateViewId());
        LayoutParams lpHead = new LayoutParams(realSize(80), realSize(80));
        // From API 17 on, start-based rules and margins are used so the layout follows
        // right-to-left text. Older versions fall back to left-based ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lpHead.addRule(RelativeLayout.ALIGN_PARENT_START);
            lpHead.setMarginStart(realSize(20));
        } else {
            lpHead.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lpHead.leftMargin = realSize(20);
        }
        lpHead.addRule(CENTER_VERTICAL);
        addView(ivHead, lpHead);

        tvName = new TextView(context);
        tvName.setId(FunResUtil.generateViewId());
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(24));
        tvName.setTextColor(Color.parseColor("#333333"));
        tvName.setGravity(Gravity.CENTER_VERTICAL);
        // The name line has a fixed height of realSize(30) with vertically centred text, and a top
        // margin of realSize(27).
        LayoutParams lpName = new LayoutParams(LayoutParams.WRAP_CONTENT, TEXT_MAX_HEIGHT_30PX);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lpName.addRule(END_OF, ivHead.getId());
            lpName.setMarginStart(realSize(16));
        } else {
            lpName.addRule(RIGHT_OF, ivHead.getId());
            lpName.leftMargin = realSize(16);
        }
        lpName.topMargin = realSize(27);
        addView(tvName, lpName);

        tvDetail = new TextView(context);
        tvDetail.setId(FunResUtil.generateViewId());
        tvDetail.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_MAX_SIZE_20PX);
        tvDetail.setTextColor(Color.parseColor("#999999"));
        LayoutParams lpDetail = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The detail line shares the name's start edge and is pinned to the card's bottom with the
        // same realSize(27) margin, so the two lines sit symmetrically.
        lpDetail.addRule(ALIGN_START, tvName.getId());
        lpDetail.addRule(ALIGN_PARENT_BOTTOM);
        lpDetail.bottomMargin = realSize(27);
        addView(tvDetail, lpDetail);

        setBackgroundResource(FunResUtil.getDrawable("fp_user_center__card"));
    }

    public void setData(FPGame gameData) {
        currentRole = gameData;
        ImgLoader.load(gameData.icon)
                .transformDrawable(new ITransformDrawable() {
                    @Override
                    public Drawable transform(Request request, Bitmap bitmap) {
                        // Turns the loaded bitmap into a circular drawable so the icon shows as a
                        // round badge; its resources come from the SDK's current activity.
                        RoundedBitmapDrawable headDrawable = RoundedBitmapDrawableFactory.create(FunSdk.getActivity().getResources(), bitmap);
                        headDrawable.setCircular(true);
                        return headDrawable;
                    }

                    @Override
                    public String getKey(Request request) {
                        return null;
                    }

                    @Override
                    public boolean isCreateBitmap() {
                        return false;
                    }
                })
                .asDrawable()
                .into(ivHead);
        tvName.setText(gameData.name);
        String roleCount = FunStrUtil.format(FunResUtil.getString("fp_account_ui__game_role_count"), gameData.role_count);
        tvDetail.setText(roleCount);
        // The listener captures this game, so each rebind replaces the handler and a recycled row
        // reports the game it currently shows.
        setOnClickListener(view -> roleClickListener.onGameClick(gameData));

        updateBack();
    }

    /**
     * Relies on setData having run first, since it reads currentRole and its appId. setSelected
     * also passes the selected state down to the child views.
     */
    public void updateBack() {
        if (currentRole.appId.equals(FPAccountSDK.getInstance().getFpInfo().AppId)) {
            ivSelect.setVisibility(VISIBLE);
            setSelected(true);
        } else {
            ivSelect.setVisibility(GONE);
            setSelected(false);
        }
    }

    private int realSize(int size) {
        return this.funSizeAdapter.realSize(size);
    }

    private float realSizeF(int size) {
        return this.funSizeAdapter.realSizeF(size);
    }


    public interface OnGameClickListener {
        void onGameClick(FPGame role);
    }

}
