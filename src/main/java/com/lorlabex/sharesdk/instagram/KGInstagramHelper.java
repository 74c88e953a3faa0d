/*
 * Points the base share flow at the Instagram app package, reports shares as "instagram", and
 * builds the not-installed toast by filling "Instagram" into the kg_share__no_installed string
 * resource.
 */
package com.lorlabex.sharesdk.instagram;

import com.lorlabex.sharesdk.base.KGBaseShare;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.UIUtil;

public class KGInstagramHelper extends KGBaseShare {
    @Override
    protected String getShareTypePackageName() {
        return "com.instagram.android";
    }

    @Override
    protected String notInstallTip() {
        String tipTemp = UIUtil.getString(KGTools.getActivity(), "kg_share__no_installed");
        return StrUtil.formatStr(tipTemp, "Instagram");
    }

    @Override
    public String getSocialType() {
        return "instagram";
    }
}
