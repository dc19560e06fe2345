/*
 * Stand-in for the UserVoice SDK (not served): the feedback portal. It shows nothing; it records
 * its settings and each launch.
 */
package com.uservoice.uservoicesdk;

import android.content.Context;

public class UserVoice {

    private static Config sConfig;
    private static int sLaunches;

    public static void init(Config config, Context context) {
        sConfig = config;
    }

    /**
     * Opens no screen and ignores context, unlike the SDK, which starts its portal activity.
     */
    public static void launchUserVoice(Context context) {
        if (sConfig == null) {
            throw new IllegalStateException("UserVoice.init was not called");
        }
        sLaunches++;
    }

    public static int getLaunches() {
        return sLaunches;
    }
}
