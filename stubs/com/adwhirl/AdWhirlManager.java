// Stand-in for the AdWhirl SDK's configuration manager, which no package registry serves.
package com.adwhirl;

public class AdWhirlManager {
    private static long configExpireTimeout;

    public static void setConfigExpireTimeout(long millis) {
        configExpireTimeout = millis;
    }
}
