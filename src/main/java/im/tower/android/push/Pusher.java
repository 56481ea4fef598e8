/*
 * Contract each push backend implements so PushManager, PushReceiver, Reconnect and
 * TowerNotification can drive it without knowing which one the build selected.
 */
package im.tower.android.push;

import android.content.Context;
import android.content.Intent;

public interface Pusher {
  public void init(Context context);
  public void register(final Context context, final String user_guid, final String[] tags);
  public void resume(Context context);
  public void unregister(Context context, String guid);
  public void processReceiveMessage(Context context, String msg);
  public void onReceive(Context context, Intent intent);
  public String getExtraTag();
  public void Reconnect(final Context context);
  public String getDeviceToken(final Context context);
  /**
   * True asks PushManager to keep a reconnect alarm.
   */
  public boolean needSetupReconnectAlarm();
}
