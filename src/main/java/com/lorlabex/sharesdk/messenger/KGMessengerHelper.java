/*
 * Points the base share flow at the Messenger app package, reports shares as "messenger", and
 * builds the not-installed toast by filling "Messenger" into the kg_share__no_installed string
 * resource.
 */
package com.lorlabex.sharesdk.messenger;

import com.lorlabex.sharesdk.base.KGBaseShare;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.UIUtil;

public class KGMessengerHelper extends KGBaseShare {
    @Override
    protected String getShareTypePackageName() {
        return "com.facebook.orca";
    }

    @Override
    protected String notInstallTip() {
        String tipTemp = UIUtil.getString(KGTools.getActivity(), "kg_share__no_installed");
        return StrUtil.formatStr(tipTemp, "Messenger");
    }

    @Override
    public String getSocialType() {
        return "messenger";
    }
}
