/*
 * Maps each requestable permission kind to a numeric code, used in JSON, and to its Android
 * permission strings. getPermissions adapts the list for Android 13 targets through
 * PermissionUtil.
 */
package com.lorlabex.tools.premission;

import android.Manifest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum PermissionType {
    PERMISSION_STORAGE(1, Manifest.permission.WRITE_EXTERNAL_STORAGE),
    PERMISSION_CAMERA(2, Manifest.permission.CAMERA),
    PERMISSION_AUDIO(3, Manifest.permission.RECORD_AUDIO),
    PERMISSION_NOTIFICATION(4, Manifest.permission.POST_NOTIFICATIONS);

    final int code;
    final List<String> permissions = new ArrayList<>();


    PermissionType(int code) {
        this.code = code;
    }

    PermissionType(int code, String... permissions) {
        this.code = code;
        if (permissions != null) {
            this.permissions.addAll(Arrays.asList(permissions));
        }
    }

    /**
     * Linear scan. An unknown code returns null, which callers use to skip or reject it.
     */
    public static PermissionType getPermissionByCode(int code) {
        for (PermissionType value : PermissionType.values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }

    /**
     * 获取权限组
     */
    @SuppressWarnings("ConstantConditions")
    public List<String> getPermissions() {
        // The constant's own list is passed and changed in place. On API 33+ with target 33+,
        // STORAGE's list becomes the two media permissions after the first call, and later calls
        // find nothing left to replace.
        List<String> compatiblePermissions = PermissionUtil.compatiblePermissions(permissions);
        return compatiblePermissions;
    }
}
