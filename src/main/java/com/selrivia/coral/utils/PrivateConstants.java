/*
 * Holds one string constant, the app ID for crash reporting.
 */
package com.selrivia.coral.utils;

/**
 * Description:Bugly 相关常量
 */

public class PrivateConstants {

    public static final String BUGLY_APPID = "YOUR_BUGLY_APPID";
}
