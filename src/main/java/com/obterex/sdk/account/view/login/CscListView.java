/*
 * Shows country calling codes in a rounded white list. setData wraps the given CscCountry list in
 * a CscAdapter, whose rows show "+code" at the start and the country name at the end, above a thin
 * bottom divider. Rows are built in code on first use and then reused through a ViewHolder stored
 * in each row's tag.
 */
package com.obterex.sdk.account.view.login;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.obterex.sdk.account.bean.FPConfig;

import java.util.List;

public class CscListView extends ListView {

    FunSizeAdapter funSizeAdapter;

    public CscListView(Context context) {
        super(context);
        funSizeAdapter = FunSizeAdapter.obtain(1332, 750);
        initView();
    }

    /**
     * Rounded white card background; the built-in divider is set to zero height because each row
     * draws its own 1-pixel line.
     */
    private void initView() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(funSizeAdapter.realSize(20));
        drawable.setColor(Color.parseColor("#FFFFFFFF"));

        setBackground(drawable);
        setDividerHeight(0);
        setVerticalScrollBarEnabled(false);
        setFastScrollEnabled(false);
    }

    /**
     * Each call installs a new adapter holding the list reference. The list must be non-null,
     * because getCount calls size() on it.
     */
    public void setData(List<FPConfig.CscCountry> cscCountries) {
        setAdapter(new CscAdapter(cscCountries));
    }

    public class CscAdapter extends BaseAdapter {
        private final List<FPConfig.CscCountry> cscCountries;

        public CscAdapter(List<FPConfig.CscCountry> cscCountries) {
            this.cscCountries = cscCountries;
        }

        @Override
        public int getCount() {
            return cscCountries.size();
        }

        /**
         * getItem and getItemId carry no data (they return null and 0), so code that handles
         * clicks has to index the country list by position itself.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            FPConfig.CscCountry cscCountry = cscCountries.get(i);

            // A null convertView means there is no recycled row, so the row, its two labels and
            // the divider are created and the holder is stored as the tag. Otherwise the holder is
            // read back from the tag, and only the text is rebound below.
            if (view == null) {
                viewHolder = new ViewHolder();
                RelativeLayout relativeLayout = new RelativeLayout(getContext());
                // Every row is a fixed 80 units high.
                relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, funSizeAdapter.realSize(80)));
                viewHolder.cscText = new TextView(getContext());
                viewHolder.nameText = new TextView(getContext());

                viewHolder.cscText.setTextColor(Color.parseColor("#FF001111"));
                viewHolder.cscText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                viewHolder.cscText.setGravity(Gravity.CENTER);
                // Keep the "+code" text left-to-right even in RTL layouts
                viewHolder.cscText.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                RelativeLayout.LayoutParams csc = new RelativeLayout.LayoutParams(-2, -1);
                csc.setMarginStart(funSizeAdapter.realSize(30));
                relativeLayout.addView(viewHolder.cscText, csc);

                viewHolder.nameText.setTextColor(Color.parseColor("#FF001111"));
                viewHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                viewHolder.nameText.setGravity(Gravity.CENTER);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-2, -1);
                lp.setMarginEnd(funSizeAdapter.realSize(30));
                // The name is pinned to the end edge, while the code label has no alignment rule
                // and so sits at the start.
                lp.addRule(RelativeLayout.ALIGN_PARENT_END);
                relativeLayout.addView(viewHolder.nameText, lp);

                viewHolder.line = new View(getContext());
                // The height of 1 here is raw pixels and does not go through realSize.
                RelativeLayout.LayoutParams lpLin = new RelativeLayout.LayoutParams(-1, 1);
                lpLin.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                viewHolder.line.setBackgroundColor(Color.parseColor("#FFE1E1E1"));
                relativeLayout.addView(viewHolder.line, lpLin);
                relativeLayout.setTag(viewHolder);
                view = relativeLayout;
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.nameText.setText(cscCountry.name);
            // The code is prefixed with a plus sign, so a csc of 44 shows as +44.
            String text = "+" + cscCountry.csc;
            viewHolder.cscText.setText(text);
            return view;
        }

        class ViewHolder {
            TextView cscText;
            TextView nameText;
            View line;
        }
    }
}
