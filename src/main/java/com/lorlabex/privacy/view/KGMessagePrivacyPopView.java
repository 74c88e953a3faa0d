/*
 * Base for a privacy consent pop-up: subclasses build their views in initView, and the shared
 * click handler acts on whichever stored view was tapped. Agreeing closes every window in the
 * KGPrivacy group, logs the click, reports code 0 and saves the version. Declining or closing
 * exits the app, and each text link opens its policy page.
 */
package com.lorlabex.privacy.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlabex.privacy.KGPrivacy;
import com.lorlabex.privacy.util.BiUtil;
import com.lorlabex.tools.AppUtil;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.widget.KGViewGroup;

import org.json.JSONArray;

public abstract class KGMessagePrivacyPopView extends KGViewGroup implements View.OnClickListener {
    protected JSONArray mPrivacyArray;
    protected TextView mUsePrivacy, mPrivacyAgreement, mDisagreeTv, mAgreeTv;
    protected ImageView mCloseIv;
    private long version;

    public KGMessagePrivacyPopView(JSONArray array, long version) {
        super(KGTools.getActivity());
        this.setWindowGroup(KGPrivacy.class.getName());
        this.mPrivacyArray = array;
        this.version = version;

        // Runs before any subclass constructor body or field initializer, so initView cannot rely
        // on fields the subclass sets there.
        initView();
    }

    public abstract void initView();

    @Override
    public void onClick(View v) {
        if (v == mDisagreeTv) {
            // 退出应用
            AppUtil.exitApp();
        } else if (v == mAgreeTv) {
            KGWindowManager.closeWindowsByGroup(KGPrivacy.class.getName());
            // 点击同意按钮
            BiUtil.clickPrivacyBtBI(1);
            KGPrivacy.getInstance().handlePrivacyCallback(0, "agree privacy");
            // The version is saved only on agreement, never on decline.
            SPUtil.putLong(KGTools.getActivity(), "last_global_privacy_version", version);
        } else if (v == mCloseIv) {
            AppUtil.exitApp();
        } else if (v == mUsePrivacy) {
            KGPrivacy.getInstance().openPrivacyWeb("TERMS_OF_USE");
        } else if (v == mPrivacyAgreement) {
            KGPrivacy.getInstance().openPrivacyWeb("PRIVACY_POLICY");
        }
    }

    /**
     * Left empty so the back key cannot dismiss the pop-up without a choice.
     */
    @Override
    public void onBackPressed() {
    }

}
