// Stand-in for the AVOS Cloud (LeanCloud) SDK's com.avos.avoscloud.PushService (not served by any
// registry). Keeps the default callback activity and the subscribed channels in memory; no push
// connection is made. getSubscribedChannels / getDefaultPushCallback let tests see what was set.
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class PushService {
    private static final Set<String> sChannels = new LinkedHashSet<String>();
    private static Class<? extends Activity> sDefaultPushCallback;

    private PushService() {
    }

    public static synchronized void setDefaultPushCallback(Context context,
            Class<? extends Activity> cls) {
        sDefaultPushCallback = cls;
    }

    public static synchronized void subscribe(Context context, String channel,
            Class<? extends Activity> cls) {
        // The activity class is dropped here; the SDK keeps it as the callback for this channel.
        sChannels.add(channel);
    }

    public static synchronized void unsubscribe(Context context, String channel) {
        sChannels.remove(channel);
    }

    public static synchronized Set<String> getSubscribedChannels(Context context) {
        return new LinkedHashSet<String>(sChannels);
    }

    public static synchronized Class<? extends Activity> getDefaultPushCallback() {
        return sDefaultPushCallback;
    }
}
