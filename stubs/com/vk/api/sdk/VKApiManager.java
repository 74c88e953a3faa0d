// Stand-in for the VK SDK's VKApiManager (com.vk:androidsdk, an AAR). Instead of calling
// api.vk.com it answers users.get from the account set up on VK, for the logged-in user only.
package com.vk.api.sdk;

import com.vk.api.sdk.exceptions.VKApiException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKApiManager {

    private final VKApiConfig config = new VKApiConfig();

    public VKApiConfig getConfig() {
        return config;
    }

    public <T> T execute(VKMethodCall call, VKApiResponseParser<T> parser) throws VKApiException {
        if (VK.token == null) {
            throw new VKApiException("User authorization failed: not logged in");
        }
        // Only the method name is read and the call's version is ignored, where the SDK sends any
        // method to the API.
        if (!"users.get".equals(call.getMethod())) {
            throw new VKApiException("Unknown method passed: " + call.getMethod());
        }
        try {
            JSONObject user = new JSONObject()
                    .put("id", VK.token.getUserId())
                    .put("first_name", VK.firstName)
                    .put("last_name", VK.lastName);
            return parser.parse(new JSONObject().put("response", new JSONArray().put(user)).toString());
        } catch (JSONException e) {
            throw new VKApiException(e.toString());
        }
    }
}
