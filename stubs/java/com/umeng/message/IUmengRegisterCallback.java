// Stand-in for UMeng push's com.umeng.message.IUmengRegisterCallback (SDK not served by any registry).
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onRegistered(String registrationId);
}
