/*
 * Describes the login types offered to the user. parseFromResponseBodyData fills the default type
 * and the list of types, and the two getters split that list into the default entry and the rest.
 * Both getters walk bindInfo, so a parse must have found a "bind_infos" array first.
 */
package com.obterex.sdk.account.bean;

import com.milavia.sdk.base.utils.FunJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login type info
 */
public class FPLoginInfo {
    // 默认登录类型
    public int defaultBindType;
    // 所有支持的登录类型列表（含默认登录）
    public List<FPUser.BindInfo> bindInfo;

    /**
     * 获得默认登录类型信息
     */
    public FPUser.BindInfo getDefaultInfo() {
        FPUser.BindInfo deftalutData = null;
        // If several entries share the default type, the last one wins; with no match the result
        // is null.
        for (FPUser.BindInfo item : bindInfo) {
            if (item.bindType == this.defaultBindType) {
                deftalutData = item;
            }
        }
        return deftalutData;
    }

    /**
     * 获得非默认登录类型列表
     */
    public List<FPUser.BindInfo> getLoginType() {
        List<FPUser.BindInfo> dataList = new ArrayList<>();
        // Keeps server order and drops every entry whose type equals the default.
        for (FPUser.BindInfo item : bindInfo) {
            if (item.bindType != this.defaultBindType) {
                dataList.add(item);
            }
        }
        return dataList;
    }

    /**
     * 解析
     */
    public FPLoginInfo parseFromResponseBodyData(JSONObject dataJson) {
        defaultBindType = dataJson.optInt("default_bind_type");
        JSONArray infoArray = dataJson.optJSONArray("bind_infos");

        if (infoArray != null) {
            // A present array replaces the whole list; an absent one keeps whatever list was set
            // before.
            bindInfo = new ArrayList<>();
            for (int i = 0; i < infoArray.length(); i++) {
                JSONObject infoObj = infoArray.optJSONObject(i);

                if (infoObj != null) {
                    // Entries without a nested "bind_info" object are skipped. Type and display
                    // name come from the outer entry, while id, name and email come from the
                    // nested one.
                    JSONObject bindInfo = FunJson.optJObject(infoObj, "bind_info");

                    if (bindInfo != null) {
                        FPUser.BindInfo data = new FPUser.BindInfo();
                        data.bindType = FunJson.optInt(infoObj, "bind_type");
                        data.displayName = FunJson.optString(infoObj, "bind_display_name");
                        // 生成 info
                        data.info = new FPUser.BindInfo.Info();
                        data.info.id = FunJson.optString(bindInfo, "id");
                        data.info.name = FunJson.optString(bindInfo, "name");
                        data.info.email = FunJson.optString(bindInfo, "email");
                        // The local bindInfo shadows the field, so this. is needed to reach the
                        // list.
                        this.bindInfo.add(data);
                    }
                }
            }
        }
        return this;
    }
}
