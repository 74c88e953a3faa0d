/*
 * Base for a pop-up of selectable privacy items: subclasses build the views in initView, which
 * this constructor calls, and mark every item in setAllSelected. toGameTv and agreeTv both call
 * agreePrivacy, and agreeTv then also selects all items. closeIv opens a KGPrivacyPopView, and the
 * back key does nothing.
 */
package com.lorlabex.privacy.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlabex.privacy.KGPrivacy;
import com.lorlabex.privacy.impl.view.KGPrivacyPopView;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import org.json.JSONArray;

public abstract class KGSelectPrivacyPopView extends KGViewGroup implements View.OnClickListener, OnItemClickListener {

    protected ImageView closeIv;
    protected TextView agreeTv, toGameTv;
    protected JSONArray mPrivacyArray;

    public KGSelectPrivacyPopView(JSONArray array) {
        super(KGTools.getActivity());
        this.setWindowGroup(KGPrivacy.class.getName());
        this.mPrivacyArray = array;

        // Called before subclass field initializers run, so initView must not depend on them.
        initView();
    }

    public abstract void initView();

    public abstract void setAllSelected();

    @Override
    public void onClick(View v) {
        if (v == toGameTv) {
            KGPrivacy.getInstance().agreePrivacy();
        } else if (v == agreeTv) {
            KGPrivacy.getInstance().agreePrivacy();
            setAllSelected();
        } else if (v == closeIv) {
            KGPrivacyPopView messagePrivacyPopView = new KGPrivacyPopView(KGTools.getActivity());
            KGTools.showKGView(messagePrivacyPopView);
        }
    }

    @Override
    public void onBackPressed() {
    }
}
