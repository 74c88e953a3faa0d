/*
 * Abstract base for the privacy dialog. On top of KGHintView it builds a fixed-size framed window
 * scaled from a 1136x640 reference, containing a title bar, a scroll area with the message and an
 * optional list of checkable policy entries, a single-line tv_time text, and a row of up to two
 * buttons. setPrivacyList turns a JSON array of strings into list entries. Each toggle re-runs
 * checkFirstBtn, which greys out and disables the first button until every entry is checked.
 * layoutViews places the buttons, and when there is no list it stretches the message over the
 * scroll area.
 */
package com.lorlabex.privacy.view;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.privacy.view.SelectPrivacyAdapter.SelectPrivacyData;
import com.lorlabex.privacy.view.SelectPrivacyAdapter.SelectPrivacyHolder;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public abstract class BasePrivacyPopView extends KGHintView {

    /**
     * Kept so that layoutViews can give the message the scroll area's height when no policy list
     * is shown.
     */
    protected RelativeLayout.LayoutParams scrollLp;
    /**
     * Null until setPrivacyList runs; checkAllAgree treats null, like an empty list, as all
     * agreed.
     */
    protected List<SelectPrivacyData>     selectPrivacyData;
    protected RecyclerView                privacyRv;
    protected int windowType;
    /**
     * checkFirstBtn tints and clears this drawable. It stays null when setFirstBtnBackground never
     * got a usable asset name, and then the first button is never disabled.
     */
    protected Drawable firstBtDrawable;

    public BasePrivacyPopView() {
        super(KGTools.getActivity());
        setCancelable(false);
    }

    @Override
    public float calculateScale() {
        // Uses the same 1136x640 reference as ScaleUtil.calculateScale, so every realSize call
        // here is relative to that design size.
        return UIUtil.calculateScale(new int[]{1136, 640});
    }

    @Override
    protected void initView() {
        ImageView iv_window = new ImageView(getContext());
        iv_window.setId(VTools.getId());
        iv_window.setScaleType(ImageView.ScaleType.FIT_XY);
        // The window is 608x370 design units; at scale 1.5 that becomes 912x555 pixels.
        RelativeLayout.LayoutParams lp_window = new RelativeLayout.LayoutParams(realSize(608), realSize(370));
        lp_window.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(iv_window, lp_window);

        ImgLoader.load("android_asset://kg-common-view/sdk__pop_window_bg.png")
                .skipMemoryCache()
                .size(lp_window.width, lp_window.height)
                .into(iv_window);

        int top = realSize(5f);
        int hor = realSize(10f);
        int bottom = realSize(10f);

        int title_height = getTitleHeight();
        tv_title = new TextView(getContext());
        tv_title.setId(VTools.getId());
        tv_title.setSingleLine();
        tv_title.setTextColor(Color.rgb(230, 216, 188));
        tv_title.setGravity(Gravity.CENTER);
        // Horizontal padding equal to the title height keeps the text clear of the square close
        // button at the title's right edge. The matching left padding keeps the text centered.
        tv_title.setPadding(title_height, 0, title_height, 0);
        RelativeLayout.LayoutParams lp_title = new RelativeLayout.LayoutParams(lp_window.width, title_height);
        lp_title.addRule(RelativeLayout.ALIGN_LEFT, iv_window.getId());
        lp_title.addRule(RelativeLayout.ALIGN_TOP, iv_window.getId());
        addView(tv_title, lp_title);

        rl_btns = new RelativeLayout(getContext());
        rl_btns.setId(VTools.getId());
        RelativeLayout.LayoutParams lp_btns = new RelativeLayout.LayoutParams(lp_window.width, realSize(54f));
        lp_btns.addRule(RelativeLayout.ALIGN_BOTTOM, iv_window.getId());
        lp_btns.addRule(RelativeLayout.ALIGN_LEFT, iv_window.getId());
        // The row sits 10 + 10 = 20 design units above the window image's bottom edge.
        lp_btns.bottomMargin = realSize(10) + bottom;
        addView(rl_btns, lp_btns);

        tv_time = new TextView(getContext());
        tv_time.setSingleLine();
        tv_time.setGravity(Gravity.CENTER);
        tv_time.setTextColor(Color.WHITE);
        // The text is four horizontal insets narrower than the window: 608 - 40 = 568 design
        // units.
        RelativeLayout.LayoutParams lp_time = new RelativeLayout.LayoutParams(lp_window.width - hor * 4, realSize(40f));
        lp_time.addRule(RelativeLayout.ABOVE, rl_btns.getId());
        lp_time.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp_time.bottomMargin = realSize(10f);
        addView(tv_time, lp_time);

        ScrollView sv_all = new ScrollView(getContext());
        sv_all.setVerticalScrollBarEnabled(true);
        sv_all.setScrollBarFadeDuration(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sv_all.setVerticalScrollbarThumbDrawable(new ColorDrawable(Color.parseColor("#f0f0eb")));
        }

        // Worked in design units, the height is 370 - 5 - 10 - 58 - 54 - 20 = 223. The title
        // margins are zero because they are never set.
        int height_msg = lp_window.height - top - bottom
                - lp_title.height - lp_title.topMargin - lp_title.bottomMargin
                - lp_btns.height - lp_btns.topMargin - lp_btns.bottomMargin;

        scrollLp = new RelativeLayout.LayoutParams(lp_window.width - (hor * 2), height_msg);
        scrollLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        scrollLp.addRule(RelativeLayout.BELOW, tv_title.getId());
        scrollLp.addRule(RelativeLayout.ABOVE, tv_time.getId());
        addView(sv_all, scrollLp);

        //为了包裹scrollview在最外层添加的
        RelativeLayout privacy_content_ry = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams lp_rv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // A ScrollView holds only one direct child, so the message and the policy list share this
        // container.
        sv_all.addView(privacy_content_ry, lp_rv);


        tv_message = new TextView(getContext());
        tv_message.setId(VTools.getId());
        tv_message.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // LinkMovementMethod lets clickable spans in the message respond to taps.
        tv_message.setMovementMethod(LinkMovementMethod.getInstance());
        tv_message.setTextColor(Color.rgb(173, 164, 147));
        int padding = realSize(20f);
        tv_message.setPadding(padding, padding, padding, padding);

        RelativeLayout.LayoutParams lp_message = new RelativeLayout.LayoutParams(lp_window.width - (hor * 2), RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp_message.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp_message.addRule(RelativeLayout.BELOW, tv_title.getId());
        privacy_content_ry.addView(tv_message, lp_message);

        privacyRv = new RecyclerView(getContext());
        privacyRv.setId(VTools.getId());
        // Nested scrolling is off and the height wraps its content, so the list scrolls with the
        // outer ScrollView instead of on its own.
        privacyRv.setNestedScrollingEnabled(false);
        privacyRv.setPadding(padding, 0, padding, 0);
        // With no item animator, notifyItemChanged after a toggle redraws the row without a change
        // animation.
        privacyRv.setItemAnimator(null);
        privacyRv.setOverScrollMode(View.OVER_SCROLL_NEVER);//去除滑动阴影
        privacyRv.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        RelativeLayout.LayoutParams lpPrivacyRv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpPrivacyRv.addRule(RelativeLayout.BELOW, tv_message.getId());
        lpPrivacyRv.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpPrivacyRv.topMargin = realSize(10f);
        privacy_content_ry.addView(privacyRv, lpPrivacyRv);
    }

    protected int getTitleHeight() {
        // Subclasses can override this height. The title bar, the close button's size and the
        // message area all follow it.
        return realSize(58f);
    }

    @Override
    protected void createCloseButton() {
        iv_close = new ImageView(getContext());
        iv_close.setScaleType(ImageView.ScaleType.FIT_XY);
        ViewGroup.LayoutParams lp_title = tv_title.getLayoutParams();
        // The close button is a square whose side equals the title height, placed in the title's
        // top-right corner.
        RelativeLayout.LayoutParams lp_close = new RelativeLayout.LayoutParams(lp_title.height, lp_title.height);
        lp_close.addRule(RelativeLayout.ALIGN_TOP, tv_title.getId());
        lp_close.addRule(RelativeLayout.ALIGN_RIGHT, tv_title.getId());
        lp_close.rightMargin = realSize(2f);
        addView(iv_close, lp_close);

        ImgLoader.load("android_asset://kg-common-view/sdk__pop_close.png")
                .skipMemoryCache()
                .size(lp_close.width, lp_close.height)
                .into(iv_close);
    }

    @Override
    protected TextView createBtnView() {
        TextView tv_btn = new TextView(getContext());
        tv_btn.setId(VTools.getId());
        tv_btn.setSingleLine();
        tv_btn.setTextColor(Color.rgb(235, 229, 217));
        tv_btn.setGravity(Gravity.CENTER);
        int padding = realSize(10f);
        // The extra 5 units of bottom padding lift the label slightly within the button image.
        tv_btn.setPadding(padding, 0, padding, realSize(5f));
        // The button is 259x64 design units. Two buttons plus a 20-unit gap take 538 of the
        // 608-unit row.
        tv_btn.setLayoutParams(new RelativeLayout.LayoutParams(realSize(259f), realSize(64f)));
        return tv_btn;
    }

    @Override
    public KGHintView setMessage(CharSequence msg) {
        // The font size is set to 22 design units before fitting. Spannable text goes through the
        // HTML-aware fitter so its spans survive, while other text is converted with toString, so
        // msg must not be null.
        tv_message.getPaint().setTextSize(realSizeF(22f));
        ViewGroup.LayoutParams lp_message = tv_message.getLayoutParams();
        if (msg instanceof Spannable) {
            TvUtil.autoFitMoreLineHtml(tv_message, (Spannable) msg, lp_message.width, lp_message.height);
        } else {
            TvUtil.autoFitMoreLineWithNoPadding(tv_message, msg.toString(), lp_message.width, lp_message.height);
        }
        return this;
    }

    @Override
    public KGHintView setFirstBtnBackground(String name) {
        // Creates the first button on demand, so this setter also works before the button exists.
        if (tv_first == null) {
            tv_first = createBtnView();
        }
        ViewGroup.LayoutParams lp_first = tv_first.getLayoutParams();
        if(name != null && name.length() > "android_asset://".length()){
            firstBtDrawable = new BitmapDrawable(getResources(), ImgLoader.getDecoder().decodeFromAssets(name.substring("android_asset://".length()), null, lp_first.width, lp_first.height));
            tv_first.setBackground(firstBtDrawable);
        }
        return this;
    }

    //***************************************** select start ****************************************

    private List<SelectPrivacyData> initSelectPrivacyData(JSONArray privacyList) {
        // Wraps each array entry, read as a string, in a SelectPrivacyData. When a read fails, or
        // the array is null, the error is logged and only the entries gathered so far are
        // returned.
        List<SelectPrivacyData> allList = new ArrayList<>();
        try {
            for (int i = 0; i < privacyList.length(); i++) {
                String  policyStr = privacyList.getString(i);
                SelectPrivacyData selectPrivacyData = new SelectPrivacyData();
                selectPrivacyData.setMessage(policyStr);
                allList.add(selectPrivacyData);
            }
        } catch (Exception e) {
            KGLog.e("[sdk-log-privacy]", "[getPrivacyList|Exception]==>", e);
        }
        return allList;
    }


    public KGHintView setPrivacyList(JSONArray privacyList) {
        // An empty result returns before an adapter is attached. selectPrivacyData is then an
        // empty list, so checkAllAgree reports true.
        selectPrivacyData = initSelectPrivacyData(privacyList);
        if(selectPrivacyData.isEmpty()){
            return this;
        }
        SelectPrivacyAdapter selectPrivacyAdapter = new SelectPrivacyAdapter();
        privacyRv.setAdapter(selectPrivacyAdapter);
        // The data is handed over after the adapter is attached, then a full refresh draws it.
        selectPrivacyAdapter.updateAllData(selectPrivacyData);
        selectPrivacyAdapter.notifyDataSetChanged();

        selectPrivacyAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(KGHolder holder, View v, int position) {
                SelectPrivacyHolder selectPrivacyHolder = (SelectPrivacyHolder) holder;
                // Only taps on the check image flip an entry's status. Other clicks in the row are
                // ignored.
                if (v == selectPrivacyHolder.selectIvBg) {
                    SelectPrivacyData privacyBean = selectPrivacyData.get(position);
                    privacyBean.setSelectStatus(!privacyBean.getSelectStatus());
                    privacyRv.getAdapter().notifyItemChanged(position);
                    // The first button's state is re-evaluated after every toggle.
                    checkFirstBtn();
                }
            }
        });

        return this;
    }

    /**
     * Returns false at the first unchecked entry. It returns true for a null or empty list.
     */
    public boolean checkAllAgree(){
        if(selectPrivacyData != null){
            for(int i = 0; i < selectPrivacyData.size(); i++){
                if(!selectPrivacyData.get(i).getSelectStatus()){
                    return false;
                }
            }
        }
        return true;
    }

    public BasePrivacyPopView setWindowType(int type){
        this.windowType = type;
        return this;
    }

    @Override
    protected void layoutViews() {

        List<SelectPrivacyData> selectPrivacyData = this.selectPrivacyData;
        // With no list, the message takes the scroll area's full height (223 design units in the
        // example above), so its vertical centering applies. With a list, the message wraps its
        // content and the list follows below it.
        if(selectPrivacyData == null || selectPrivacyData.isEmpty()){
            //没有多协议的处理
            ViewGroup.LayoutParams lparams = tv_message.getLayoutParams();
            lparams.height = scrollLp.height;
            tv_message.setLayoutParams(lparams);
        }

        if (tv_first != null && tv_second != null) {
            RelativeLayout.LayoutParams lp_first = (RelativeLayout.LayoutParams) tv_first.getLayoutParams();
            RelativeLayout.LayoutParams lp_second = (RelativeLayout.LayoutParams) tv_second.getLayoutParams();
            int width = rl_btns.getLayoutParams().width;
            int space = realSize(20f);
            // Example in design units: a 608 row, a 20 gap and two 259 buttons give (608 - 20 -
            // 518) / 2 = 35 on each outer side and 10 on each inner side.
            int margin = (width - space - lp_first.width - lp_second.width) / 2;
            lp_first.leftMargin = margin;
            lp_first.rightMargin = space / 2;
            rl_btns.addView(tv_first, lp_first);
            // The second button is pinned to the right, with margins mirroring the first button,
            // which stays at the left.
            lp_second.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp_second.leftMargin = space / 2;
            lp_second.rightMargin = margin;
            rl_btns.addView(tv_second, lp_second);
        } else if (tv_first != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tv_first.getLayoutParams();
            // A lone button, whether first or second, is centered in the row.
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            rl_btns.addView(tv_first, lp);
        }else if (tv_second != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tv_second.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            rl_btns.addView(tv_second, lp);
        }
        // Sets the first button's initial enabled state once the buttons are in place.
        checkFirstBtn();
    }

    private void checkFirstBtn(){
        // Nothing happens when there is no first button or no decoded background drawable.
        if(tv_first != null && firstBtDrawable != null){
            if(checkAllAgree()){
                firstBtDrawable.clearColorFilter();
                tv_first.setClickable(true);
                tv_first.setEnabled(true);
            }else{
                ColorMatrix cm = new ColorMatrix();
                // Saturation 0 turns the background grayscale. The button is also made unclickable
                // and disabled until every entry is checked.
                cm.setSaturation(0);
                cm.setSaturation(0);
                ColorFilter colorFilter = new ColorMatrixColorFilter(cm);

                firstBtDrawable.setColorFilter(colorFilter);
                tv_first.setClickable(false);
                tv_first.setEnabled(false);
            }
        }

    }
}
