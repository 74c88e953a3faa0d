/*
 * Plain row model for the user centre's settings tab, holding a title and an asset icon name.
 */
package com.obterex.sdk.account.view.user_center.item;

/**
 * One row of the settings tab: title and an asset icon (rows have no subtitle to show).
 */
public class SettingData {
    public String title;
    public String icon;

    public SettingData(String title, String subtitle, String icon) {
        this.title = title;
        this.icon = icon;
    }
}
