/*
 * Builds BI tracking events for the account and user-center flows. Each event goes as a JSON
 * string to the BIInterface that FunSdk supplies, and every call uses the fp_user_center category.
 * Each reporting method first fetches that interface and does nothing when it is null. Otherwise
 * it starts from getBaseDetail, adds a type (the obtain* builders also add an action with the same
 * value) plus event fields, and calls onBiCallback. The only shared state is the bind-page info
 * that showBind saves and a bind cancel later reads, so showBind must come before clickBindCancel.
 */
package com.milavia.sdk.base.utils;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.interfaces.BIInterface;

import org.json.JSONObject;

/**
 * Sdk BI埋点
 */
public class FunBiUtils {
    public static final String TAG = "FunBiUtils";

    /**
     * Category passed as the first argument of every onBiCallback call below.
     */
    public static final String ACCOUNT_CMS = "fp_user_center";

    public static final String LOGIN_MAIL = "mail";
    public static final String LOGIN_PHONE = "phone";
    public static final String LOGIN_CODE = "code";
    public static final String LOGIN_SESSION = "session";

    /**
     * Values for the from field; showLogin and clickLogin choose only between FROM_SWITCH and
     * FROM_BIND, based on the page type.
     */
    public static final String FROM_USER_CENTER = "open_user_center";
    public static final String FROM_SWITCH = "change_fp";
    public static final String FROM_BIND = "bind";
    public static final String FROM_RELIEVE_BIND = "relieve_bind";

    /**
     * Values for the result field; the cancel events use RESULT_CANCEL and the switch-role failure
     * event always uses RESULT_FAIL.
     */
    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_FAIL = "fail";
    public static final String RESULT_CANCEL = "cancel";

    /**
     * Page kinds passed to showLogin and clickLogin; only PAGE_TYPE_BIND_ROLE changes the from
     * field, and every other number reports change_fp.
     */
    public static final int PAGE_TYPE_SWITCH = 1;
    public static final int PAGE_TYPE_BIND_ROLE = 2;
    public static final int PAGE_TYPE_VERIFY = 3;



    /**
     * Holds the bind page's uid, login account and role name so that a later cancel event can
     * repeat them.
     */
    public static class BindViewInfo {
        BindViewInfo(String fpUid, String loginType, String roleName) {
            this.mRoleName = roleName;
            this.mFpUid = fpUid;
            mLoginType = loginType;
        }

        public String mRoleName;
        public String mFpUid;
        public String mLoginType;
    }

    /**
     * Null until showBind runs and replaced by each later showBind, so a cancel always reports the
     * most recent bind page.
     */
    private static BindViewInfo mBindViewInfo;

    /**
     * 开始登录
     */
    public static void showLogin(String account, int pageType) {
        BIInterface fI = null;
        fI = FunSdk.getBiInterface();
        if (fI != null) {
            // Example: pageType 2 sends from=bind; 1, 3 or any other number sends from=change_fp.
            String from = FROM_SWITCH;
            if (pageType == PAGE_TYPE_BIND_ROLE) {
                from = FROM_BIND;
            }
            String logDetail = obtainShowLogin(account, from);
            fI.onBiCallback(ACCOUNT_CMS, logDetail);
        }
    }

    /**
     * 选择登录方式
     */
    public static void selectLoginWay(String wayLogin) {
        BIInterface fI = null;
        fI = FunSdk.getBiInterface();
        if (fI != null) {
            JSONObject jsonObject = getBaseDetail();
            FunJson.put(jsonObject, "type", "select_login_way");
            FunJson.put(jsonObject, "login_type", wayLogin);
            String logDetail = jsonObject.toString();
            fI.onBiCallback(ACCOUNT_CMS, logDetail);
        }
    }

    /**
     * 获取验证码按钮点击
     */
    public static void getVerificationCodeClick(String type, String fpUid) {
        BIInterface fI = null;
        fI = FunSdk.getBiInterface();
        if (fI != null) {
            // A null or empty uid is reported as the string "0"; the same fallback recurs in the
            // other reporters that take fpUid directly.
            String uid = "0";
            if (!(fpUid == null || fpUid.equals(""))) {
                uid = fpUid;
            }
            JSONObject jsonObject = getBaseDetail();
            FunJson.put(jsonObject, "type", "get_verification_code_click");
            FunJson.put(jsonObject, "fp_uid", uid);
            FunJson.put(jsonObject, "number", type);
            String logDetail = jsonObject.toString();
            fI.onBiCallback(ACCOUNT_CMS, logDetail);
        }
    }

    /**
     * 获取验证码结果
     */

    public static void getVerificationCodeResult(String type, String fpUid, boolean isSucess) {
        BIInterface fI = null;
        fI = FunSdk.getBiInterface();
        if (fI != null) {
            String uid = "0";
            if (!(fpUid == null || fpUid.equals(""))) {
                uid = fpUid;
            }
            // Success is encoded as the string "1" and failure as "0".
            String result = "";
            if (isSucess) {
                result = "1";
            } else {
                result = "0";
            }
            JSONObject jsonObject = getBaseDetail();
            FunJson.put(jsonObject, "type", "get_verification_code");
            FunJson.put(jsonObject, "fp_uid", uid);
            FunJson.put(jsonObject, "number", type);
            FunJson.put(jsonObject, "is_succeed", result);
            String logDetail = jsonObject.toString();
            fI.onBiCallback(ACCOUNT_CMS, logDetail);
        }
    }

    /**
     * 切换，绑定身份，关系解绑验证结果
     */
    public static void verificationCodeResult(boolean result, String fpUid) {
        BIInterface fI = FunSdk.getBiInterface();
        if (fI != null) {
            String uid = "0";
            if (!(fpUid == null || fpUid.equals(""))) {
                uid = fpUid;
            }
            JSONObject jsonObject = getBaseDetail();
            FunJson.put(jsonObject, "type", "verification_code_check");
            FunJson.put(jsonObject, "fp_uid", uid);
            // The boolean itself is passed for is_succeed here, unlike the "1"/"0" string that
            // getVerificationCodeResult uses.
            FunJson.put(jsonObject, "is_succeed", result);
            String logDetail = jsonObject.toString();
            fI.onBiCallback(ACCOUNT_CMS, logDetail);
        }
    }

    /**
     * 来自换绑，Json 上报
     */
    //加载loading
    public static void showChangeAccountView(String source, String fpUid) {
        BIInterface fI = null;
        fI = FunSdk.getBiInterface();
        if (fI != null) {
            String uid = "0";
            if (!(fpUid == null || fpUid.equals(""))) {
                uid = fpUid;
            }
            JSONObject jsonObject = getBaseDetail();
            FunJson.put(jsonObject, "type", "remind_fpuid_bound_page_loading");
            FunJson.put(jsonObject, "fp_uid", uid);
            // The caller's source value goes under the number key, the same key the verification
            // events use for their type argument.
            FunJson.put(jsonObject, "number", source);
            String logDetail = jsonObject.toString();
            fI.onBiCallback(ACCOUNT_CMS, logDetail);
        }
    }

    //加载页按钮点击
    public static void showChangeAccountViewClick(String source, String fpUid, String buttonId) {
        BIInterface fI = null;
        fI = FunSdk.getBiInterface();
        if (fI != null) {
            String uid = "0";
            if (!(fpUid == null || fpUid.equals(""))) {
                uid = fpUid;
            }
            JSONObject jsonObject = getBaseDetail();
            FunJson.put(jsonObject, "type", "remind_fpuid_bound_page_click_icon");
            FunJson.put(jsonObject, "fp_uid", uid);
            // Shares the number key with the loading event above, so a page load and its button
            // clicks carry the same source.
            FunJson.put(jsonObject, "number", source);
            FunJson.put(jsonObject, "icon_id", buttonId);
            String logDetail = jsonObject.toString();
            fI.onBiCallback(ACCOUNT_CMS, logDetail);
        }
    }

    /**
     * 切换中心，绑定身份，关系解绑页
     */
    //页面加载loading
    public static void showSwitchAccountView(String fpUid, String from) {
        BIInterface fI = null;
        fI = FunSdk.getBiInterface();
        if (fI != null) {
            String uid = "0";
            if (!(fpUid == null || fpUid.equals(""))) {
                uid = fpUid;
            }
            JSONObject jsonObject = getBaseDetail();
            FunJson.put(jsonObject, "type", "switch_fpuid_page_loading");
            FunJson.put(jsonObject, "fp_uid", uid);
            // from is passed through exactly as the caller gives it, with no null or empty
            // fallback.
            FunJson.put(jsonObject, "from", from);
            String logDetail = jsonObject.toString();
            fI.onBiCallback(ACCOUNT_CMS, logDetail);
        }
    }

    //按钮点击id
    public static void showSwitchAccountViewClick(String fpUid, String buttonId) {
        BIInterface fI = null;
        fI = FunSdk.getBiInterface();
        if (fI != null) {
            String uid = "0";
            if (!(fpUid == null || fpUid.equals(""))) {
                uid = fpUid;
            }
            JSONObject jsonObject = getBaseDetail();
            FunJson.put(jsonObject, "type", "switch_account_page_click_icon");
            FunJson.put(jsonObject, "fp_uid", uid);
            FunJson.put(jsonObject, "icon_id", buttonId);
            String logDetail = jsonObject.toString();
            fI.onBiCallback(ACCOUNT_CMS, logDetail);
        }
    }

    /**
     * 绑定结果
     */
    public static void bindResult(String fpUid, String name, String roleId, String result, String reason) {
        BIInterface fI = null;
        fI = FunSdk.getBiInterface();
        if (fI != null) {
            String uid = "0";
            if (!(fpUid == null || fpUid.equals(""))) {
                uid = fpUid;
            }
            JSONObject jsonObject = getBaseDetail();
            FunJson.put(jsonObject, "type", "bind_result");
            FunJson.put(jsonObject, "fp_uid", uid);
            FunJson.put(jsonObject, "name", name);
            // The role id travels under the key uid, separate from the fp_uid account field.
            FunJson.put(jsonObject, "uid", roleId);
            FunJson.put(jsonObject, "result", result);
            FunJson.put(jsonObject, "reason", reason);
            String logDetail = jsonObject.toString();
            fI.onBiCallback(ACCOUNT_CMS, logDetail);
        }
    }

    //用户中心页面加载loading
    public static void userCenterLoadComplete(String fpUid, String isSucess, String localAccount) {
        BIInterface fI = null;
        fI = FunSdk.getBiInterface();
        if (fI != null) {
            String uid = "0";
            if (!(fpUid == null || fpUid.equals(""))) {
                uid = fpUid;
            }
            JSONObject jsonObject = getBaseDetail();
            FunJson.put(jsonObject, "type", "user_center_loading");
            FunJson.put(jsonObject, "fp_uid", uid);
            // Both flags arrive as strings and are passed through unchanged; localAccount is
            // stored under from.
            FunJson.put(jsonObject, "is_succeed", isSucess);
            FunJson.put(jsonObject, "from", localAccount);
            String logDetail = jsonObject.toString();
            fI.onBiCallback(ACCOUNT_CMS, logDetail);
        }

    }

    //点击登录
    public static void clickLogin(String fpUid, String account, int pageType, String result, String reason) {
        BIInterface fI = null;
        fI = FunSdk.getBiInterface();
        if (fI != null) {
            String from = FROM_SWITCH;
            if (pageType == PAGE_TYPE_BIND_ROLE) {
                from = FROM_BIND;
            }
            // obtainClickLogin receives fpUid as given, without the "0" fallback that the other
            // reporters apply.
            String logDetail = obtainClickLogin(fpUid, account, from, result, reason);
            fI.onBiCallback(ACCOUNT_CMS, logDetail);
        }
    }

    //开始绑定
    public static void showBind(String fpUid, String account, String roleName) {
        // Saved before the null check, so a later clickBindCancel has the page info even when no
        // BI interface existed when the page opened.
        mBindViewInfo = new BindViewInfo(fpUid, account, roleName);
        BIInterface fI = null;
        fI = FunSdk.getBiInterface();
        if (fI != null) {
            String logDetail = obtainShowBind(fpUid, account, roleName);
            fI.onBiCallback(ACCOUNT_CMS, logDetail);
        }
    }

    //绑定取消
    public static void clickBindCancel() {
        BIInterface fI = null;
        fI = FunSdk.getBiInterface();
        if (fI != null) {
            // Relies on showBind having run first; until then mBindViewInfo is null and
            // obtainClickBind fails when it reads it.
            String logDetail = obtainClickBind(RESULT_CANCEL);
            fI.onBiCallback(ACCOUNT_CMS, logDetail);
        }
    }

    /**
     * 用户中心入口
     */
    public static void clickUserCenter(String icon_id, String fpUid) {
        BIInterface fI = null;
        fI = FunSdk.getBiInterface();
        if (fI != null) {
            String logDetail = obtainUserCenter(icon_id, fpUid);
            fI.onBiCallback(ACCOUNT_CMS, logDetail);
        }
    }

    /**
     * 切换角色取消
     */
    public static void clickSwitchRoleCancel() {
        BIInterface fI = null;
        fI = FunSdk.getBiInterface();
        if (fI != null) {
            // Sends the change_uid event with only result=cancel and no uid or role fields.
            String logDetail = obtainSwitchRole(RESULT_CANCEL);
            fI.onBiCallback(ACCOUNT_CMS, logDetail);
        }
    }

    /**
     * 切换角色按钮
     */
    public static void clickSwitchRoleManager(String click_icon, String fpUid) {
        BIInterface fI = null;
        fI = FunSdk.getBiInterface();
        if (fI != null) {
            String logDetail = obtainClickSwitchRole(fpUid, click_icon);
            fI.onBiCallback(ACCOUNT_CMS, logDetail);
        }
    }

    /**
     * 切换角色失败
     */
    public static void clickSwitchRoleFail(String fpUid, String roleId, String roleName, String appId, String serverId) {
        BIInterface fI = null;
        fI = FunSdk.getBiInterface();
        if (fI != null) {
            // Always reports result=fail, along with the target role's id, name, app id and server
            // id.
            String logDetail = obtainSwitchRole(fpUid, roleId, roleName, appId, serverId);
            fI.onBiCallback(ACCOUNT_CMS, logDetail);
        }
    }

    /**
     * action and type carry the same value in every obtain* builder; here fpUid is stored as
     * given.
     */
    public static String obtainUserCenter(String icon_id, String fpUid) {
        JSONObject jsonObject = getBaseDetail();
        FunJson.put(jsonObject, "action", "click_game_icon");
        FunJson.put(jsonObject, "type", "click_game_icon");
        FunJson.put(jsonObject, "fp_uid", fpUid);
        FunJson.put(jsonObject, "icon_id", icon_id);
        return jsonObject.toString();
    }

    public static String obtainClickLogin(String fpUid, String account,
                                          String from, String result, String reason) {
        JSONObject jsonObject = getBaseDetail();
        FunJson.put(jsonObject, "fp_uid", fpUid);
        FunJson.put(jsonObject, "action", "login_in");
        FunJson.put(jsonObject, "type", "login_in");
        FunJson.put(jsonObject, "login_account", account);
        FunJson.put(jsonObject, "from", from);
        FunJson.put(jsonObject, "result", result);
        FunJson.put(jsonObject, "reason", reason);
        return jsonObject.toString();
    }

    public static String obtainShowLogin(String account, String from) {
        JSONObject jsonObject = getBaseDetail();
        FunJson.put(jsonObject, "action", "start_login_in");
        FunJson.put(jsonObject, "type", "start_login_in");
        FunJson.put(jsonObject, "login_account", account);
        FunJson.put(jsonObject, "from", from);
        return jsonObject.toString();
    }

    public static String obtainShowBind(String fpUid, String loginType, String roleName) {
        JSONObject jsonObject = getBaseDetail();
        FunJson.put(jsonObject, "action", "start_bind");
        FunJson.put(jsonObject, "type", "start_bind");
        FunJson.put(jsonObject, "fp_uid", fpUid);
        FunJson.put(jsonObject, "login_account", loginType);
        FunJson.put(jsonObject, "name", roleName);
        return jsonObject.toString();
    }

    /**
     * Reuses the start_bind action and type from obtainShowBind; the added result field is what
     * sets this event apart from the page-open event. It reads the fields saved by the most recent
     * showBind.
     */
    public static String obtainClickBind(String result) {
        JSONObject jsonObject = getBaseDetail();
        FunJson.put(jsonObject, "action", "start_bind");
        FunJson.put(jsonObject, "type", "start_bind");
        FunJson.put(jsonObject, "fp_uid", mBindViewInfo.mFpUid);
        FunJson.put(jsonObject, "login_account", mBindViewInfo.mLoginType);
        FunJson.put(jsonObject, "name", mBindViewInfo.mRoleName);
        FunJson.put(jsonObject, "result", result);
        return jsonObject.toString();
    }

    /**
     * Both obtainSwitchRole overloads build change_uid; this one sets only result, while the
     * five-argument form also adds the new role's details and a fixed fail result.
     */
    public static String obtainSwitchRole(String result) {
        JSONObject jsonObject = getBaseDetail();
        FunJson.put(jsonObject, "action", "change_uid");
        FunJson.put(jsonObject, "type", "change_uid");
        FunJson.put(jsonObject, "result", result);
        return jsonObject.toString();
    }

    public static String obtainClickSwitchRole(String fpUid, String iconID) {
        JSONObject jsonObject = getBaseDetail();
        FunJson.put(jsonObject, "action", "click_change_role");
        FunJson.put(jsonObject, "type", "click_change_role");
        FunJson.put(jsonObject, "fp_uid", fpUid);
        FunJson.put(jsonObject, "icon_id", iconID);
        return jsonObject.toString();
    }

    public static String obtainSwitchRole(String fpUid, String roleId, String roleName, String appId, String serverId) {
        JSONObject jsonObject = getBaseDetail();
        FunJson.put(jsonObject, "action", "change_uid");
        FunJson.put(jsonObject, "type", "change_uid");
        FunJson.put(jsonObject, "fp_uid", fpUid);
        FunJson.put(jsonObject, "new_uid", roleId);
        FunJson.put(jsonObject, "new_name", roleName);
        FunJson.put(jsonObject, "new_game", appId);
        FunJson.put(jsonObject, "new_world_id", serverId);
        FunJson.put(jsonObject, "result", RESULT_FAIL);
        return jsonObject.toString();
    }

    /**
     * Fields common to every event. sys_version is a fixed literal and does not vary with the
     * calling app.
     */
    public static JSONObject getBaseDetail() {
        JSONObject jsonObject = new JSONObject();
        FunJson.put(jsonObject, "datafrom", "sdk");
        FunJson.put(jsonObject, "sys_version", "v1.0.1");
        return jsonObject;
    }
}
