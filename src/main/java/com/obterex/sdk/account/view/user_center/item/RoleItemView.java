/*
 * Builds one role card in a RelativeLayout: a round avatar, the role name with level and server
 * below it, and the last login time at the end. It also has a selection tick in the top-start
 * corner and a centred empty-slot message laid over everything. setData switches between two
 * states by the role's fpid. The placeholder state clears every field and shows the message. The
 * filled state loads the role, wires its tap to the OnRoleClickListener and lets updateBack set
 * the tick by comparing fpid with the given roleID.
 */
package com.obterex.sdk.account.view.user_center.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.DateFormat;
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
import com.obterex.sdk.account.bean.FPGameRole;
import com.obterex.sdk.img_loader.ImgLoader;
import com.obterex.sdk.img_loader.Request;
import com.obterex.sdk.img_loader.interfaces.ITransformDrawable;

public class RoleItemView extends RelativeLayout {
    private ImageView ivHead;
    private TextView tvLoginTime;
    private TextView tvDetail;
    private FunSizeAdapter funSizeAdapter;
    private OnRoleClickListener roleClickListener;
    private TextView tvName;
    private ImageView ivSelect;
    private TextView tvEmpty;
    private FPGameRole currentRole;

    public RoleItemView(Context context, OnRoleClickListener roleClickListener) {
        super(context);
        // All sizes below, except the empty message's text size, pass through realSize or
        // realSizeF, backed by this adapter obtained from 1332 and 750.
        this.funSizeAdapter = FunSizeAdapter.obtain(1332, 750);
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
        // The tick is a small square badge pinned to the top-start corner, with realSize(7)
        // margins from the top and start edges.
        LayoutParams lpSelected = new LayoutParams(realSize(18), realSize(18));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lpSelected.addRule(RelativeLayout.ALIGN_PARENT_START);
            lpSelected.setMarginStart(realSize(7));
        } else {
            lpSelected.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lpSelected.leftMargin = realSize(7);
        }
        lpSelected.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lpSelected.topMargin = realSize(7);
        addView(ivSelect, lpSelected);
        ivSelect.setVisibility(GONE);
        ImgLoader.load("android_asset://user_center/fp__user_center_select_icon.png").into(ivSelect);

        ivHead = new ImageView(context);
        // A generated id lets the name line anchor to the avatar with END_OF or RIGHT_OF.
        ivHead.setId(FunResUtil.generateViewId());
        LayoutParams lpHead = new LayoutParams(realSize(80), realSize(80));
        // Start-based rules and margins exist from API 17 and follow right-to-left layouts; older
        // versions use the left-based equivalents.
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

        tvLoginTime = new TextView(context);
        tvLoginTime.setId(FunResUtil.generateViewId());
        tvLoginTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_MAX_SIZE_20PX);
        tvLoginTime.setTextColor(Color.parseColor("#666666"));
        tvLoginTime.setGravity(15);
        // The login time is pinned to the card's end and shares the name line's top and fixed
        // height, so both read as one row.
        LayoutParams lpPower = new LayoutParams(LayoutParams.WRAP_CONTENT, TEXT_MAX_HEIGHT_30PX);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lpPower.addRule(ALIGN_PARENT_END);
            lpPower.setMarginEnd(realSize(17));
        } else {
            lpPower.addRule(ALIGN_PARENT_RIGHT);
            lpPower.rightMargin = realSize(17);
        }
        lpPower.addRule(ALIGN_TOP, tvName.getId());
        addView(tvLoginTime, lpPower);

        tvDetail = new TextView(context);
        tvDetail.setId(FunResUtil.generateViewId());
        tvDetail.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_MAX_SIZE_20PX);
        tvDetail.setTextColor(Color.parseColor("#999999"));
        LayoutParams lpDetail = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The detail line starts where the name starts and sits realSize(27) above the card's
        // bottom, mirroring the name's top margin.
        lpDetail.addRule(ALIGN_START, tvName.getId());
        lpDetail.addRule(ALIGN_PARENT_BOTTOM);
        lpDetail.bottomMargin = realSize(27);
        addView(tvDetail, lpDetail);

        setBackgroundResource(FunResUtil.getDrawable("fp_user_center__card"));

        // The empty message is added last and fills the card inside realSize(12) margins, so when
        // visible it draws above the other children. Its text size is a fixed 30 pixels rather
        // than a scaled value.
        tvEmpty = new TextView(context);
        tvEmpty.setGravity(Gravity.CENTER);
        tvEmpty.setText(FunResUtil.getString("fp_account_ui__role_empty"));
        tvEmpty.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f);
        tvEmpty.setTextColor(Color.parseColor("#FF111111"));
        tvEmpty.setVisibility(GONE);

        LayoutParams lpEmpty = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lpEmpty.setMargins(realSize(12), realSize(12), realSize(12), realSize(12));
        addView(tvEmpty, lpEmpty);
    }

    public void setData(FPGameRole role, long roleID) {
        currentRole = role;
        // fpid 0 marks an empty placeholder slot
        if (role.fpid == 0){
            tvEmpty.setVisibility(VISIBLE);

            // Views are recycled, so every field left by a previously bound role is cleared here.
            tvName.setText("");
            tvName.setText("");
            tvLoginTime.setText("");
            tvDetail.setText("");
            ivHead.setImageDrawable(null);

            // The tick is cleared directly instead of through updateBack, so setData never marks a
            // blank role as selected, even if roleID were 0.
            ivSelect.setVisibility(GONE);
            setSelected(false);
        }else {
            tvEmpty.setVisibility(GONE);
            ImgLoader.load(role.avatar)
                    .transformDrawable(new ITransformDrawable() {
                        @Override
                        public Drawable transform(Request request, Bitmap bitmap) {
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
            tvName.setText(role.role_name);
            tvLoginTime.setText(FunStrUtil.format(FunResUtil.getString("fp_role_management__login_time"), getTime(role.lastlogin)));
            // The four trailing spaces separate level and server on one line: the level text, a
            // gap, then the server text.
            String roleLevel = FunStrUtil.format(FunResUtil.getString("fp_role_management__level"), role.level) + "    ";
            String serverName = FunStrUtil.format(FunResUtil.getString("fp_role_management__server"), role.server_name);
            String detail = roleLevel + serverName;
            tvDetail.setText(detail);
            // The listener captures this role, so a recycled row reports the role it currently
            // shows.
            setOnClickListener(view -> roleClickListener.onRoleClick(role));

            updateBack(roleID);
        }
    }

    /**
     * Reads currentRole, so setData must have run first. setSelected also passes the selected
     * state to the children.
     */
    public void updateBack(long roleID) {
        if (currentRole.fpid == roleID) {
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

    // timestamp is in seconds
    private static String getTime(long timestamp) {
        // DateFormat takes milliseconds, hence the factor of 1000. For example, 90 seconds becomes
        // 90000 ms, which prints 01-01 00:01:30 when the device's default time zone is UTC.
        return DateFormat.format("MM-dd HH:mm:ss", timestamp * 1000).toString();
    }

    public interface OnRoleClickListener {
        void onRoleClick(FPGameRole role);
    }

}
