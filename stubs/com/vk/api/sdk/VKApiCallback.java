// Stand-in for the VK SDK's VKApiCallback (com.vk:androidsdk, an AAR).
package com.vk.api.sdk;

public interface VKApiCallback<T> {

    void success(T result);

    void fail(Exception error);
}
