/*
 * Plain row model for the user centre's account tab; the three strings are shown as given, and
 * icon names an asset.
 */
package com.obterex.sdk.account.view.user_center.item;

/**
 * One row of the account tab: title, the bound value (or "unbound") and an asset icon.
 */
public class AccountData {
    public String title;
    public String subtitle;
    public String icon;

    public AccountData(String title, String subtitle, String icon) {
        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon;
    }
}
