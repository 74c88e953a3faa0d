// Stand-in for the VK SDK's VKApiException (com.vk:androidsdk, an AAR): a failed API call.
package com.vk.api.sdk.exceptions;

public class VKApiException extends Exception {

    public VKApiException(String message) {
        super(message);
    }
}
