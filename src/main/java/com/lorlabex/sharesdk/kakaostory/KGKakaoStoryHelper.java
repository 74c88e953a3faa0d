/*
 * Points the base share flow at the KakaoStory app package, reports shares as "kakaostory", and
 * builds the not-installed toast by filling "kakaostory" into the kg_share__no_installed string
 * resource.
 */
package com.lorlabex.sharesdk.kakaostory;

import com.lorlabex.sharesdk.base.KGBaseShare;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.UIUtil;

public final class KGKakaoStoryHelper extends KGBaseShare {

    @Override
    protected String getShareTypePackageName() {
        return "com.kakao.story";
    }

    @Override
    protected String notInstallTip() {
        String tipTemp = UIUtil.getString(KGTools.getActivity(), "kg_share__no_installed");
        return StrUtil.formatStr(tipTemp, "kakaostory");
    }

    @Override
    public String getSocialType() {
        return "kakaostory";
    }
}
