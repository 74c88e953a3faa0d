/*
 * Persists and reads the signed-in account and a short login history in shared preferences, and
 * keeps the current user in memory for other SDK code. loginSuccess and bindActionSuccess are the
 * entry points. Each stores the user, writes a "current login" JSON record, and merges the user
 * into a JSON array of up to 10 history entries, newest first. Each history save also increments a
 * per-user counter keyed by the uid as a decimal string, which getLoginHistory reads back as
 * LoginHistory.count. deleteHistoryAccount and clearCurrentLogin remove what the save methods
 * wrote.
 */
package com.obterex.sdk.account.impl;

import android.os.Build;
import android.text.TextUtils;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.FunSPref;
import com.obterex.sdk.account.FPRole;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.bean.LoginHistory;
import com.obterex.sdk.account.notify.EventHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountManager {

    /**
     * Created lazily by getInstance. Every caller shares this one object, so fpUser is a
     * process-wide current user.
     */
    private static AccountManager instance;

    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * Last user passed to loginSuccess or bindActionSuccess, returned by getFpUser.
     * CallbackManager hands it to success callbacks.
     */
    private FPUser fpUser;


    /**
     * Persists the current record and merges a history entry matched by uid only, then sets the
     * role on the in-memory user. The role is not saved, because the stored LoginHistory is built
     * only from uid, login type, display name, time and session key.
     */
    public void loginSuccess(FPRole role, FPUser fpUser) {
        this.fpUser = fpUser;

        saveCurrentAccount(fpUser);
        saveLoginHistory(fpUser);

        this.fpUser.fpRole = role;
    }

    /**
     * Always rewrites the current record and posts the bind-success event. The history is touched
     * only when isSwitchBind is true, and then entries are matched by both uid and login type.
     */
    public void bindActionSuccess(FPUser fpUser, boolean isSwitchBind) {
        this.fpUser = fpUser;

        saveCurrentAccount(fpUser);

        EventHandler.buildEvent().setTag("EVENT_BIND_ACTION_SUCCESS").post();

        if (isSwitchBind) {
            saveBindLoginHistory(fpUser);
        }

    }


    public FPUser getFpUser() {
        return fpUser;
    }

    /**
     * Rebuilds LoginHistory objects from the stored JSON array in stored order, newest first as
     * written by the save methods.
     */
    public List<LoginHistory> getLoginHistory() {
        String history = FunSPref.getStr(FunSdk.getAppContext(), "FP_SDK__ACCOUNT_LOGIN_HISTORY");
        FunLog.i("[CnAccountInternal|getLoginHistory]");
        JSONArray jArray = FunJson.toJArray(history);

        List<LoginHistory> list = new ArrayList<>();
        for (int i = 0; i < jArray.length(); i++) {
            JSONObject jObj = (JSONObject) FunJson.opt(jArray, i);

            LoginHistory item = new LoginHistory();
            item.fpUid = FunJson.optLong(jObj, "fpUid");
            item.type = FunJson.optInt(jObj, "type");
            item.name = FunJson.optString(jObj, "name");
            item.time = FunJson.optLong(jObj, "time");
            item.session = FunJson.optString(jObj, "session");
            // Per-uid counter that both save methods increment, looked up by the uid's decimal
            // string.
            item.count = FunSPref.getInt(FunSdk.getAppContext(), Long.toString(item.fpUid));

            // Entries with an empty name or session are dropped from the result but left in
            // storage.
            if (item.name.isEmpty() || item.session.isEmpty()) {
                continue;
            }
            list.add(item);
        }

        return list;
    }

    /**
     * Returns null when the key holds an empty string, which is what clearCurrentLogin writes. The
     * count field is not filled here.
     */
    public LoginHistory getCurrentLogin() {
        String history = FunSPref.getStr(FunSdk.getAppContext(), "FP_SDK__ACCOUNT_LOGIN_CURRENT");

        if (TextUtils.isEmpty(history)) {
            return null;
        }
        FunLog.i("[CnAccountInternal|getCurrentLogin]");
        JSONObject jObj = FunJson.toJObject(history);

        LoginHistory item = new LoginHistory();
        item.fpUid = FunJson.optLong(jObj, "fpUid");
        item.type = FunJson.optInt(jObj, "type");
        item.name = FunJson.optString(jObj, "name");
        item.time = FunJson.optLong(jObj, "time");
        item.session = FunJson.optString(jObj, "session");

        return item;
    }

    public void clearCurrentLogin() {
        FunLog.d("[ApiHelper|clearCurrentLogin]");
        // Writes an empty string rather than removing the key; getCurrentLogin treats an empty
        // value as no current login.
        FunSPref.putStr(FunSdk.getAppContext(), "FP_SDK__ACCOUNT_LOGIN_CURRENT", "");
    }

    /**
     * The stored time is the moment of this call, not when the session was issued.
     */
    private static void saveCurrentAccount(FPUser fpUser) {
        LoginHistory current = new LoginHistory(fpUser.fpUid, fpUser.loginType, fpUser.displayName, System.currentTimeMillis(), fpUser.sessionKey);
        String saveCurrent = current.toJObject().toString();
        FunLog.d("[ApiHelper|saveCurrentAccount]");
        FunSPref.putStr(FunSdk.getAppContext(), "FP_SDK__ACCOUNT_LOGIN_CURRENT", saveCurrent);
    }

    /**
     * Matches an existing entry only when both uid and login type are equal. The same uid with
     * another type therefore gets a separate entry.
     */
    private static void saveBindLoginHistory(FPUser fpUser) {
        String history = FunSPref.getStr(FunSdk.getAppContext(), "FP_SDK__ACCOUNT_LOGIN_HISTORY");
        JSONArray jArray = FunJson.toJArray(history);
        List<LoginHistory> list = new ArrayList<>();


        LoginHistory fp = null;
        long now = System.currentTimeMillis();
        for (int i = 0; i < jArray.length(); i++) {
            JSONObject jObj = (JSONObject) FunJson.opt(jArray, i);

            LoginHistory item = new LoginHistory();
            item.fpUid = FunJson.optLong(jObj, "fpUid");
            item.type = FunJson.optInt(jObj, "type");
            item.name = FunJson.optString(jObj, "name");
            item.time = FunJson.optLong(jObj, "time");
            item.session = FunJson.optString(jObj, "session");

            // 更新fp
            if (fpUser.fpUid == item.fpUid && fpUser.loginType == item.type) {
                // If several stored entries match, only the last one is kept and the earlier ones
                // are dropped, because matches are never added to list.
                fp = item;
                // A null or empty display name keeps the stored name; the session and time are
                // always replaced.
                if (fpUser.displayName != null && !fpUser.displayName.isEmpty()) {
                    fp.name = fpUser.displayName;
                } else {
                    fp.name = item.name;
                }

                fp.session = fpUser.sessionKey;
                fp.time = now;

            } else {
                list.add(item);
            }
        }

        // No stored match, so a fresh entry is built from the user.
        if (fp == null) {
            fp = new LoginHistory(fpUser.fpUid, fpUser.loginType, fpUser.displayName, now, fpUser.sessionKey);
        }
        // The updated or new entry goes to the front. For example, stored [A, B, C] with B logging
        // in becomes [B, A, C].
        list.add(0, fp);

        // Keeps the newest 10. With 10 stored entries and a new user D, the result is D plus the
        // first 9 old entries, and the oldest is lost.
        if (list.size() > 10) {
            list = list.subList(0, 10);
        }

        JSONArray saveArray = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            saveArray.put(list.get(i).toJObject());
        }
        String saveJson = saveArray.toString();
        FunLog.d("[ApiHelper|saveLoginHistory]");
        FunSPref.putStr(FunSdk.getAppContext(), "FP_SDK__ACCOUNT_LOGIN_HISTORY", saveJson);

        // Counted on every save, even when the entry already existed.
        String fpidKey = Long.toString(fpUser.fpUid);
        int count = FunSPref.getInt(FunSdk.getAppContext(), fpidKey);
        FunSPref.putInt(FunSdk.getAppContext(), fpidKey, count + 1);
    }

    /**
     * Same merge as saveBindLoginHistory, but the match uses uid alone, so one uid never has more
     * than one entry after this runs.
     */
    private static void saveLoginHistory(FPUser fpUser) {
        String history = FunSPref.getStr(FunSdk.getAppContext(), "FP_SDK__ACCOUNT_LOGIN_HISTORY");
        JSONArray jArray = FunJson.toJArray(history);
        List<LoginHistory> list = new ArrayList<>();


        LoginHistory fp = null;
        long now = System.currentTimeMillis();
        for (int i = 0; i < jArray.length(); i++) {
            JSONObject jObj = (JSONObject) FunJson.opt(jArray, i);

            LoginHistory item = new LoginHistory();
            item.fpUid = FunJson.optLong(jObj, "fpUid");
            item.type = FunJson.optInt(jObj, "type");
            item.name = FunJson.optString(jObj, "name");
            item.time = FunJson.optLong(jObj, "time");
            item.session = FunJson.optString(jObj, "session");

            // 更新fp
            if (fpUser.fpUid == item.fpUid) {

                fp = item;
                // The stored login type is overwritten with the type used for this login.
                fp.type = fpUser.loginType;
                if (fpUser.displayName != null && !fpUser.displayName.isEmpty()) {
                    fp.name = fpUser.displayName;
                } else {
                    fp.name = item.name;
                }

                fp.session = fpUser.sessionKey;
                fp.time = now;

            } else {
                list.add(item);
            }
        }

        if (fp == null) {
            fp = new LoginHistory(fpUser.fpUid, fpUser.loginType, fpUser.displayName, now, fpUser.sessionKey);
        }
        list.add(0, fp);

        if (list.size() > 10) {
            list = list.subList(0, 10);
        }

        JSONArray saveArray = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            saveArray.put(list.get(i).toJObject());
        }
        String saveJson = saveArray.toString();
        FunLog.d("[ApiHelper|saveLoginHistory]");
        FunSPref.putStr(FunSdk.getAppContext(), "FP_SDK__ACCOUNT_LOGIN_HISTORY", saveJson);

        String fpidKey = Long.toString(fpUser.fpUid);
        int count = FunSPref.getInt(FunSdk.getAppContext(), fpidKey);
        FunSPref.putInt(FunSdk.getAppContext(), fpidKey, count + 1);
    }


    /**
     * Removes every history entry with this uid. The per-uid counter and the current-login record
     * are left unchanged.
     */
    public void deleteHistoryAccount(long fpUid) {
        String history = FunSPref.getStr(FunSdk.getAppContext(), "FP_SDK__ACCOUNT_LOGIN_HISTORY");
        JSONArray oldJArray = FunJson.toJArray(history);

        // JSONArray.remove exists only from API 19, so older devices use the copy loop below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            for (int i = 0; i < oldJArray.length(); i++) {
                JSONObject jObj = (JSONObject) FunJson.opt(oldJArray, i);

                long id = FunJson.optLong(jObj, "fpUid");
                
                // Example with uids [5, 5, 7] deleting 5: index 0 is removed twice, leaving [7].
                if (id == fpUid) {
                    oldJArray.remove(i);
                    // stay on the same index, the next entry has shifted into it
                    i--;
                }
            }
            String saveJson = oldJArray.toString();
            FunSPref.putStr(FunSdk.getAppContext(), "FP_SDK__ACCOUNT_LOGIN_HISTORY", saveJson);
        } else {
            // Copies every non-matching entry into a new array, which gives the same result as the
            // in-place removal.
            JSONArray newJArray = new JSONArray();
            for (int i = 0; i < oldJArray.length(); i++) {
                JSONObject jObj = (JSONObject) FunJson.opt(oldJArray, i);

                long id = FunJson.optLong(jObj, "fpUid");
                
                if (id != fpUid) {
                    newJArray.put(jObj);
                }
            }
            String saveJson = newJArray.toString();
            FunSPref.putStr(FunSdk.getAppContext(), "FP_SDK__ACCOUNT_LOGIN_HISTORY", saveJson);
        }
    }

}
