/*
 * With no package, the base share always opens the system chooser and reports 1, so the
 * not-installed tip is never used.
 */
package com.lorlabex.sharesdk.system;

import com.lorlabex.sharesdk.base.KGBaseShare;

public class KGSystemShareHelper extends KGBaseShare {

    @Override
    protected String getShareTypePackageName() {
        return null;
    }

    @Override
    protected String notInstallTip() {
        return null;
    }

    @Override
    public String getSocialType() {
        return "system";
    }
}
