/*
 * Shows the user center for the user currently held by AccountManager inside a UserCenterView, and
 * connects its listener to account APIs and other pages. Game and role lists are fetched with the
 * current user's session key; on failure an error is shown whose retry repeats the same request.
 * Switching account closes this page, clears the login and opens the login page. The email and
 * phone entries open their binding page at page 2 when that binding exists, otherwise page 1.
 * Closing slides the page out and detaches it on a later UI loop pass.
 */
package com.obterex.sdk.account.presenter;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.milavia.sdk.base.widget.fun_view.FunViewGroup;
import com.obterex.sdk.account.api.FPAccountAPI;
import com.obterex.sdk.account.bean.FPGame;
import com.obterex.sdk.account.bean.FPGameRole;
import com.obterex.sdk.account.bean.FPResult;
import com.obterex.sdk.account.impl.AccountManager;
import com.obterex.sdk.account.utils.AnimationUtils;
import com.obterex.sdk.account.view.user_center.UserCenterView;

import java.util.List;

public class FPUserCenterView extends FunViewGroup<FPUserCenterView> {

    private static final String PAGE_ID = "fp-user-center";
    /**
     * Only forwarded to UserCenterView; showView fills it from its roleID argument.
     */
    private final long fpid;

    public FPUserCenterView(Context context, long fpid) {
        super(context);
        super.setAxureSize(1332, 750);
        setGroupAndViewId("fp-user-center", PAGE_ID);
        setCancelable(true);
        this.fpid = fpid;
        initView();
    }

    /**
     * Builds and attaches on the UI thread, on FunSdk's current activity, with a slide-in from the
     * right.
     */
    public static void showView(long roleID) {
        ThreadUtil.runOnUI(() -> {
            FPUserCenterView view = new FPUserCenterView(FunSdk.getActivity(), roleID);
            FunViewManager.showView(view);
            view.startAnimation(AnimationUtils.inFromRightAnimation());
        });
    }

    private void initView() {
        LinearLayout groupLayout = new LinearLayout(getContext());
        groupLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        groupLayout.setOrientation(LinearLayout.HORIZONTAL);

        // The user is read once here, while each listener method reads getFpUser again when
        // called, so requests use the session key current at that moment.
        UserCenterView userCenterView = new UserCenterView(getContext(),
                AccountManager.getInstance().getFpUser(), fpid);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        groupLayout.addView(userCenterView, layoutParams);

        addView(groupLayout);

        userCenterView.setViewListener(new UserCenterView.UserCenterListener() {
            @Override
            public void onSwitchAccount() {
                // Order matters: this page is closed and the login cleared before the login page
                // is shown.
                FunViewManager.closeView("fp-user-center", "fp-user-center");
                AccountManager.getInstance().clearCurrentLogin();
                FPLoginView.showLoginView(1, null, 10086, true);
            }

            @Override
            public void onBackPress() {
                closeCurrentView();
            }

            @Override
            public void getGameList() {
                FPAccountAPI.getGames(AccountManager.getInstance().getFpUser().sessionKey,
                        new FPAccountAPI.ApiCallback<List<FPGame>>() {
                            @Override
                            public void onResult(FPResult<List<FPGame>> result) {
                                if (result.code == 0) {
                                    userCenterView.updateGameList(result.data);
                                } else {
                                    // The retry calls getGameList again, which re-reads the
                                    // session key; each retry is a new request.
                                    userCenterView.showErr(() -> getGameList());
                                }
                            }
                        });
            }

            @Override
            public void getRoleList(FPGame game) {
                FPAccountAPI.getRoles(game.appId, AccountManager.getInstance().getFpUser().sessionKey,
                        new FPAccountAPI.ApiCallback<List<FPGameRole>>() {
                            @Override
                            public void onResult(FPResult<List<FPGameRole>> result) {
                                if (result.code == 0) {
                                    userCenterView.updateRoleList(result.data);
                                } else {
                                    // The retry captures the same game, so it reloads roles for
                                    // that game's appId.
                                    userCenterView.showErr(() -> getRoleList(game));
                                }
                            }
                        });
            }

            @Override
            public void openEmail() {
                int page;
                // Page 2 when an email is bound now (102 = email), otherwise page 1. openPhone below
                // applies the same rule to the phone (101).
                if (AccountManager.getInstance().getFpUser().getBindInfo(102) != null) {
                    page = 2;
                } else {
                    page = 1;
                }
                FPBindEmailView.showView(page);
            }

            @Override
            public void openPhone() {
                int type;
                if (AccountManager.getInstance().getFpUser().getBindInfo(101) != null) {
                    type = 2;
                } else {
                    type = 1;
                }
                FPBindPhoneView.showView(type);
            }

            @Override
            public void openPolicy() {

            }

            @Override
            public void deleteAccount() {

            }
        });
    }

    @Override
    public void closeCurrentView() {
        startAnimation(AnimationUtils.outToRightAnimation());

        // The detach is posted so it runs after the slide-out has started; it is skipped if the
        // page has no ViewGroup parent.
        this.post(() -> {
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(viewImpl());
            }
        });
    }
}
