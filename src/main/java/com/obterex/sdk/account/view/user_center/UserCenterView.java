/*
 * Builds a full-screen user-center overlay in code: a dimmed mask, a narrow left panel with the
 * app icon, the user's display name, a switch-account button and two tabs, and a wider right
 * panel. The right panel holds account, game, role and setting lists in one area, and
 * selectRightView shows them one at a time. The host supplies a UserCenterListener and receives
 * callbacks for navigation, binding rows and data requests. It answers game and role requests by
 * calling updateGameList, updateRoleList or showErr. The constructor builds the views and then
 * subscribes to bind-success events, so the email and phone rows are rebuilt from AccountManager's
 * current user; onDetachedFromWindow drops that subscription.
 */
package com.obterex.sdk.account.view.user_center;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.event_dispatch.FunEventHandler;
import com.milavia.sdk.base.utils.AppUtils;
import com.milavia.sdk.base.utils.FunBiUtils;
import com.milavia.sdk.base.utils.FunLanguageUtils;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.obterex.sdk.account.bean.FPGame;
import com.obterex.sdk.account.bean.FPGameRole;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.impl.AccountManager;
import com.obterex.sdk.account.notify.EventHandler;
import com.obterex.sdk.account.utils.FPHelper;
import com.obterex.sdk.account.utils.FPToast;
import com.obterex.sdk.account.view.user_center.item.AccountAdapter;
import com.obterex.sdk.account.view.user_center.item.AccountData;
import com.obterex.sdk.account.view.user_center.item.GameAdapter;
import com.obterex.sdk.account.view.user_center.item.RoleAdapter;
import com.obterex.sdk.account.view.user_center.item.SettingAdapter;
import com.obterex.sdk.account.view.user_center.item.SettingData;
import com.obterex.sdk.account.view.widget.EmptyView;
import com.obterex.sdk.account.view.widget.NetWorkErrView;
import com.obterex.sdk.img_loader.ImgLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户中心界面
 */
public class UserCenterView extends RelativeLayout {
    /**
     * Besides supplying the name on the left panel, this user is read only for its fpUid, which
     * each analytics click sends as a string.
     */
    private final FPUser mUser;

    /**
     * Gear icon in the left panel; selectRightView compares against this reference to choose the
     * settings panel.
     */
    private ImageView ivSetting;
    private TextView btnSwitchAccount;
    private ImageView ivBack;

    /**
     * The four right-panel containers fill rlRight on top of each other and are switched so that
     * one is visible at a time.
     */
    private LinearLayout llAccount;
    private LinearLayout llGame;
    private LinearLayout llRole;
    private LinearLayout llSetting;

    private ImageView ivAccount;
    private ImageView ivGame;
    private TextView tvAccount;
    private TextView tvGame;

    private RelativeLayout rlRight;

    /**
     * These caches are replaced wholesale by updateGameList and updateRoleList. The game tab shows
     * mGameList at once, and a tap on a game filters mRoleList by app id.
     */
    private List<FPGame> mGameList = new ArrayList<>();
    private List<FPGameRole> mRoleList = new ArrayList<>();

    private RoleAdapter roleAdapter;
    private AccountAdapter accountAdapter;
    private GameAdapter gameAdapter;
    private SettingAdapter settingAdapter;

    private RecyclerView rvAccount;
    private NetWorkErrView netWorkErr;
    private EmptyView empty;

    private UserCenterListener userCenterListener;

    private List<AccountData> accountList = new ArrayList<>();
    private List<SettingData> settingList = new ArrayList<>();

    /**
     * Every realSize and realSizeF call in this class scales through this one adapter, and
     * EmptyView and NetWorkErrView are given the same instance.
     */
    FunSizeAdapter funSizeAdapter = FunSizeAdapter.obtain(1332, 750);

    private LinearLayout llAccountTab;
    private LinearLayout llGameTab;

    /**
     * Passed unchanged to RoleAdapter.
     */
    private final long roleID;
    /**
     * Kept in a field so the same instance can be unregistered on detach.
     */
    private FunEventHandler.FunEventListener bindListener;

    public UserCenterView(Context context, FPUser fpUser, long roleID) {
        super(context);
        this.mUser = fpUser;
        this.roleID = roleID;
        // initView must run before registerEventHandler, because a bind event calls
        // refreshBindInfo, which writes to the accountAdapter that initView creates.
        initView(fpUser);
        registerEventHandler();
    }

    /**
     * 初始化view
     *
     * @param fpUser fpuser
     */
    private void initView(FPUser fpUser) {
        Context context = getContext();

        RelativeLayout.LayoutParams lpBg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lpBg.addRule(RelativeLayout.ALIGN_PARENT_START);
        } else {
            lpBg.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        // The mask is added first so every later child draws above it. It fills the whole view,
        // and taps on it act like the back arrow.
        View maskView = new View(context);
        maskView.setBackgroundColor(Color.parseColor("#90000000"));
        addView(maskView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        rlRight = new RelativeLayout(context);
        // Generated ids let sibling views be placed relative to each other with START_OF or
        // LEFT_OF rules.
        rlRight.setId(FunResUtil.generateViewId());
        // With scWidth() of 1200, the right panel is 1200 * 2 / 3 = 800 and the left panel is
        // (int) (1200 * 0.23) = 276. The remaining strip on the start side is left to the mask and
        // the back arrow.
        int widthRight = funSizeAdapter.scWidth() * 2 / 3;

        int widthLeft = (int) (funSizeAdapter.scWidth() * 0.23);
        LayoutParams lpRight = new LayoutParams(widthRight, LayoutParams.MATCH_PARENT);

        // On API 17 and later, start and end rules follow the layout direction, so the panels swap
        // sides in right-to-left languages; older versions fall back to fixed right and left
        // rules.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lpRight.addRule(RelativeLayout.ALIGN_PARENT_END);
        } else {
            lpRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        addView(rlRight, lpRight);
        rlRight.setBackgroundColor(Color.parseColor("#F2F2F2"));
        //左右中间的分割线
        View vV = new View(context);
        vV.setId(FunResUtil.generateViewId());
        LayoutParams lpV = new LayoutParams(funSizeAdapter.realSize(1.0F), LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lpV.addRule(RelativeLayout.START_OF, rlRight.getId());
        } else {
            lpV.addRule(RelativeLayout.LEFT_OF, rlRight.getId());
        }
        addView(vV, lpV);
        vV.setBackgroundColor(Color.parseColor("#E8E8E8"));

        RelativeLayout rlLeft = new RelativeLayout(context);
        rlLeft.setId(FunResUtil.generateViewId());
        LayoutParams lpLeft = new LayoutParams(widthLeft, LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lpLeft.addRule(RelativeLayout.START_OF, vV.getId());
        } else {
            lpLeft.addRule(RelativeLayout.LEFT_OF, vV.getId());
        }
        addView(rlLeft, lpLeft);
        rlLeft.setBackgroundColor(Color.parseColor("#FFFFFF"));


        ivBack = new ImageView(context);
        // The back arrow sits outside the left panel, just before its start edge, near the top.
        RelativeLayout.LayoutParams layoutParamsBack = new RelativeLayout.LayoutParams(realSize(36), realSize(35));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParamsBack.addRule(RelativeLayout.START_OF, rlLeft.getId());
            layoutParamsBack.setMarginEnd(realSize(17));
        } else {
            layoutParamsBack.addRule(RelativeLayout.LEFT_OF, rlLeft.getId());
            layoutParamsBack.rightMargin = realSize(17);
        }

        layoutParamsBack.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParamsBack.topMargin = realSize(21);
        addView(ivBack, layoutParamsBack);
        ImgLoader.load("android_asset://user_center/fp__user_center_back.png").asDrawable().autoMirrored().into(ivBack);

        // Back navigation has two levels. While the role list is open, back returns to the game
        // list and hides the empty and error overlays raised for the role request; otherwise the
        // host's onBackPress runs. Nothing happens before a listener is set.
        ivBack.setOnClickListener(v -> {
            if (userCenterListener != null) {
                if (llRole.getVisibility() == VISIBLE) {
                    llRole.setVisibility(GONE);
                    llGame.setVisibility(VISIBLE);
                    if (empty != null) {
                        empty.setVisibility(GONE);
                    }
                    if (netWorkErr != null) {
                        netWorkErr.setVisibility(GONE);
                    }
                } else {
                    userCenterListener.onBackPress();
                }
            }
        });
        // Setting even a null click listener makes the view clickable, so taps on the left panel
        // are consumed there instead of reaching the mask behind it.
        rlLeft.setOnClickListener(null);
        // The mask repeats the back arrow's logic, so a tap outside the panels behaves like back.
        maskView.setOnClickListener(v -> {
            if (userCenterListener != null) {
                if (llRole.getVisibility() == VISIBLE) {
                    llRole.setVisibility(GONE);
                    llGame.setVisibility(VISIBLE);
                    if (empty != null) {
                        empty.setVisibility(GONE);
                    }
                    if (netWorkErr != null) {
                        netWorkErr.setVisibility(GONE);
                    }
                } else {
                    userCenterListener.onBackPress();
                }
            }
        });

        ivSetting = new ImageView(context);
        RelativeLayout.LayoutParams lpSetting = new RelativeLayout.LayoutParams(realSize(50), realSize(50));
        lpSetting.addRule(RelativeLayout.ALIGN_PARENT_END);
        lpSetting.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lpSetting.setMarginEnd(realSize(10));
        lpSetting.topMargin = realSize(10);
        rlLeft.addView(ivSetting, lpSetting);

        // A grey block as tall as the tab column, placed at the bottom of the left panel; the tab
        // column is added later and draws over it.
        View vBottomBg = new View(context);
        RelativeLayout.LayoutParams lpBottomBg = new RelativeLayout.LayoutParams(rlLeft.getLayoutParams().width, realSize(236));
        lpBottomBg.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpBottomBg.addRule(RelativeLayout.ALIGN_PARENT_START);
        vBottomBg.setBackgroundColor(Color.parseColor("#F2F2F2"));
        rlLeft.addView(vBottomBg, lpBottomBg);

        // The tab column is added to the root rather than to rlLeft, so it can be wider than the
        // left panel. In unscaled units its height of 236 equals its stacked children: a divider
        // of 1, a tab of 117, a divider of 1 and a tab of 117.
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        // rlLeft.getLayoutParams().width is the explicit widthLeft set above, not a measured size,
        // so it is usable before any layout pass.
        RelativeLayout.LayoutParams lpLL = new RelativeLayout.LayoutParams(rlLeft.getLayoutParams().width + realSize(8), realSize(236));
        lpLL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpLL.addRule(RelativeLayout.ALIGN_START, rlLeft.getId());
        addView(ll, lpLL);

        // One LayoutParams object serves both dividers.
        RelativeLayout.LayoutParams lpViewSetting = new RelativeLayout.LayoutParams(rlLeft.getLayoutParams().width, realSize(1));
        lpViewSetting.addRule(RelativeLayout.ALIGN_PARENT_START);
        //添加在账号Tab上方的分割线
        View viewSetting = new View(context);
        viewSetting.setBackgroundColor(Color.parseColor("#EBEBEB"));
        //添加在账号Tab与游戏Tab之间的分割线
        View viewSetting2 = new View(context);
        viewSetting2.setBackgroundColor(Color.parseColor("#EBEBEB"));
        ll.addView(viewSetting, lpViewSetting);

        llAccountTab = new LinearLayout(context);
        llAccountTab.setId(FunResUtil.generateViewId());
        llAccountTab.setOrientation(LinearLayout.HORIZONTAL);
        llAccountTab.setGravity(Gravity.CENTER);
        // Both tabs use these params, which are realSize(7) wider than the left panel.
        RelativeLayout.LayoutParams lpAccount = new RelativeLayout.LayoutParams(rlLeft.getLayoutParams().width + realSize(7), realSize(117));
        lpAccount.addRule(RelativeLayout.ALIGN_PARENT_START);
        ll.addView(llAccountTab, lpAccount);
        //添加在AccountView下方的分割线
        ll.addView(viewSetting2, lpViewSetting);

        llGameTab = new LinearLayout(context);
        llGameTab.setId(FunResUtil.generateViewId());
        llGameTab.setOrientation(LinearLayout.HORIZONTAL);
        llGameTab.setGravity(Gravity.CENTER);
        ll.addView(llGameTab, lpAccount);

        // The start margin separates each tab's icon from its label; both labels share these
        // params.
        RelativeLayout.LayoutParams lpTab = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpTab.setMarginStart(realSize(9));
        ivAccount = new ImageView(context);
        llAccountTab.addView(ivAccount, new RelativeLayout.LayoutParams(realSize(47), realSize(41)));

        tvAccount = new TextView(context);
        tvAccount.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(26));
        tvAccount.setTypeface(Typeface.DEFAULT_BOLD);
        tvAccount.setText(FunResUtil.getString("fp_account_ui__my_account"));
        llAccountTab.addView(tvAccount, lpTab);

        ivGame = new ImageView(context);
        llGameTab.addView(ivGame, new RelativeLayout.LayoutParams(realSize(47), realSize(41)));

        tvGame = new TextView(context);
        tvGame.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(26));
        tvGame.setTypeface(Typeface.DEFAULT_BOLD);
        tvGame.setText(FunResUtil.getString("fp_account_ui__my_game"));
        llGameTab.addView(tvGame, lpTab);
        //====================添加往左边的====================
        ImageView ivHead = new ImageView(context);
        ivHead.setId(FunResUtil.generateViewId());
        RelativeLayout.LayoutParams layoutParamsHead = new RelativeLayout.LayoutParams(realSize(162), realSize(162));
        layoutParamsHead.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParamsHead.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParamsHead.topMargin = realSize(57);
        rlLeft.addView(ivHead, layoutParamsHead);
        // The app's own icon serves as the avatar: a circular crop when a bitmap can be obtained,
        // otherwise the icon drawable as is.
        Bitmap iconBitMap = AppUtils.getIconBitMap(getContext());
        if (iconBitMap != null) {
            RoundedBitmapDrawable circularBitmapDrawable =
                    RoundedBitmapDrawableFactory.create(FunSdk.getActivity().getResources(), iconBitMap);
            circularBitmapDrawable.setCircular(true);
            ivHead.setImageDrawable(circularBitmapDrawable);
        } else {
            ivHead.setImageDrawable(AppUtils.getIcon(getContext()));
        }

        LinearLayout llName = new LinearLayout(context);
        llName.setId(FunResUtil.generateViewId());
        llName.setOrientation(LinearLayout.HORIZONTAL);
        llName.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams layoutParamsLLName = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, realSize(40));
        layoutParamsLLName.addRule(RelativeLayout.BELOW, ivHead.getId());
        layoutParamsLLName.topMargin = realSize(10);
        rlLeft.addView(llName, layoutParamsLLName);

        // A small square badge with a localized label on a dark background, drawn before the name.
        TextView tvUID = new TextView(context);
        tvUID.setTextColor(Color.WHITE);
        tvUID.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(23));
        tvUID.setTypeface(Typeface.DEFAULT_BOLD);
        tvUID.setGravity(Gravity.CENTER);
        //id bg
        tvUID.setBackgroundResource(FunResUtil.getDrawable("fp_user_center__black_bg"));
        tvUID.setText(FunResUtil.getString("fp_account_ui__account_id"));

        LayoutParams layoutParamsUID = new LayoutParams(realSize(34), realSize(34));
        layoutParamsUID.addRule(RelativeLayout.CENTER_VERTICAL);
        llName.addView(tvUID, layoutParamsUID);

        TextView tvName = new TextView(context);
        tvName.setId(FunResUtil.generateViewId());
        // The name is set once from the constructor's user; bind events do not change it.
        tvName.setText(fpUser.userDisplayName);
        tvName.setTextColor(Color.parseColor("#333333"));
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(26));
        tvName.setTypeface(Typeface.DEFAULT_BOLD);
        tvName.setGravity(RelativeLayout.CENTER_VERTICAL);

        LayoutParams layoutParamsName = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParamsName.setMarginStart(realSize(7));
        } else {
            layoutParamsName.leftMargin = realSize(7);
        }
        llName.addView(tvName, layoutParamsName);

        // ================middle================
        btnSwitchAccount = new TextView(context);
        // addRule replaces an earlier rule of the same verb and the later topMargin assignment
        // wins, so the button ends up below llName with a realSize(16) margin.
        RelativeLayout.LayoutParams layoutParamsBtnSwitchAccount = new RelativeLayout.LayoutParams(realSize(149), realSize(49));
        layoutParamsBtnSwitchAccount.addRule(RelativeLayout.BELOW, tvName.getId());
        layoutParamsBtnSwitchAccount.topMargin = realSize(20);
        layoutParamsBtnSwitchAccount.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParamsBtnSwitchAccount.addRule(RelativeLayout.BELOW, llName.getId());
        layoutParamsBtnSwitchAccount.topMargin = realSize(16);
        btnSwitchAccount.setTextColor(Color.parseColor("#C3C3C3"));

        btnSwitchAccount.setText(FunResUtil.getString("fp_account_ui__switch_account"));
        btnSwitchAccount.setGravity(Gravity.CENTER);
        btnSwitchAccount.setBackgroundResource(FunResUtil.getDrawable("fp_user_center__gray_btn"));
        rlLeft.addView(btnSwitchAccount, layoutParamsBtnSwitchAccount);
        btnSwitchAccount.setOnClickListener(v -> {
            if (userCenterListener != null) {
                userCenterListener.onSwitchAccount();
            }
        });

        // ======================添加往右边的=========================
        llSetting = new LinearLayout(context);
        llSetting.setOrientation(LinearLayout.VERTICAL);
        rlRight.addView(llSetting, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        llAccount = new LinearLayout(context);
        llAccount.setOrientation(LinearLayout.VERTICAL);
        rlRight.addView(llAccount, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        llGame = new LinearLayout(context);
        llGame.setOrientation(LinearLayout.VERTICAL);
        rlRight.addView(llGame, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        llRole = new LinearLayout(context);
        llRole.setOrientation(LinearLayout.VERTICAL);
        rlRight.addView(llRole, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // initRightViews must run before selectRightView, which toggles the containers it fills
        // and uses gameAdapter on the game branch. The account tab is the initial selection.
        initRightViews(context);


        // This first call runs before empty and netWorkErr exist, which is why selectRightView
        // checks them for null.
        selectRightView(llAccountTab);
        // Both overlays are added to rlRight after the lists so they draw above them, centered,
        // and start hidden. Their layout params are copied from the ones each view already
        // carries.
        empty = EmptyView.showEmpty(context, funSizeAdapter);
        empty.setVisibility(GONE);
        RelativeLayout.LayoutParams lpEmpty = new RelativeLayout.LayoutParams(empty.getLayoutParams());
        lpEmpty.addRule(RelativeLayout.CENTER_IN_PARENT);
        rlRight.addView(empty, lpEmpty);

        // No retry action yet; showErr supplies one when an error is shown.
        netWorkErr = NetWorkErrView.showNetWorkErr(context, funSizeAdapter, null);
        RelativeLayout.LayoutParams lpNetworkErr = new RelativeLayout.LayoutParams(netWorkErr.getLayoutParams());
        lpNetworkErr.addRule(RelativeLayout.CENTER_IN_PARENT);
        netWorkErr.setVisibility(GONE);
        rlRight.addView(netWorkErr, lpNetworkErr);

        // Each tab click switches the panel and reports a click event labelled with the section
        // and the user's uid.
        ivSetting.setOnClickListener(v -> {
            selectRightView(ivSetting);
            FunBiUtils.clickUserCenter("setting", String.valueOf(mUser.fpUid));
        });

        llAccountTab.setOnClickListener((v -> {
            selectRightView(llAccountTab);
            FunBiUtils.clickUserCenter("associated_account", String.valueOf(mUser.fpUid));
        }));
        llGameTab.setOnClickListener((v -> {
            selectRightView(llGameTab);
            FunBiUtils.clickUserCenter("my_game", String.valueOf(mUser.fpUid));
        }));
    }

    private void initRightViews(Context context) {
        // One params object is shared by all four lists, giving each a realSize(24) margin on
        // every side.
        RelativeLayout.LayoutParams lpList = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        int dp24 = realSize(24);
        lpList.setMargins(dp24, dp24, dp24, dp24);

        rvAccount = new RecyclerView(context);
        accountAdapter = new AccountAdapter(FunSdk.getActivity(), new AccountAdapter.AccountClickListener() {
            @Override
            public void onAccountClick(AccountData settingData) {
                if (userCenterListener != null) {
                    // Rows are identified by comparing their title with localized strings. This
                    // only works while refreshBindInfo builds the titles from the same resource
                    // keys.
                    if (settingData.title.equals(FunResUtil.getString("fp_account_ui__account_email"))) {
                        userCenterListener.openEmail();
                        FunBiUtils.clickUserCenter("email", String.valueOf(mUser.fpUid));
                    } else if (settingData.title.equals(FunResUtil.getString("fp_account_ui__account_phone"))) {
                        userCenterListener.openPhone();
                        FunBiUtils.clickUserCenter("phone_number", String.valueOf(mUser.fpUid));
                    }
                }
            }
        });
        rvAccount.setAdapter(accountAdapter);
        rvAccount.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        llAccount.addView(rvAccount, lpList);
        // This call must follow the accountAdapter assignment above, since refreshBindInfo pushes
        // its rows into that adapter.
        refreshBindInfo();
        //Setting
        RecyclerView rvSetting = new RecyclerView(context);
        settingAdapter = new SettingAdapter(FunSdk.getActivity(), new SettingAdapter.SettingClickListener() {
            @Override
            public void onSettingClick(SettingData settingData) {
                // Setting taps are ignored until a listener is set, even though neither action
                // calls it; only the privacy row is reported to analytics.
                if (userCenterListener != null) {
                    if (settingData.title.equals(FunResUtil.getString("fp_account_ui__setting_privacy"))) {
                        FunBiUtils.clickUserCenter("privacy", String.valueOf(mUser.fpUid));
                        FPHelper.openPrivacyAgreement(getContext());
                    } else if (settingData.title.equals(FunResUtil.getString("fp_account_ui__setting_user_agree"))) {
                        FPHelper.openUserAgreement(getContext());
                    }
                }
            }
        });
        rvSetting.setAdapter(settingAdapter);
        rvSetting.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        llSetting.addView(rvSetting, lpList);

        // The settings list holds these two fixed rows and is filled once.
        SettingData settingPrivacy = new SettingData(FunResUtil.getString("fp_account_ui__setting_privacy"), "", "android_asset://fp_res/fp__setting_privacy.png");
        SettingData settingUserAgree = new SettingData(FunResUtil.getString("fp_account_ui__setting_user_agree"), "", "android_asset://fp_res/fp__setting_user.png");

        settingList.add(settingPrivacy);
        settingList.add(settingUserAgree);

        settingAdapter.updateList(settingList);

        //game
        RecyclerView rvGame = new RecyclerView(context);
        gameAdapter = new GameAdapter(FunSdk.getActivity(), game -> {
            //点击Game item事件，禁用和不禁用的不同操作
            if (game.role_count == 0) { //禁用，给出提示
                FPToast.show(FunResUtil.getString("fp_account_ui__system_maintain"), false);
            } else {
                // roleAdapter is assigned later in this method; the lambda runs only on a click,
                // after construction has finished.
                List<FPGameRole> fpGameRoles = new ArrayList<>();
                roleAdapter.setGameInfo(game);
                // Roles come from the cached mRoleList, filtered by app_id. They are fetched
                // through the listener whenever no cached role matches this game.
                if (!mRoleList.isEmpty()) {
                    for (FPGameRole role : mRoleList) {
                        if (role.app_id.equals(game.appId)) {
                            fpGameRoles.add(role);
                        }
                    }
                    // Example: with cached roles for app ids A and B, tapping game B shows only
                    // B's roles and sends no request. With only A's roles cached, tapping B sets
                    // an empty list and falls through to getRoleList.
                    roleAdapter.updateList(fpGameRoles);
                }
                if (fpGameRoles.isEmpty()) {
                    if (userCenterListener != null) {
                        userCenterListener.getRoleList(game);
                    }
                }
                // The panels are swapped right after the request. Its reply is applied by
                // updateRoleList only while llRole is still visible.
                llGame.setVisibility(GONE);
                llRole.setVisibility(VISIBLE);
            }
        });
        rvGame.setAdapter(gameAdapter);
        rvGame.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        llGame.addView(rvGame, lpList);

        //role
        RecyclerView rvRole = new RecyclerView(context);
        roleAdapter = new RoleAdapter(FunSdk.getActivity(), roleID);
        rvRole.setAdapter(roleAdapter);
        rvRole.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        llRole.addView(rvRole, lpList);

    }

    /**
     * 设置 的Tab可见(为selectView)，account,game,setting隐藏
     *
     * @param selectView 标签值
     */
    private void selectRightView(View selectView) {

        // The overlays are hidden on every switch, so an empty or error state does not carry over
        // to another panel.
        if (netWorkErr != null) {
            netWorkErr.setVisibility(GONE);
        }
        if (empty != null) {
            empty.setVisibility(GONE);
        }
        // Everything starts in its unselected look, and the matching branch below overrides only
        // the selected control.
        String ivSettingRes = "android_asset://user_center/fp__user_center_setting_normal.png";
        int accountColor = Color.parseColor("#999999");
        int gameColor = Color.parseColor("#999999");
        String ivAccountRes = "android_asset://user_center/fp__user_center_account_icon_normal.png";
        String ivGameRes = "android_asset://user_center/fp__user_center_game_icon_normal.png";
        int accountBg = 0;
        int gameBg = 0;

        if (selectView == ivSetting) {
            ivSettingRes = "android_asset://user_center/fp__user_center_setting_selected.png";
            llAccount.setVisibility(GONE);
            llGame.setVisibility(GONE);
            llSetting.setVisibility(VISIBLE);
            llRole.setVisibility(GONE);
        } else if (selectView == llAccountTab) {
            accountColor = Color.parseColor("#FE6917");
            ivAccountRes = "android_asset://user_center/fp__user_center_account_icon_selected.png";
            // In right-to-left languages the tab uses a separate background resource.
            accountBg = FunLanguageUtils.isLTR() ? FunResUtil.getDrawable("fp_user_center__tab_selected")
                    : FunResUtil.getDrawable("fp_user_center__tab_selected_rtl");
            llAccount.setVisibility(VISIBLE);
            llGame.setVisibility(GONE);
            llSetting.setVisibility(GONE);
            llRole.setVisibility(GONE);
        } else if (selectView == llGameTab) {
            // Every selection of the game tab asks the host for a fresh list and meanwhile shows
            // the cached one; the reply comes back through updateGameList.
            if (userCenterListener != null) {
                userCenterListener.getGameList();
            }
            gameColor = Color.parseColor("#FE6917");
            ivGameRes = "android_asset://user_center/fp__user_center_game_icon_selected.png";
            gameBg = FunLanguageUtils.isLTR() ? FunResUtil.getDrawable("fp_user_center__tab_selected")
                    : FunResUtil.getDrawable("fp_user_center__tab_selected_rtl");
            llAccount.setVisibility(GONE);
            llGame.setVisibility(VISIBLE);
            gameAdapter.updateList(mGameList);
            llSetting.setVisibility(GONE);
            llRole.setVisibility(GONE);
        }

        // Icons, colours and backgrounds are applied to all three controls on every call, so the
        // previous selection is reset. A background resource of 0 removes the background. A view
        // matching no branch resets all three and leaves panel visibility unchanged.
        ImgLoader.load(ivSettingRes).asDrawable().into(ivSetting);
        tvAccount.setTextColor(accountColor);
        tvGame.setTextColor(gameColor);
        ImgLoader.load(ivAccountRes).asDrawable().into(ivAccount);
        ImgLoader.load(ivGameRes).asDrawable().into(ivGame);

        llAccountTab.setBackgroundResource(accountBg);
        llGameTab.setBackgroundResource(gameBg);
    }


    /**
     * Thin wrappers so layout code can pass unscaled sizes and get pixel values from
     * funSizeAdapter.
     */
    private int realSize(int size) {
        return funSizeAdapter.realSize(size);
    }

    private float realSizeF(int size) {
        return funSizeAdapter.realSizeF(size);
    }

    /**
     * Until this is called, every click handler that checks the listener does nothing, and the
     * game tab makes no data request.
     */
    public void setViewListener(UserCenterListener listener) {
        this.userCenterListener = listener;
    }

    /**
     * The list is always cached, but the UI is touched only while the game panel is showing;
     * otherwise the next game-tab selection displays it. A null or empty list shows the empty
     * view. Hiding it again is left to selectRightView and back navigation.
     */
    public void updateGameList(List<FPGame> mGameList) {
        this.mGameList = mGameList;
        if (llGame.getVisibility() == VISIBLE) {
            netWorkErr.setVisibility(GONE);

            if (empty != null) {
                if (mGameList == null || mGameList.isEmpty()) {
                    empty.setVisibility(VISIBLE);
                }
            }
            gameAdapter.updateList(this.mGameList);
        }
    }

    /**
     * The whole unfiltered list is cached and, if the role panel is showing, handed to roleAdapter
     * as is. Later game taps filter this cache by app id.
     */
    public void updateRoleList(List<FPGameRole> mRoleList) {
        this.mRoleList = mRoleList;
        if (llRole.getVisibility() == VISIBLE) {
            netWorkErr.setVisibility(GONE);
            roleAdapter.updateList(this.mRoleList);
        }
    }

    /**
     * The error view stays visible with this retry action until a tab switch, back navigation or
     * an update call hides it.
     */
    public void showErr(Runnable run) {
        netWorkErr.setVisibility(VISIBLE);
        netWorkErr.setRun(run);
    }

    /**
     * Callbacks the host implements. The view calls them for switching account, back, the email
     * and phone rows, and to request games and roles, expecting the data back through
     * updateGameList and updateRoleList.
     */
    public interface UserCenterListener {
        void onSwitchAccount();

        void onBackPress();

        void deleteAccount();

        void openPhone();

        void openEmail();

        void getRoleList(FPGame game);

        void getGameList();

        void openPolicy();
    }

    private void registerEventHandler() {
        // Rebuilds the bound email and phone rows whenever a bind succeeds elsewhere, until this
        // view leaves its window.
        bindListener = event -> {
            // Only this tag triggers a refresh; other events on the same bus are ignored.
            if (event.tag().equals("EVENT_BIND_ACTION_SUCCESS")) {
                refreshBindInfo();
            }
        };
        EventHandler.register(bindListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Registration happens only in the constructor, so a view that is detached and then
        // reattached no longer receives bind events.
        EventHandler.unregister(bindListener);
    }

    private void refreshBindInfo() {
        // 101: 手机号绑定, 102: 邮箱绑定
        FPUser.BindInfo phone = AccountManager.getInstance().getFpUser().getBindInfo(101);
        FPUser.BindInfo email = AccountManager.getInstance().getFpUser().getBindInfo(102);
        // A missing binding shows the localized unbind text in place of a display name.
        String emailStr = email == null ? FunResUtil.getString("fp_account_ui__unbind") : email.displayName;
        AccountData accountEmail = new AccountData(FunResUtil.getString("fp_account_ui__account_email"),
                emailStr, "android_asset://fp_res/fp__login_type_email.png");

        String phoneStr = phone == null ? FunResUtil.getString("fp_account_ui__unbind") : phone.displayName;
        AccountData accountPhone = new AccountData(FunResUtil.getString("fp_account_ui__account_phone"),
                phoneStr, "android_asset://fp_res/fp__login_type_phone.png");

        // The same list is cleared and refilled, so the email row always comes before the phone
        // row and repeated refreshes never add duplicates.
        accountList.clear();
        accountList.add(accountEmail);
        accountList.add(accountPhone);

        accountAdapter.updateList(accountList);
    }

}
