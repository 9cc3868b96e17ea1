// Stand-in for the AdWhirl SDK's AdSense adapter settings, which no package registry serves.
package com.adwhirl.adapters;

public class AdWhirlAdapter {
    private static String appName;
    private static String channel;
    private static String companyName;
    private static String expandDirection;

    public static void setGoogleAdSenseAppName(String name) {
        appName = name;
    }

    public static void setGoogleAdSenseChannel(String id) {
        channel = id;
    }

    public static void setGoogleAdSenseCompanyName(String name) {
        companyName = name;
    }

    public static void setGoogleAdSenseExpandDirection(String direction) {
        expandDirection = direction;
    }
}
