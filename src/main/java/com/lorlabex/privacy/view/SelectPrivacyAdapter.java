/*
 * Adapts a list of SelectPrivacyData into fixed-size rows. onCreateViewHolder builds an empty row,
 * the holder constructor adds a nine-patch square, a tick image and up to two lines of message
 * text, and onBindViewHolder copies each item's selectStatus and message into that row. Sizes pass
 * through ScaleUtil.realSize. Clicks on the square reach the onClick this holder inherits from
 * KGHolder.
 */
package com.lorlabex.privacy.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.privacy.util.ScaleUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;
import com.lorlabex.tools.widget.recyclerview.KGHolder;

import java.util.ArrayList;
import java.util.List;

public class SelectPrivacyAdapter extends KGAdapter<SelectPrivacyAdapter.SelectPrivacyHolder> {

    /**
     * getData returns this same list, so callers fill and change rows through it. onBindViewHolder
     * indexes it directly by position.
     */
    private List<SelectPrivacyData> mData = new ArrayList<>();

    @Override
    public List<SelectPrivacyData> getData() {
        return mData;
    }

    @Override
    public SelectPrivacyHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RelativeLayout itemLayout = new RelativeLayout(viewGroup.getContext());
        // Every row is 486 by 60 units before realSize converts them.
        RelativeLayout.LayoutParams itemLayoutLp = new RelativeLayout.LayoutParams(realSize(486), realSize(60));
        itemLayout.setLayoutParams(itemLayoutLp);
        // Links the holder back to this adapter before it is returned.
        return new SelectPrivacyHolder(itemLayout).setAdapter(this);
    }

    @Override
    public void onBindViewHolder(SelectPrivacyHolder selectPrivacyHolder, int position) {
        selectPrivacyHolder.bindHolder(mData.get(position), position);
    }

    private int realSize(float input) {
        return ScaleUtil.INSTANCE().realSize(input);
    }

    private float realSizeF(float input) {
        return ScaleUtil.INSTANCE().realSizeF(input);
    }

    /**
     * Builds each row's children once per holder; binding later changes only the tick's visibility
     * and the text.
     */
    public class SelectPrivacyHolder extends KGHolder<SelectPrivacyHolder> implements View.OnClickListener {

        private final TextView messageTv;
        private final ImageView checkIv;
        public final ImageView selectIvBg;

        public SelectPrivacyHolder(View itemView) {
            super(itemView);
            RelativeLayout itemLayout = (RelativeLayout) itemView;
            Context context = itemView.getContext();

            selectIvBg = new ImageView(context);
            selectIvBg.setScaleType(ImageView.ScaleType.FIT_XY);
            selectIvBg.setId(VTools.getId());
            // A 35-unit square that sits at the row's left edge, centred vertically.
            RelativeLayout.LayoutParams selectIvBgLp = new RelativeLayout.LayoutParams(
                    realSize(35),
                    realSize(35)
            );
            selectIvBgLp.addRule(RelativeLayout.CENTER_VERTICAL);
            itemLayout.addView(selectIvBg, selectIvBgLp);
            ImgLoader.load("android_asset://sdk-privacy-policy/sdk__select_privacy_bg.png").asDrawable()
                    .size(selectIvBgLp.width, selectIvBgLp.height)
                    .transformDrawable(new TransformTo9Patch(ScaleUtil.INSTANCE().currentScale()) {
                        @Override
                        public int[] getDivX(int bmpWidth) {
                            return new int[]{bmpWidth / 2 - 1, bmpWidth / 2};
                        }

                        @Override
                        public int[] getDivY(int bmpHeight) {
                            return new int[]{bmpHeight / 2 - 1, bmpHeight / 2};
                        }
                    }).into(selectIvBg);
            // Only the square has a listener; the tick and text do not.
            selectIvBg.setOnClickListener(this);

            // The tick has no RIGHT_OF rule, so it sits at the left edge drawn above the square.
            // At 40 units wide it overhangs the 35-unit square by 5.
            checkIv = new ImageView(context);
            RelativeLayout.LayoutParams checkIvLp = new RelativeLayout.LayoutParams(
                    realSize(40),
                    realSize(35)
            );
            checkIvLp.addRule(RelativeLayout.CENTER_VERTICAL);
            itemLayout.addView(checkIv, checkIvLp);
            ImgLoader.load("android_asset://sdk-privacy-policy/sdk__green_tick.png").into(checkIv);

            // Positioned RIGHT_OF the square, so its left padding of 10 separates the text from
            // the square.
            messageTv = new TextView(context);
            messageTv.setId(VTools.getId());
            messageTv.setMaxLines(2);
            messageTv.setGravity(Gravity.CENTER_VERTICAL);
            messageTv.setPadding(realSize(10), 0, realSize(30), 0);
            // Uses raw pixels because realSizeF already yields a scaled value, the same way the
            // layout params are sized.
            messageTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(22));
            messageTv.setTextColor(Color.rgb(0xad, 0xa4, 0x93));
            RelativeLayout.LayoutParams descLp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    realSize(60)
            );
            descLp.addRule(RelativeLayout.RIGHT_OF, selectIvBg.getId());
            itemLayout.addView(messageTv, descLp);
        }

        /**
         * Sets both visibility and text on every bind, so a recycled holder carries nothing over
         * from its previous row.
         */
        public void bindHolder(SelectPrivacyData data, int i) {
            checkIv.setVisibility(data.getSelectStatus() ? View.VISIBLE : View.INVISIBLE);
            messageTv.setText(data.getMessage());
        }
    }

    /**
     * message supplies the row text and selectStatus decides whether the tick shows.
     */
    public static class SelectPrivacyData {
        private boolean selectStatus;
        private String message, link;

        public boolean getSelectStatus() {
            return selectStatus;
        }

        public void setSelectStatus(boolean selectStatus) {
            this.selectStatus = selectStatus;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }
    }
}
