/*
 * Stores one remembered login, made up of user id, login type, name, time and session. It can
 * serialise that login to JSON or render how long ago it happened as a localized phrase.
 */
package com.obterex.sdk.account.bean;

import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunStrUtil;

import org.json.JSONObject;

/**
 * 登录历史记录
 */
public final class LoginHistory {
    public long fpUid;      // 统一用户id
    public int type;        // 登录类型
    public String name;     // 用户登录的昵称
    public long time;       // 账号登录时间（毫秒）
    public String session;  // 用于账号登录验证的会话

    public LoginHistory() {
    }

    public LoginHistory(long fpUid, int type, String name, long time, String session) {
        this.fpUid = fpUid;
        this.type = type;
        this.name = name;
        this.time = time;
        this.session = session;
    }

    /**
     * Keys are the field names in camel case, unlike the snake_case keys of the login response.
     */
    public JSONObject toJObject() {
        JSONObject result = new JSONObject();
        FunJson.put(result, "fpUid", fpUid);
        FunJson.put(result, "type", type);
        FunJson.put(result, "name", name);
        FunJson.put(result, "time", time);
        FunJson.put(result, "session", session);
        return result;
    }

    public String name() {
        return "";
    }

    /**
     * Converts elapsed seconds into the coarsest unit under its limit, using integer division. Up
     * to 60 seconds is "just now", then minutes under 60, hours under 24, days under 30, and
     * otherwise 30-day months. For 5400 seconds ago: 90 minutes is not under 60, so 90 / 60 gives
     * 1 hour.
     */
    public String formatTime() {
        long now = System.currentTimeMillis();
        long time = (now - this.time) / 1000;
        // Exactly 60 seconds still counts as just now. A time in the future gives a negative value
        // and also lands here.
        if (time <= 60) {
            return FunResUtil.getString("fp_account_ui__last_time_in_just_now");
        } else {
            time /= 60;
            if (time < 60) {
                return FunStrUtil.format(FunResUtil.getString("fp_account_ui__last_time_in_n_min_ago"), time);
            } else {
                time /= 60;
                if (time < 24) {
                    return FunStrUtil.format(FunResUtil.getString("fp_account_ui__last_time_in_n_hour_ago"), time);
                } else {
                    time /= 24;
                    if (time < 30) {
                        return FunStrUtil.format(FunResUtil.getString("fp_account_ui__last_time_in_n_day_ago"), time);
                    } else {
                        time /= 30;
                        return FunStrUtil.format(FunResUtil.getString("fp_account_ui__last_time_in_n_month_ago"), time);
                    }
                }
            }
        }
    }

    public String commonUseText;
    public int count;
}
