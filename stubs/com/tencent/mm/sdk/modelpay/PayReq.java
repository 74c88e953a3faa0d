// Stand-in for the legacy WeChat SDK's PayReq (libammsdk, not on Maven Central): a payment
// request. The stand-in IWXAPI does not pay.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
    public String extData;
}
