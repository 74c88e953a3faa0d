/*
 * Consent dialog in which every privacy item from a JSON array must be ticked before the
 * start-game button responds. initView first turns the array into SelectPrivacyData items. It then
 * builds the same framed layout as the plain pop view, with a RecyclerView of those items where
 * the hint text would be. onItemClick flips one item's status, redraws that row and calls
 * canClickToGame. canClickToGame greys out and disables the start button unless checkAllAgree
 * finds every item selected. closeIv, toGameTv, agreeTv and mPrivacyArray are not declared in this
 * class, so they come from KGSelectPrivacyPopView.
 */
package com.lorlabex.privacy.impl.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.privacy.util.ScaleUtil;
import com.lorlabex.privacy.view.KGSelectPrivacyPopView;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KGSelectPrivacyPopViewImpl extends KGSelectPrivacyPopView implements OnItemClickListener, View.OnClickListener {

    /**
     * Kept as a field so that later toggles and setAllSelected can notify its adapter.
     */
    private RecyclerView       privacyRv;
    /**
     * The grey filter is built once in initView and reapplied whenever any item is unselected.
     */
    private ColorMatrixColorFilter       colorFilter;
    /**
     * Holds one entry per array element, in array order. It stays null until initView has run.
     */
    private List<SelectPrivacyAdapter.SelectPrivacyData> selectPrivacyData;
    /**
     * Only this background image is greyed out; the start button's text colour never changes.
     */
    private ImageView                               ivToGameBg;

    /**
     * Only hands the array to the superclass; no views exist until initView is called.
     */
    public KGSelectPrivacyPopViewImpl(JSONArray mPrivacyArray) {
        super(mPrivacyArray);
    }

    @Override
    public void initView() {

        /*初始化数据*/
        initSelectPrivacyData();

        Activity      context      = KGTools.getActivity();
        RelativeLayout mainLayout = null;
        setBackgroundColor(UIUtil.getColor(context, "kg_tools__transparent_150"));

        mainLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams lpMainLayout = new RelativeLayout.LayoutParams(realSize(670), realSize(440));
        lpMainLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mainLayout, lpMainLayout);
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

        privacyRv = new RecyclerView(getContext());
        privacyRv.setId(VTools.getId());
        privacyRv.setNestedScrollingEnabled(false);
        // Without an item animator, notifyItemChanged redraws a toggled row at once, with no
        // change animation.
        privacyRv.setItemAnimator(null);
        privacyRv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        privacyRv.setLayoutManager(layoutManager);
        RelativeLayout.LayoutParams lpPrivacyRv = new RelativeLayout.LayoutParams(realSize(560), realSize(240));
        lpPrivacyRv.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lpPrivacyRv.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpPrivacyRv.topMargin = realSize(90);
        mainLayout.addView(privacyRv, lpPrivacyRv);
        SelectPrivacyAdapter selectPrivacyAdapter = new SelectPrivacyAdapter();
        privacyRv.setAdapter(selectPrivacyAdapter);
        selectPrivacyAdapter.setOnItemClickListener(this);
        // The adapter gets the same list that onItemClick and checkAllAgree index, so adapter
        // positions line up with selectPrivacyData.
        selectPrivacyAdapter.updateAllData(selectPrivacyData);
        selectPrivacyAdapter.notifyDataSetChanged();


        ivToGameBg = new ImageView(context);
        ivToGameBg.setId(VTools.getId());
        ivToGameBg.setScaleType(ImageView.ScaleType.FIT_XY);
        // These params are shared with toGameTv, so the start text lies over its orange background
        // image.
        RelativeLayout.LayoutParams lpToGame = new RelativeLayout.LayoutParams(realSize(240), realSize(60));
        lpToGame.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpToGame.bottomMargin = realSize(20);
        lpToGame.leftMargin = realSize(50);
        mainLayout.addView(ivToGameBg, lpToGame);
        ImgLoader.load("android_asset://sdk-privacy-policy/sdk__light_orange_btn.png")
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

        toGameTv = new TextView(context);
        // toGameTv needs an id because lpAgreeTv places the agree button RIGHT_OF it.
        toGameTv.setId(VTools.getId());
        toGameTv.setSingleLine();
        toGameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(28));
        toGameTv.setTextColor(Color.rgb(0xeb, 0xe5, 0xd9));
        toGameTv.setGravity(Gravity.CENTER);
        mainLayout.addView(toGameTv, lpToGame);
        toGameTv.setOnClickListener(this);
        toGameTv.setText(UIUtil.getString(context, "kg_privacy_police_begin_game"));

        /*同意按钮初始化*/
        agreeTv = new TextView(context);
        agreeTv.setId(VTools.getId());
        agreeTv.setSingleLine();
        agreeTv.setGravity(Gravity.CENTER);
        agreeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(28));
        agreeTv.setTextColor(Color.rgb(0xeb, 0xe5, 0xd9));
        RelativeLayout.LayoutParams lpAgreeTv = new RelativeLayout.LayoutParams(realSize(310), realSize(60));
        lpAgreeTv.addRule(RelativeLayout.RIGHT_OF, toGameTv.getId());
        lpAgreeTv.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpAgreeTv.leftMargin = realSize(20);
        lpAgreeTv.bottomMargin = realSize(20);
        mainLayout.addView(agreeTv, lpAgreeTv);
        agreeTv.setOnClickListener(this);
        agreeTv.setText(UIUtil.getString(context, "kg_privacy_police_agree_all_policy_and_begin"));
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
        lpLine.addRule(RelativeLayout.ABOVE, agreeTv.getId());
        lpLine.bottomMargin = realSize(10);
        mainLayout.addView(ivLine, lpLine);
        ImgLoader.load("android_asset://sdk-privacy-policy/sdk__line.png").into(ivLine);

        //灰度滤镜
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 turns the start button's image grey to show that the button is unavailable.
        cm.setSaturation(0);
        cm.setSaturation(0);
        colorFilter = new android.graphics.ColorMatrixColorFilter(cm);
        ivToGameBg.setColorFilter(colorFilter);
        // This must come after setOnClickListener, which makes a view clickable. The start button
        // stays disabled until canClickToGame sees every item selected.
        toGameTv.setClickable(false);
    }

    @Override
    public void setAllSelected() {
        if (selectPrivacyData != null) {
            for (int i = 0; i < selectPrivacyData.size(); i++) {
                selectPrivacyData.get(i).setSelectStatus(true);
            }
            privacyRv.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Reads the value and link strings of each element. A null array gives an empty list. If an
     * element is not an object or lacks either key, getJSONObject or getString throws and the
     * error is logged. Only the items before the failing element are kept: for three elements
     * where the second lacks link, the list holds just the first. The field always ends up as a
     * non-null list.
     */
    private void initSelectPrivacyData() {
        List<SelectPrivacyAdapter.SelectPrivacyData> list = new ArrayList<>();
        try {
            if (mPrivacyArray != null) {
                for (int i = 0; i < mPrivacyArray.length(); i++) {
                    JSONObject jsonObject = mPrivacyArray.getJSONObject(i);
                    SelectPrivacyAdapter.SelectPrivacyData privacyData = new SelectPrivacyAdapter.SelectPrivacyData();
                    privacyData.setMessage(jsonObject.getString("value"));
                    privacyData.setLink(jsonObject.getString("link"));
                    list.add(privacyData);
                }
            }
        } catch (Exception e) {
            KGLog.e("[sdk-log-privacy]", "[getPrivacyList|Exception]==>", e);
        }

        selectPrivacyData = list;
    }

    /**
     * When every item is selected, clears the grey filter and makes the start button clickable;
     * otherwise it restores both.
     */
    private void canClickToGame() {
        if (checkAllAgree()) {
            ivToGameBg.clearColorFilter();
            toGameTv.setClickable(true);
        } else {
            ivToGameBg.setColorFilter(colorFilter);
            toGameTv.setClickable(false);
        }
    }

    /**
     * Stops at the first unselected item. An empty or null list counts as all agreed.
     */
    private boolean checkAllAgree() {
        if (selectPrivacyData != null) {
            for (int i = 0; i < selectPrivacyData.size(); i++) {
                SelectPrivacyAdapter.SelectPrivacyData privacyData = selectPrivacyData.get(i);
                if (!privacyData.getSelectStatus()) {
                    return false;
                }
            }
        }
        return true;
    }

    private int realSize(float size) {
        return ScaleUtil.INSTANCE().realSize(size);
    }

    private float realSizeF(float size) {
        return ScaleUtil.INSTANCE().realSizeF(size);
    }

    @Override
    public void onItemClick(KGHolder holder, View view, int position) {
        SelectPrivacyAdapter.SelectPrivacyHolder selectPrivacyHolder = (SelectPrivacyAdapter.SelectPrivacyHolder)holder;
        if (view == selectPrivacyHolder.selectIvBg) {
            SelectPrivacyAdapter.SelectPrivacyData privacyData = selectPrivacyData.get(position);
            privacyData.setSelectStatus(!privacyData.getSelectStatus());
            // Redraws only this row, and then the start button's state is evaluated again.
            privacyRv.getAdapter().notifyItemChanged(position);
            canClickToGame();
        }
    }

}
