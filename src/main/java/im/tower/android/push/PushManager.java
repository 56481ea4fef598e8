/*
 * Holds the single app-wide push setup: a lazily created instance picks its Pusher implementation
 * by reflection and forwards register, resume, unregister and token calls to it, ignoring null or
 * empty guids. For pushers that ask for it, resume starts and unregister cancels a half-hourly
 * alarm that broadcasts to the Reconnect receiver, which calls back into Reconnect here.
 */
package im.tower.android.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import im.tower.android.H;
import im.tower.android.TowerApplication;
import im.tower.android.util.BuildConfig;
import im.tower.android.util.LOG;

public class PushManager {
  private static PushManager mPushManager;
  private Context context;
  private Pusher mPusher;
  public static final String TAG = "PushManager";

  private PushManager(final Context context) {
    this.context = context;
    // 通过反射的方法构造
    final String config = new StringBuilder(PushManager.class.getPackage().getName()).append(".")
        .append(BuildConfig.PUSHER_CLASS).toString();
    // The class name is the package plus BuildConfig.PUSHER_CLASS, e.g. UMengPusher gives
    // im.tower.android.push.UMengPusher.
    Class<? extends Pusher> ConfigClass;
    // On any of the three caught failures the error is only logged and mPusher stays null.
    try {
      ConfigClass = Class.forName(config)
          .asSubclass(Pusher.class);
      mPusher = ConfigClass.newInstance();
    } catch (final ClassNotFoundException e) {
      e.printStackTrace();
      LOG.e(TAG, "ClassNotFoundException "+config);
    } catch (final InstantiationException e) {
      e.printStackTrace();
      LOG.e(TAG, "InstantiationException "+config);
    } catch (final IllegalAccessException e) {
      e.printStackTrace();
      LOG.e(TAG, "IllegalAccessException "+config);
    }
  }

  public static PushManager getInstance() {
    if (mPushManager == null)
      mPushManager = new PushManager(TowerApplication.getInstance());
    return mPushManager;
  }

  public void init() {
    mPusher.init(context);
  }

  public void register(final String guid, final String[] tags) {
    if (guid != null && !guid.isEmpty()) {
      H.savePushChannelfromJS(guid);
      mPusher.register(context, guid, tags);
    }
  }

  public void resume() {
    mPusher.resume(context);
    if (mPusher.needSetupReconnectAlarm())
      setupReconnectAlarm();
  }

  public void unregister(final String guid) {
    if (guid != null && !guid.isEmpty()) {
      mPusher.unregister(context, guid);
      if (mPusher.needSetupReconnectAlarm())
        cancelReconnectAlarm();
    }
  }

  public Pusher getPusher() {
    return mPusher;
  }

  private void setupReconnectAlarm() {
    final Context context = TowerApplication.getInstance();
    final AlarmManager almgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // ELAPSED_REALTIME counts time since boot, including sleep, and does not wake the device; the
    // first broadcast is due half an hour from now, then roughly every half hour.
    final int type = AlarmManager.ELAPSED_REALTIME;
    final long intervalMillis = AlarmManager.INTERVAL_HALF_HOUR;
    final long triggerAtMillis = SystemClock.elapsedRealtime() + intervalMillis;
    almgr.setInexactRepeating(type, triggerAtMillis, intervalMillis, getReconnectReceiverIntent());
  }

  public void Reconnect(final Context context) {
    mPusher.Reconnect(context);
  }

  private void cancelReconnectAlarm() {
    final AlarmManager almgr = (AlarmManager) TowerApplication.getInstance().getSystemService(
        Context.ALARM_SERVICE);
    almgr.cancel(getReconnectReceiverIntent());
  }

  private PendingIntent getReconnectReceiverIntent() {
    final Context context = TowerApplication.getInstance();
    final Intent intent = new Intent(context, Reconnect.class);
    // Request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent on every call, which
    // is what lets cancelReconnectAlarm remove the alarm set earlier.
    final PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
        PendingIntent.FLAG_UPDATE_CURRENT);
    return pi;
  }
  
  public String getDeviceToken() {
    return mPusher.getDeviceToken(context);
  }
  
  public static boolean isNotificationFromCurrentTeam(final Intent intent) {
    // Every intent counts as from the current team; the argument is not inspected.
    return true;
  }
}
