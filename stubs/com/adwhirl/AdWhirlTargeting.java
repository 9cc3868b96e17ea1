// Stand-in for the AdWhirl SDK's targeting settings, which no package registry serves.
package com.adwhirl;

public class AdWhirlTargeting {
    private static String keywords;
    private static boolean testMode;

    public static void setKeywords(String keywords) {
        AdWhirlTargeting.keywords = keywords;
    }

    public static void setTestMode(boolean testMode) {
        AdWhirlTargeting.testMode = testMode;
    }
}
