/*
 * Points the base share flow at the Discord app package, reports shares as "discord", and builds
 * the not-installed toast by filling "Discord" into the kg_share__no_installed string resource.
 */
package com.lorlabex.sharesdk.discord;

import com.lorlabex.sharesdk.base.KGBaseShare;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.UIUtil;

public class KGDiscordHelper extends KGBaseShare {

    @Override
    protected String getShareTypePackageName() {
        return "com.discord";
    }

    @Override
    protected String notInstallTip() {
        String tipTemp = UIUtil.getString(KGTools.getActivity(), "kg_share__no_installed");
        return StrUtil.formatStr(tipTemp, "Discord");
    }

    @Override
    public String getSocialType() {
        return "discord";
    }
}
