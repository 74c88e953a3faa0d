// Stand-in for the legacy WeChat SDK's BaseReq (libammsdk, not on Maven Central): a request sent to
// WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
