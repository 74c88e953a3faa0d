// Stand-in for the legacy WeChat SDK's PayResp (libammsdk, not on Maven Central): a payment answer.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

    public String prepayId;

    @Override
    public int getType() {
        return 5;
    }
}
