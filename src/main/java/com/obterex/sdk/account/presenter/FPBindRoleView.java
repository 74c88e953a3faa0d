/*
 * Shows a full-screen panel that slides in from the right, pairing an empty left half with a
 * BindRoleView built from the current FPUser on the right half. Confirming fires the bind-role
 * success callback through CallbackManager and closes the fp-user-center group. Closing from the
 * toolbar also closes the group and logs a cancel event through FunBiUtils. Its own
 * closeCurrentView slides the panel out to the right and detaches it from its parent.
 */
package com.obterex.sdk.account.presenter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.FunBiUtils;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.milavia.sdk.base.widget.fun_view.FunViewGroup;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.impl.AccountManager;
import com.obterex.sdk.account.impl.CallbackManager;
import com.obterex.sdk.account.utils.AnimationUtils;
import com.obterex.sdk.account.view.login.BindRoleView;

public class FPBindRoleView extends FunViewGroup<FPBindRoleView> {
    private static final String PAGE_ID = "fp-bind-role";

    public FPBindRoleView(Context context) {
        super(context);
        super.setAxureSize(1332, 750);
        setGroupAndViewId("fp-user-center", PAGE_ID);
        setCancelable(true);
        initView();
    }

    public static void showView() {
        ThreadUtil.runOnUI(() -> {
            FPBindRoleView bindRoleView = new FPBindRoleView(FunSdk.getActivity());
            FunViewManager.showView(bindRoleView);
            bindRoleView.startAnimation(AnimationUtils.inFromRightAnimation());
        });
    }

    private void initView() {
        LinearLayout groupLayout = new LinearLayout(getContext());
        groupLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        groupLayout.setOrientation(LinearLayout.HORIZONTAL);

        View sloganView = new View(getContext());
        LinearLayout.LayoutParams sloganParams = new LinearLayout.LayoutParams(-1, -1);
        // Both children use MATCH_PARENT width with weight 1, and LinearLayout splits the overflow
        // equally between them. On a 1000 px row each ends up 500 px wide, so the empty view fills
        // the left half.
        sloganParams.weight = 1;
        groupLayout.addView(sloganView, sloganParams);

        FPUser role = AccountManager.getInstance().getFpUser();
        BindRoleView bindRoleView = new BindRoleView(getContext(), role);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(-1, -1);
        contentParams.weight = 1;
        groupLayout.addView(bindRoleView, contentParams);

        addView(groupLayout);

        bindRoleView.setOnViewListener(new BindRoleView.OnViewListener() {
            @Override
            public void onConfirm() {
                // 触发sdk回调
                CallbackManager.getInstance().setBindRoleSuccess();

                //关闭
                FunViewManager.closeAllView("fp-user-center");
            }

            @Override
            public void onToolbarClosed() {
                // Closes by group id, then records the cancel through FunBiUtils.clickBindCancel.
                FunViewManager.closeAllView("fp-user-center");
                FunBiUtils.clickBindCancel();
            }
        });
    }

    @Override
    public void closeCurrentView() {
        startAnimation(AnimationUtils.outToRightAnimation());
        // Removal is posted to the view's message queue after the slide-out animation starts,
        // rather than done inline; if the parent is not a ViewGroup, nothing is removed.
        post(() -> {
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(FPBindRoleView.this.viewImpl());
            }
        });
    }
}
