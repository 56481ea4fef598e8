// Stand-in for UMeng push's com.umeng.message.PushAgent (SDK not served by any registry).
// Keeps what the app registers in memory and sends nothing anywhere; enable() hands out a
// locally generated registration id.
package com.umeng.message;

import android.content.Context;

import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushAgent {
    private static PushAgent sInstance;

    private final TagManager mTagManager = new TagManager();
    private final Map<String, String> mAliases = new HashMap<String, String>();
    private UmengMessageHandler mMessageHandler;
    private boolean mDebugMode;
    private boolean mEnabled;
    private String mRegistrationId = "";

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null)
            sInstance = new PushAgent();
        return sInstance;
    }

    public synchronized void setMessageHandler(UmengMessageHandler handler) {
        mMessageHandler = handler;
    }

    public synchronized void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    public synchronized boolean isEnabled() {
        return mEnabled;
    }

    public void enable(IUmengRegisterCallback callback) {
        String id;
        synchronized (this) {
            if (mRegistrationId.isEmpty())
                mRegistrationId = UUID.randomUUID().toString();
            mEnabled = true;
            id = mRegistrationId;
        }
        // The callback runs at once on the calling thread with a locally generated id. The real
        // SDK reports registration later, after its server answers.
        if (callback != null)
            callback.onRegistered(id);
    }

    public void disable(IUmengUnregisterCallback callback) {
        String id;
        synchronized (this) {
            mEnabled = false;
            id = mRegistrationId;
        }
        if (callback != null)
            callback.onUnregistered(id);
    }

    public synchronized void addAlias(String alias, String aliasType) {
        mAliases.put(aliasType, alias);
    }

    public synchronized void removeAlias(String alias, String aliasType) throws JSONException {
        if (alias.equals(mAliases.get(aliasType)))
            mAliases.remove(aliasType);
    }

    public TagManager getTagManager() {
        return mTagManager;
    }

    synchronized String getRegistrationId() {
        return mRegistrationId;
    }
}
