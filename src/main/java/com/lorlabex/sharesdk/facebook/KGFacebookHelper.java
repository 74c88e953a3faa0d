/*
 * Points the base share flow at the Facebook app package, reports shares as "facebook", and builds
 * the not-installed toast by filling "Facebook" into the kg_share__no_installed string resource.
 */
package com.lorlabex.sharesdk.facebook;

import com.lorlabex.sharesdk.base.KGBaseShare;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.UIUtil;

public final class KGFacebookHelper extends KGBaseShare {

    @Override
    protected String getShareTypePackageName() {
        return "com.facebook.katana";
    }

    @Override
    protected String notInstallTip() {
        String tipTemp = UIUtil.getString(KGTools.getActivity(), "kg_share__no_installed");
        return StrUtil.formatStr(tipTemp, "Facebook");
    }

    @Override
    public String getSocialType() {
        return "facebook";
    }
}
