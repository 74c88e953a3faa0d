/*
 * Share with no target app: the null package name makes FPBaseShare.share open the chooser and
 * report type "system".
 */
package com.obterex.fpsharesdk.base;

/**
 * Every share opens the system chooser.
 */
public class FPSystemShareHelper extends FPBaseShare {

    @Override
    protected String getShareTypePackageName() {
        return null;
    }

    @Override
    public String getSocialType() {
        return "system";
    }
}
