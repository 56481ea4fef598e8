// Stand-in for the AVOS Cloud (LeanCloud) SDK's com.avos.avoscloud.AVInstallation (not served by
// any registry). One installation per process with a locally generated id; saving stores nothing
// remotely and reports success at once.
package com.avos.avoscloud;

import java.util.UUID;

public class AVInstallation {
    private static AVInstallation sCurrent;

    private final String mInstallationId = UUID.randomUUID().toString();

    private AVInstallation() {
    }

    public static synchronized AVInstallation getCurrentInstallation() {
        if (sCurrent == null)
            sCurrent = new AVInstallation();
        return sCurrent;
    }

    public String getInstallationId() {
        return mInstallationId;
    }

    public void saveInBackground() {
    }

    public void saveInBackground(SaveCallback callback) {
        callback.done(null);
    }
}
