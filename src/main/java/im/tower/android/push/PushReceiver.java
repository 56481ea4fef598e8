/*
 * Hands every broadcast it receives to the configured pusher's onReceive; for UMengPusher that
 * method does nothing.
 */
package im.tower.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(final Context context, final Intent intent) {
    PushManager mPushManger = PushManager.getInstance();
    Pusher mPusher = mPushManger.getPusher();
    mPusher.onReceive(context, intent);
  }
}
