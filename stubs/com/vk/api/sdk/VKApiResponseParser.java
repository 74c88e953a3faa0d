// Stand-in for the VK SDK's VKApiResponseParser (com.vk:androidsdk, an AAR): turns the response
// text of a call into a value.
package com.vk.api.sdk;

public interface VKApiResponseParser<T> {

    T parse(String response);
}
