/*
 * Holds one permission request: the types asked for, each with state 1 (granted) or 2 (not
 * granted), plus three hint texts for the prompt. It is built from types or from JSON. It expands
 * into Android permission strings for the system request and is updated from the system's results.
 * Being Serializable lets it travel as an Intent extra.
 */
package com.lorlabex.tools.premission;

import android.content.Context;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.UIUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionParam implements Serializable {

    //已授权|已禁用
    private Map<PermissionType, Integer> permission;
    private String goHint;
    private String contentHint;
    private String forbidHint;

    /**
     * Every given type starts in state 2. Null entries are skipped, and duplicates collapse into
     * one key.
     */
    public PermissionParam(PermissionType... type) {
        this.permission = new HashMap<>();
        if (type != null) {
            for (PermissionType permissionType : type) {
                if (null != permissionType) {
                    this.permission.put(permissionType, 2);
                }
            }
        }
    }

    /**
     * Expects an object such as {"permissions":[1,2],"alert":{"go":..,"content":..,"forbid":..}}.
     * Unknown codes are dropped, and a missing or empty permissions array leaves the map null.
     */
    public PermissionParam(String permissionInfo) {
        JSONObject jsonObject = JsonUtil.buildJSONObject(permissionInfo);

        JSONArray permissionsJsonArray = jsonObject.optJSONArray("permissions");
        if (permissionsJsonArray != null && permissionsJsonArray.length() > 0) {
            this.permission = new HashMap<>();
            for (int i = 0; i < permissionsJsonArray.length(); i++) {
                PermissionType type = PermissionType.getPermissionByCode(permissionsJsonArray.optInt(i));
                if (null != type) {
                    this.permission.put(type, 2);
                }
            }
        }

        JSONObject alertJsonObject = jsonObject.optJSONObject("alert");
        if (null != alertJsonObject) {
            // optString gives an empty string for a missing key, so absent hints become empty
            // rather than null.
            this.goHint = alertJsonObject.optString("go");
            this.contentHint = alertJsonObject.optString("content");
            this.forbidHint = alertJsonObject.optString("forbid");
        }

    }

    public String getGoHint() {
        return goHint;
    }

    /**
     * 获取请求的权限类型
     */
    public Map<PermissionType, Integer> getPermissionParamType() {
        return permission;
    }

    /**
     * 获取请求的android权限
     */
    public String[] getAndroidPermissions() {
        // Flattens the types' permission lists in key order. A string repeats if two types share
        // it, and the result is empty when the map is null.
        String[] emptyArray = new String[]{};
        if (null != permission) {
            Set<PermissionType> permissionParamType = getPermissionParamType().keySet();
            List<String> permissions = new ArrayList<>();
            for (PermissionType paramType : permissionParamType) {
                if (paramType != null) {
                    permissions.addAll(paramType.getPermissions());
                }
            }
            return permissions.toArray(emptyArray);
        }
        return emptyArray;
    }

    public String getContentHint() {
        return contentHint;
    }

    public String getForbidHint() {
        return forbidHint;
    }

    public void setGoHint(String goHint) {
        this.goHint = goHint;
    }

    public void setContentHint(String contentHint) {
        this.contentHint = contentHint;
    }

    public void setForbidHint(String forbidHint) {
        this.forbidHint = forbidHint;
    }

    /**
     * Replaces all three hints with the library's string resources. A null context leaves them
     * unchanged.
     */
    public void setDefaultHint(Context context) {
        if (context != null) {
            setContentHint(UIUtil.getString(context, "kg_tool__common_permission_content"));
            setForbidHint(UIUtil.getString(context, "kg_tool__common_permission_forbid"));
            setGoHint(UIUtil.getString(context, "kg_tool__common_permission_go"));
        }
    }

    @Override
    public String toString() {
        return "PermissionParam{" +
                "goHint='" + goHint + '\'' +
                ", contentHint='" + contentHint + '\'' +
                ", forbidHint='" + forbidHint + '\'' +
                '}';
    }


    /**
     * 设置请求的结果
     *
     * @param permissions  请求的权限
     * @param grantResults 请求的结果
     */
    public void setGrantResult(String[] permissions, int[] grantResults) {
        // Arrays must line up by index, and grantResults must be at least as long as permissions.
        // A result of 0 maps to 1 and anything else maps to 2. A type matched by several
        // permissions is 1 only when every one of them was granted.
        if (permissions != null) {
            Set<PermissionType> denied = new HashSet<>();
            for (int i = 0; i < permissions.length; i++) {
                //当前请求的权限
                String permission = permissions[i];
                //本次请求的权限以Type的形式存放
                Set<PermissionType> permissionParamType = getPermissionParamType().keySet();
                for (PermissionType type : permissionParamType) {
                    if (type.getPermissions().contains(permission)) {
                        if (grantResults[i] != 0) {
                            denied.add(type);
                        }
                        // A type mapped to two permissions with results 0 then -1 goes to 1, then
                        // 2. With -1 then 0 it stays 2, because it is already in denied. Types
                        // matched by no permission keep their earlier state.
                        this.permission.put(type, denied.contains(type) ? 2 : 1);
                    }
                }
            }
        }
    }


}
