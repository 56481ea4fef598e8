// Stand-in for UMeng push's com.umeng.message.IUmengUnregisterCallback (SDK not served by any registry).
package com.umeng.message;

public interface IUmengUnregisterCallback {
    void onUnregistered(String registrationId);
}
