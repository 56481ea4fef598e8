// Stand-in for UMeng's update check, com.umeng.update.UmengUpdateAgent (SDK not served by any
// registry). Checks nothing.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    private UmengUpdateAgent() {
    }

    public static void update(Context context) {
    }
}
