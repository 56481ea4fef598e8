/*
 * Receives the half-hourly alarm broadcast set by PushManager and asks the active pusher to
 * reconnect.
 */
package im.tower.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import im.tower.android.util.LOG;

public class Reconnect extends BroadcastReceiver {
  @Override
  public void onReceive(final Context context, final Intent intent) {
    LOG.d("ReconnectReceiver", "onReceive reconnect");
    PushManager.getInstance().Reconnect(context);
  }
}
