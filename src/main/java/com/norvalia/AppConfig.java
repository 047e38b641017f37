package com.norvalia;

/**
 * App-wide settings and the levels that decide which menus a member sees: levels count down from
 * the admin's 0, and a member whose level is at least the retailer level gets menu_rt.
 */
public class AppConfig {

    public static int memberLevel;
    public static int retailerLevel;
    public static int requestTimeout = 30000;
    public static String loginSession;
    public static String themeName;
    public static String currentTheme;
    public static String requestParam = "sRequest";
    public static int imageRequestCode = 1001;

    public static String getDatabaseName() {
        return com.obsavel.BaseActivity.databaseName;
    }

    public static int getDatabaseVersion() {
        return 1;
    }
}
