/*
 * Holds one entry of the more-apps list, which Json fills by field name.
 */
package com.belvazo.ludo.utils;

public class Apps {
    public String app_name, icon_url, click_url, pkg;
    public boolean is_new;
    public boolean is_forExitScreen, is_forMoreApps;
}
