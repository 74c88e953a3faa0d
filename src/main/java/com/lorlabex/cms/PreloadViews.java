/*
 * Keeps the CMS browser views built ahead of time, one field per known view id, plus first-in
 * first-out queues of pop-up web views and their ids. Callers turn short names into view ids with
 * map2ViewId, then create, look up or destroy a view by id through findBrowserViewById and
 * setBrowserView, which hold the id-to-field mapping. flagAllCurrentActivityView must run before
 * removeActivityViewIfFlag, since it records which views exist so the later call finishes just
 * those. reset finishes every field and pop view.
 */
package com.lorlabex.cms;

import android.view.ViewGroup;

import androidx.collection.ArrayMap;

import com.lorlabex.cms.views.KGBrowserView;
import com.lorlabex.cms.views.KGGiftView;
import com.lorlabex.cms.views.KGPopWebView;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PreloadViews {

    /**
     * Each field holds the one live view for its id or null; setBrowserView writes them by id, and
     * a null field makes preCreateBrowserView build a new view.
     */
    public KGBrowserView mActivityView,
            mActivity2View,
            mAnniversaryView,
            mReserveView,
            mLotteryView,
            mPersonGiftView,
            mExpandsionView,
            mGoldActivityView;

    /**
     * mGiftView has no view id, so no id-based method reads or writes it and only reset finishes
     * it.
     */
    public KGGiftView mGiftView;

    /**
     * Pop views go first, then each non-null field is finished and nulled so later lookups return
     * null; the flag map is left untouched.
     */
    public void reset() {
        recyclePopWebView();
        if (mActivityView != null) {
            mActivityView.finish();
            mActivityView = null;
        }
        if (mActivity2View != null) {
            mActivity2View.finish();
            mActivity2View = null;
        }
        if (mAnniversaryView != null) {
            mAnniversaryView.finish();
            mAnniversaryView = null;
        }
        if (mReserveView != null) {
            mReserveView.finish();
            mReserveView = null;
        }
        if (mGiftView != null) {
            mGiftView.finish();
            mGiftView = null;
        }

        if (mPersonGiftView != null) {
            mPersonGiftView.finish();
            mPersonGiftView = null;
        }

        if (mLotteryView != null) {
            mLotteryView.finish();
            mLotteryView = null;
        }

        if (mExpandsionView != null) {
            mExpandsionView.finish();
            mExpandsionView = null;
        }

        if (mGoldActivityView != null) {
            mGoldActivityView.finish();
            mGoldActivityView = null;
        }
    }

    /**
     * Snapshot from view id to the view present when flagAllCurrentActivityView ran; created
     * lazily, so it stays null until a non-null view is first flagged.
     */
    private Map<String, KGBrowserView> mAllCurrentActivity;
    /**
     * Both queues are set to null, not just emptied, so hasPopWebView and hasPopViewIds report
     * false afterwards.
     */
    private void recyclePopWebView() {
        if (mPopWebView != null) {
            for (KGPopWebView webView : mPopWebView) {
                webView.finish();
            }
            mPopWebView.clear();
            mPopWebView = null;
        }

        if (mPopViewIds != null) {
            mPopViewIds.clear();
            mPopViewIds = null;
        }

    }

    /**
     * Null fields are skipped and an id already in the map is overwritten with the current view;
     * the personalized gift view and mGiftView are never flagged.
     */
    void flagAllCurrentActivityView() {
        addCurrentActivity2Map("cms_activity", mActivityView);
        addCurrentActivity2Map("cms_activity2", mActivity2View);
        addCurrentActivity2Map("cms_anniversary", mAnniversaryView);
        addCurrentActivity2Map("cms_reservation", mReserveView);
        addCurrentActivity2Map("cms_lottery", mLotteryView);
        addCurrentActivity2Map("koaExpansion202007", mExpandsionView);
        addCurrentActivity2Map("gold_activity", mGoldActivityView);
    }

    /**
     * Removing an id here keeps that view alive through the next removeActivityViewIfFlag; with no
     * map or an unknown id nothing happens.
     */
    void removeActivityViewFlag(String viewId) {
        if (mAllCurrentActivity != null) {
            mAllCurrentActivity.remove(viewId);
        }
    }

    private void addCurrentActivity2Map(String type, KGBrowserView browser) {
        if (type == null || browser == null) {
            return;
        }

        if (mAllCurrentActivity == null) {
            mAllCurrentActivity = new ArrayMap<>();
        }

        mAllCurrentActivity.put(type, browser);
    }

    // Finishes every flagged activity view and clears the matching field
    void removeActivityViewIfFlag() {
        // The loop does not change the map (setBrowserView only writes fields), so iterating the
        // entry set is not disturbed; the map is cleared afterwards.
        if (mAllCurrentActivity != null && !mAllCurrentActivity.isEmpty()) {
            Set<Map.Entry<String, KGBrowserView>> entries = mAllCurrentActivity.entrySet();
            for (Map.Entry<String, KGBrowserView> entry : entries) {
                KGBrowserView browser = entry.getValue();
                browser.finish();

                // The field is cleared by id whatever view it holds now, even if it was replaced
                // after flagging.
                setBrowserView(null, entry.getKey());
            }
            mAllCurrentActivity.clear();
        }
    }


    /**
     * Two separate queues filled by addPopView and addPopViewId and polled separately, so nothing
     * ties the nth view to the nth id; each list is null when empty.
     */
    private List<KGPopWebView> mPopWebView;
    private List<String> mPopViewIds;

    public void addPopView(KGPopWebView view) {
        if (mPopWebView == null) {
            mPopWebView = new ArrayList<>();
        }
        mPopWebView.add(view);
    }

    public void addPopViewId(String id) {
        if (mPopViewIds == null) {
            mPopViewIds = new ArrayList<>();
        }
        mPopViewIds.add(id);
    }

    /**
     * Takes from the head, so after adding A then B two calls return A then B and a third returns
     * null; emptying the list sets it to null to match hasPopWebView.
     */
    public KGPopWebView pollPopView() {
        KGPopWebView view = null;
        if (mPopWebView != null && !mPopWebView.isEmpty()) {
            view = mPopWebView.remove(0);
            if (mPopWebView.isEmpty()) {
                mPopWebView = null;
            }
        }
        return view;
    }

    public String pollPopViewId() {
        String id = null;
        if (mPopViewIds != null && !mPopViewIds.isEmpty()) {
            id = mPopViewIds.remove(0);
            if (mPopViewIds.isEmpty()) {
                mPopViewIds = null;
            }
        }
        return id;
    }

    public boolean hasPopWebView() {
        return mPopWebView != null && !mPopWebView.isEmpty();
    }

    public boolean hasPopViewIds() {
        return mPopViewIds != null && !mPopViewIds.isEmpty();
    }

    /**
     * info must not be null since isShowEntrance is read directly. A shown entrance with no
     * existing view builds one at UIUtil screen width and height, tagged with viewId; an existing
     * view is kept, so repeated calls do not rebuild. A hidden entrance finishes any existing view
     * and clears its field. An unknown viewId builds a view that setBrowserView cannot store.
     */
    void preCreateBrowserView(KGCmsInfo info, String viewId, String url) {
        KGBrowserView browser = findBrowserViewById(viewId);

        if (info.isShowEntrance) {
            if (browser == null) {
                browser = new KGBrowserView(KGTools.getActivity(), url, info.type);
                browser.setLayoutParams(new ViewGroup.LayoutParams(UIUtil.scWidth(), UIUtil.scHeight()));
                browser.setWindowIdentifier(viewId);
                setBrowserView(browser, viewId);
            }
        } else {
            if (browser != null) {
                browser.finish();
                setBrowserView(null, viewId);
            }
        }
    }

    /**
     * An unknown id or empty slot does nothing, and the id stays in the flag map.
     */
    public void destroyBrowserView(String viewId) {
        KGBrowserView browser = findBrowserViewById(viewId);
        if (browser != null) {
            browser.finish();
            setBrowserView(null, viewId);
        }
    }

    /**
     * Translates a short outside name into a view id, for example "prg" gives
     * "cms_personalized_gift"; any other name, null included, returns an id no field matches, so
     * findBrowserViewById gives null for it.
     */
    String map2ViewId(String data) {
        if ("activity".equals(data)) {
            return "cms_activity";
        } else if ("activity2".equals(data)) {
            return "cms_activity2";
        } else if ("anniversary".equals(data)) {
            return "cms_anniversary";
        } else if ("reservation".equals(data)) {
            return "cms_reservation";
        } else if ("lottery".equals(data)) {
            return "cms_lottery";
        } else if ("prg".equals(data)) {
            return "cms_personalized_gift";
        } else if ("koaExpansion202007".equals(data)) {
            return "koaExpansion202007";
        } else if ("gold_activity".equals(data)) {
            return "gold_activity";
        }
        return "";
    }

    /**
     * Each check calls equals on the constant, so a null or unknown id returns null without
     * throwing.
     */
    public KGBrowserView findBrowserViewById(String wId) {
        if ("cms_activity".equals(wId)) {
            return mActivityView;
        } else if ("cms_activity2".equals(wId)) {
            return mActivity2View;
        } else if ("cms_anniversary".equals(wId)) {
            return mAnniversaryView;
        } else if ("cms_reservation".equals(wId)) {
            return mReserveView;
        } else if ("cms_lottery".equals(wId)) {
            return mLotteryView;
        } else if ("cms_personalized_gift".equals(wId)) {
            return mPersonGiftView;
        } else if ("koaExpansion202007".equals(wId)) {
            return mExpandsionView;
        } else if ("gold_activity".equals(wId)) {
            return mGoldActivityView;
        }
        return null;
    }

    /**
     * Passing null clears the slot; an unknown id changes nothing.
     */
    private void setBrowserView(KGBrowserView view, String wId) {
        if ("cms_activity".equals(wId)) {
            mActivityView = view;
        } else if ("cms_activity2".equals(wId)) {
            mActivity2View = view;
        } else if ("cms_anniversary".equals(wId)) {
            mAnniversaryView = view;
        } else if ("cms_reservation".equals(wId)) {
            mReserveView = view;
        } else if ("cms_lottery".equals(wId)) {
            mLotteryView = view;
        } else if ("cms_personalized_gift".equals(wId)) {
            mPersonGiftView = view;
        } else if ("koaExpansion202007".equals(wId)) {
            mExpandsionView = view;
        } else if ("gold_activity".equals(wId)) {
            mGoldActivityView = view;
        }
    }

}
