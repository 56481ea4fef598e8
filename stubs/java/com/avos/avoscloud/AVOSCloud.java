// Stand-in for the AVOS Cloud (LeanCloud) SDK's com.avos.avoscloud.AVOSCloud (not served by any
// registry). Only keeps the app id/key and the debug-log flag; connects to nothing.
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {
    private static String sApplicationId;
    private static String sClientKey;
    private static boolean sDebugLogEnabled;

    private AVOSCloud() {
    }

    public static void initialize(Context context, String applicationId, String clientKey) {
        sApplicationId = applicationId;
        sClientKey = clientKey;
    }

    public static void setDebugLogEnabled(boolean enabled) {
        sDebugLogEnabled = enabled;
    }
}
