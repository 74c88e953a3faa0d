/*
 * Builds a horizontal row of tabs from the config's tab list, one CusTabView per entry, and tracks
 * which tab is selected. setData creates the tab views, so it must run before any click or before
 * selectedTabView is called. Each setData call resets the selection to the first tab. A click goes
 * through onClick, which refreshes every tab's look and records the new index; only when the index
 * actually changes does it notify the listener and log a click event. When the orientation
 * changes, the row recomputes tab sizes from the screen width and text metrics and rebuilds itself
 * through setData.
 */
package com.lorlabex.cms.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.KGCMSConfig;
import com.lorlabex.cms.TabInfo;
import com.lorlabex.cms.utils.BiUtil;
import com.lorlabex.cms.utils.ScaleUtil;

import java.util.ArrayList;
import java.util.List;

public class CusTabLayout extends LinearLayout implements View.OnClickListener {

    private OnTabSelectedListener tabSelectedListener;
    private List<CusTabView> tabViews;
    private int currentTabIndex;

    private int mOrientation;

    public CusTabLayout(Context context) {
        super(context);
        // Forces left-to-right order so the first tab stays on the left even under a right-to-left
        // locale; only this constructor does so, and only on API 17 and later, where the call
        // exists.
        if (Build.VERSION.SDK_INT >= 17) {
            setLayoutDirection(LAYOUT_DIRECTION_LTR);
        }
        // Remembers the orientation at creation so onConfigurationChanged can tell a rotation
        // apart from other configuration changes.
        mOrientation = context.getResources().getConfiguration().orientation;
    }

    public CusTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mOrientation = context.getResources().getConfiguration().orientation;
    }

    public CusTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mOrientation = context.getResources().getConfiguration().orientation;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int old = mOrientation;
        mOrientation = newConfig.orientation;
        if (mOrientation != old) {
            if (!"as".equals(KGCMS.GAME_NAME)) {
                KGCMSConfig config = KGCMS.getInstance().getConfig();
                DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
                int screenWidth = displayMetrics.widthPixels;

                // The tabs share half the screen width, e.g. a 1080 px screen with 2 tabs gives
                // 1080 * 0.5 / 2 = 270 px per tab.
                int tabWidth = (int) (screenWidth * 0.5f / config.getTabInfos().size());
                int tabHeight;
                Paint paint = new Paint();
                paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, displayMetrics));
                float tvHeight = paint.descent() - paint.ascent();
                int paddingVer = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, displayMetrics);
                // One line of 13sp text plus 13dp of padding above and below, plus 1 px to offset
                // the int truncation; e.g. text height 45.6 and padding 39 give (int)(45.6 + 78) +
                // 1 = 124.
                tabHeight = (int) (tvHeight + 2 * paddingVer) + 1;

                if ("as".equals(KGCMS.GAME_NAME)) {
                    int width = ScaleUtil.realSize(572f * 2);
                    tabWidth = width / config.getTabInfos().size();
                    tabHeight = ScaleUtil.realSize(76);
                }
                // Rebuilding drops the old tab views and moves the selection back to the first
                // tab.
                setData(tabWidth, tabHeight);
            }
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener l) {
        tabSelectedListener = l;
    }

    public void setData(int tabWidth, int tabHeight) {

        KGCMSConfig config = KGCMS.getInstance().getConfig();

        // Any earlier selection is lost on every rebuild.
        currentTabIndex = 0;
        List<TabInfo> infos = config.getTabInfos();
        int count = infos.size();
        if (tabViews == null) {
            tabViews = new ArrayList<>(count);
        } else {
            // Clears both the children and the list so that view index and list index stay
            // matched.
            removeAllViews();
            tabViews.clear();
        }

        Context context = getContext();
        for (int i = 0; i < count; i++) {
            TabInfo info = infos.get(i);
            boolean selected = currentTabIndex == i;
            // Only the first tab gets the left-shaped artwork; every later tab uses the
            // right-shaped one.
            CusTabView tabView = new CusTabView(context, info, tabWidth, tabHeight, selected, i == 0 ? CusTabView.POSITION_LEFT : CusTabView.POSITION_RIGHT);
            LinearLayout.LayoutParams tabViewLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            addView(tabView, tabViewLp);
            tabViews.add(tabView);
            tabView.setOnClickListener(this);
        }
    }

    /**
     * Returns null before setData has run; an index outside the list throws from List.get.
     */
    public CusTabView getTabView(int index) {
        return tabViews == null ? null : tabViews.get(index);
    }

    @Override
    public void onClick(View v) {
        int size = tabViews.size();
        int old = currentTabIndex;
        CusTabView selectedTabView = null;
        for (int i = 0; i < size; i++) {
            CusTabView tabView = tabViews.get(i);
            // Compares by identity, so only the exact view that was clicked counts as selected.
            boolean selected = tabView == v;
            tabView.updateSelected(selected);
            if (selected) {
                currentTabIndex = i;
                selectedTabView = tabView;
            }
        }
        // Clicking the tab that is already selected only re-applies its look; the listener and the
        // event fire only on a real change.
        if (selectedTabView != null && currentTabIndex != old) {
            if (tabSelectedListener != null) {
                tabSelectedListener.onTabSelected(selectedTabView, currentTabIndex);
            }
            cmsTabClickBi(currentTabIndex);
        }
    }

    /**
     * Index 0 and index 1 log swapped event names when the game name is "as", in step with the
     * swapped labels in CusTabView; higher indices log nothing.
     */
    private void cmsTabClickBi(int index) {
        if (index == 0) {
            if ("as".equals(KGCMS.GAME_NAME))
                BiUtil.get().clickCmsTabView("recommend_click_event");
            else
                BiUtil.get().clickCmsTabView("news_click_event");
        }
        else if (index == 1) {
            if ("as".equals(KGCMS.GAME_NAME))
                BiUtil.get().clickCmsTabView("news_click_event");
            else
                BiUtil.get().clickCmsTabView("recommend_click_event");
        }
    }

    /**
     * Selects a tab like onClick but without notifying the listener or logging; if v is not in the
     * list, every tab is deselected and the index is unchanged.
     */
    void selectedTabView(CusTabView v) {
        int size = tabViews.size();
        for (int i = 0; i < size; i++) {
            CusTabView tabView = tabViews.get(i);
            boolean selected = tabView == v;
            tabView.updateSelected(selected);
            if (selected) {
                currentTabIndex = i;
            }
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(CusTabView view, int currentTabIndex);
    }
}
