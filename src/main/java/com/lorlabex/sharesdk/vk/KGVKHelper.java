/*
 * Supplies the VK-specific values that the KGBaseShare share flow uses: the target package
 * "com.vkontakte.android", a localized not-installed message formatted with "VK", and the "vk"
 * type key.
 */
package com.lorlabex.sharesdk.vk;

import com.lorlabex.sharesdk.base.KGBaseShare;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.UIUtil;

public class KGVKHelper extends KGBaseShare {

    @Override
    protected String getShareTypePackageName() {
        return "com.vkontakte.android";
    }

    @Override
    protected String notInstallTip() {
        String tipTemp = UIUtil.getString(KGTools.getActivity(), "kg_share__no_installed");
        return StrUtil.formatStr(tipTemp, "VK");
    }

    @Override
    public String getSocialType() {
        return "vk";
    }
}
