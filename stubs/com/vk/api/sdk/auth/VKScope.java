// Stand-in for the VK SDK's VKScope (com.vk:androidsdk, an AAR): the permissions asked at login.
package com.vk.api.sdk.auth;

public enum VKScope {
    FRIENDS, WALL, EMAIL, PHONE, OFFLINE
}
