// Stand-in for UMeng push's com.umeng.message.UmengMessageHandler (SDK not served by any registry).
// The app subclasses it and overrides dealWithCustomMessage; no messages arrive in this stand-in.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {
    public UmengMessageHandler() {
    }

    public void dealWithCustomMessage(Context context, UMessage message) {
    }
}
