/*
 * Holds the account data returned by a successful login and rebuilds it from the response's data
 * object. parseFromResponseBodyData fills the scalar fields and turns each bind_infos entry into a
 * BindInfo with a nested Info. getBindInfo then looks an entry up by type. BindInfo and Info write
 * JSON under the same keys the parser reads, so an entry produced by toJObject can be read back by
 * the same loop.
 */
package com.obterex.sdk.account.bean;

import com.milavia.sdk.base.utils.FunJson;
import com.obterex.sdk.account.FPRole;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Return when login is successful
 */
public final class FPUser {

    public int loginType;                        // 登录方式
    public long fpUid;                           // 用户统一ID
    public String sessionKey;                    // 用于会话验证的密钥
    public long sessionKeyTimeout;               // 会话验证密钥的过期时间
    public boolean isNewUser;                    // 是否为新用户
    public long fpidCreateTs;                    // fp帐号创建时间戳
    public String displayName;                   // 登录方式组合的显示名称
    public FPRole fpRole;                        // 玩家的游戏角色信息
    public List<BindInfo> bindInfo;              // 绑定的账号信息
    public String userDisplayName;               // 账户关联的展示名称

    /**
     * Scans in list order and returns the first entry whose bindType equals the argument. Returns
     * null when the list is null, empty or has no match. With types [3, 5, 3], asking for 3 gives
     * the entry at index 0.
     */
    public BindInfo getBindInfo(int bindType) {
        BindInfo result = null;
        if (bindInfo == null || bindInfo.isEmpty()) {
            return result;
        }
        for (int i = 0; i < bindInfo.size(); i++) {
            BindInfo info = bindInfo.get(i);
            if (info.bindType == bindType) {
                result = info;
                break;
            }
        }
        return result;
    }

    /**
     * Fills this instance in place and returns it for chaining. Scalar fields use the org.json opt
     * getters, so a missing key leaves 0, false or an empty string rather than throwing. loginType
     * and fpRole are not set here.
     */
    public FPUser parseFromResponseBodyData(JSONObject dataJson) {
        fpUid = dataJson.optLong("fp_uid");
        sessionKey = dataJson.optString("session_key");
        sessionKeyTimeout = dataJson.optLong("session_key_timeout");
        isNewUser = dataJson.optBoolean("is_new");
        fpidCreateTs = dataJson.optLong("ctime");
        displayName = dataJson.optString("bind_display_name");
        userDisplayName = dataJson.optString("user_display_name");

        JSONArray bindArray = dataJson.optJSONArray("bind_infos");
        // bindInfo is replaced only when bind_infos is present as an array. Otherwise it keeps
        // whatever it held before, which is null on a fresh object.
        if (bindArray != null) {
            bindInfo = new ArrayList<>();
            for (int i = 0, length = bindArray.length(); i < length; i++) {
                JSONObject item = bindArray.optJSONObject(i);
                if (item != null) {
                    JSONObject infoJson = FunJson.optJObject(item, "bind_info");
                    // Items without a bind_info object are dropped, so the list can be shorter
                    // than the array. The type and display name come from the outer item, while
                    // id, name and email come from the nested object.
                    if (infoJson != null) {
                        BindInfo info = new BindInfo();
                        info.bindType = FunJson.optInt(item, "bind_type");
                        info.displayName = FunJson.optString(item, "bind_display_name");
                        info.info = new BindInfo.Info();
                        info.info.id = FunJson.optString(infoJson, "id");
                        info.info.name = FunJson.optString(infoJson, "name");
                        info.info.email = FunJson.optString(infoJson, "email");
                        bindInfo.add(info);
                    }
                }
            }
        }

        return this;
    }

    public static class BindInfo {
        public int bindType;        // 绑定的类型
        public Info info;           // 绑定账号的信息
        public String displayName;  // 绑定账号的显示名称

        public static class Info {
            public String id;       // 第三方平台返回的id
            public String name;     // 第三方平台返回的用户名称
            public String email;    // 第三方平台返回的邮箱信息

            public JSONObject toJObject() {
                JSONObject result = new JSONObject();
                FunJson.put(result, "id", id);
                FunJson.put(result, "name", name);
                FunJson.put(result, "email", email);
                return result;
            }
        }

        /**
         * Writes bind_type, bind_display_name and the nested Info under bind_info, the same keys
         * the parsing loop reads.
         */
        public JSONObject toJObject() {
            JSONObject result = new JSONObject();
            FunJson.put(result, "bind_type", bindType);
            FunJson.put(result, "bind_display_name", displayName);
            FunJson.put(result, "bind_info", info.toJObject());
            return result;
        }
    }

    @Override
    public String toString() {
        return "FPUser{" +
                "loginType=" + loginType +
                ", fpUid=" + fpUid +
                ", sessionKey='" + sessionKey + '\'' +
                ", sessionKeyTimeout=" + sessionKeyTimeout +
                ", isNewUser=" + isNewUser +
                ", fpidCreateTs=" + fpidCreateTs +
                ", displayName='" + displayName + '\'' +
                ", bindInfo=" + bindInfo +
                '}';
    }
}
