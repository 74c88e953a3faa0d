/*
 * Builds the rows of a selectable privacy list in code, with no layout XML. The adapter creates a
 * fixed-size RelativeLayout for each row. The holder fills it with a 9-patch background square, a
 * tick image over that square and a message text to its right. Binding shows or hides the tick for
 * each SelectPrivacyData. Every size passes through ScaleUtil so the row keeps its proportions at
 * the current scale.
 */
package com.lorlabex.privacy.impl.view;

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
     * Backing list for all rows; getData returns this same instance, so items added or changed
     * through it are what the next bind reads.
     */
    private List<SelectPrivacyData> mData = new ArrayList<>();

    @Override
    public List<SelectPrivacyData> getData() {
        return mData;
    }

    @Override
    public SelectPrivacyHolder onCreateViewHolder(ViewGroup parent, int i) {
        RelativeLayout itemView = new RelativeLayout(parent.getContext());
        // Each row is 486 by 60 design units converted by ScaleUtil; the message text reuses 60
        // for its height so it spans the row.
        RelativeLayout.LayoutParams lpItemView = new RelativeLayout.LayoutParams(realSize(486), realSize(60));
        itemView.setLayoutParams(lpItemView);
        return new SelectPrivacyHolder(itemView).setAdapter(this);
    }

    @Override
    public void onBindViewHolder(SelectPrivacyHolder holder, int position) {
        holder.bindHolder(mData.get(position), position);
    }

    private int realSize(float s) {
        return ScaleUtil.INSTANCE().realSize(s);
    }

    private float realSizeF(float s) {
        return ScaleUtil.INSTANCE().realSizeF(s);
    }

    public class SelectPrivacyHolder extends KGHolder<SelectPrivacyHolder> implements View.OnClickListener {

        public final ImageView selectIvBg;
        private final ImageView checkIv;
        private final TextView messageTv;

        public SelectPrivacyHolder(View itemView) {
            super(itemView);
            RelativeLayout itemLayout = (RelativeLayout) itemView;
            Context context = itemView.getContext();
            selectIvBg = new ImageView(context);
            selectIvBg.setScaleType(ImageView.ScaleType.FIT_XY);
            // A generated id is needed because messageTv is placed with RIGHT_OF against this
            // view's id.
            selectIvBg.setId(VTools.getId());
            RelativeLayout.LayoutParams lpCheckIvBg = new RelativeLayout.LayoutParams(realSize(35), realSize(35));
            lpCheckIvBg.addRule(RelativeLayout.CENTER_VERTICAL);
            itemLayout.addView(selectIvBg, lpCheckIvBg);
            // The asset is sized to the square's pixel dimensions and made stretchable at the
            // current scale before it is set.
            ImgLoader.load("android_asset://sdk-privacy-policy/sdk__select_privacy_bg.png")
                    .asDrawable().size(lpCheckIvBg.width, lpCheckIvBg.height).transformDrawable(new TransformTo9Patch(ScaleUtil.INSTANCE().currentScale()) {
                        @Override
                        public int[] getDivX(int i) {
                            // Marks the stretch band at the centre of the width, for example a
                            // width of 36 gives {17, 18}; getDivY does the same for height.
                            return new int[]{i / 2 - 1, i / 2};
                        }

                        @Override
                        public int[] getDivY(int i) {
                            return new int[]{i / 2 - 1, i / 2};
                        }
                    }).into(selectIvBg);
            // Clicks on the background square are delivered to this holder as its OnClickListener.
            selectIvBg.setOnClickListener(this);
            checkIv = new ImageView(context);
            RelativeLayout.LayoutParams lpCheckIv = new RelativeLayout.LayoutParams(realSize(40), realSize(35));
            lpCheckIv.addRule(RelativeLayout.CENTER_VERTICAL);
            // With no horizontal rule the tick sits at the row's left edge over the square, drawn
            // on top because it is added later.
            itemLayout.addView(checkIv, lpCheckIv);
            ImgLoader.load("android_asset://sdk-privacy-policy/sdk__green_tick.png").into(checkIv);
            messageTv = new TextView(context);
            messageTv.setId(VTools.getId());
            messageTv.setMaxLines(2);
            messageTv.setGravity(Gravity.CENTER_VERTICAL);
            messageTv.setPadding(realSize(10), 0, realSize(30), 0);
            // The value is already in pixels, so COMPLEX_UNIT_PX keeps Android from applying a
            // second density conversion.
            messageTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(22));
            messageTv.setTextColor(Color.rgb(173, 164, 147));
            RelativeLayout.LayoutParams lpMessageTv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, realSize(60));
            lpMessageTv.addRule(RelativeLayout.RIGHT_OF, selectIvBg.getId());
            itemLayout.addView(messageTv, lpMessageTv);

        }

        public void bindHolder(SelectPrivacyData data, int position) {
            // INVISIBLE rather than GONE keeps the tick's slot in the layout, so toggling
            // selection moves nothing.
            checkIv.setVisibility(data.getSelectStatus() ? View.VISIBLE : View.INVISIBLE);
            messageTv.setText(data.getMessage());
        }


    }

    /**
     * Plain mutable model for one row; the adapter reads only selectStatus and message.
     */
    public static class SelectPrivacyData {

        private boolean selectStatus;
        private String message;
        private String link;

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
