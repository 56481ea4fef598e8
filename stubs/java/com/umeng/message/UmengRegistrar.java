// Stand-in for UMeng push's com.umeng.message.UmengRegistrar (SDK not served by any registry).
// Returns the id PushAgent generated on enable(), or "" before that.
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {
    private UmengRegistrar() {
    }

    public static String getRegistrationId(Context context) {
        return PushAgent.getInstance(context).getRegistrationId();
    }
}
