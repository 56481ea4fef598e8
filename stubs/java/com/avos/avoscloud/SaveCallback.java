// Stand-in for the AVOS Cloud (LeanCloud) SDK's com.avos.avoscloud.SaveCallback (not served by any
// registry).
package com.avos.avoscloud;

public abstract class SaveCallback {
    /** e is null when the save succeeded. */
    public abstract void done(AVException e);
}
