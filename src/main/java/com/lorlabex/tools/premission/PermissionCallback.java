/*
 * Converts a permission-state map into a JSON string and passes it to the string overload, which
 * subclasses override; the base overload does nothing.
 */
package com.lorlabex.tools.premission;

import com.lorlabex.tools.JsonUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PermissionCallback {

    public void onPermission(Map<PermissionType, Integer> permissionParamType) {
        JSONObject resultJson = new JSONObject();

        JsonUtil.put(resultJson, "platform", "android");

        JSONArray permissionJsonArray = new JSONArray();
        JSONArray grantResultsJsonArray = new JSONArray();

        // Codes and states are appended in the same pass, so index i of both arrays describes one
        // type, e.g. {"platform":"android","permissions":[2],"grantResults":[1]}.
        Iterator<Map.Entry<PermissionType, Integer>> it = permissionParamType.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<PermissionType, Integer> entry = it.next();

            permissionJsonArray.put(entry.getKey().code);
            grantResultsJsonArray.put(entry.getValue());
        }

        JsonUtil.put(resultJson, "permissions", permissionJsonArray);
        JsonUtil.put(resultJson, "grantResults", grantResultsJsonArray);

        onPermission(resultJson.toString());
    }

    public void onPermission(String result) {

    }

}
