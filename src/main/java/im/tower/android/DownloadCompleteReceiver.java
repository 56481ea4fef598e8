/*
 * Opens the system downloads list for any broadcast it receives, and does nothing if no app can
 * show it.
 */
package im.tower.android;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's Context is not an Activity.
		Intent promptView = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    try {
            context.startActivity(promptView);
        } catch (ActivityNotFoundException ignore) {
        }
	}

}
