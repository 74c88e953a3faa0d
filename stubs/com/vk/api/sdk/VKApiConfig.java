// Stand-in for the VK SDK's VKApiConfig (com.vk:androidsdk, an AAR): the API version calls use.
package com.vk.api.sdk;

public class VKApiConfig {

    public String getVersion() {
        // Fixed in this stub; the SDK's config takes its version as a setting.
        return "5.131";
    }
}
