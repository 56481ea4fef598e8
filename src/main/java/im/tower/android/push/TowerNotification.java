/*
 * Builds and posts one app notification per push. The constructor records the text under its id in
 * a private preferences file and picks an inbox layout when that id already holds several distinct
 * texts, so notification() must be called afterwards to show it. Posting also applies a running
 * total as a vendor badge count, broadcasts locally and sets a LocalStorage flag.
 * getInfofromNotification reads a tapped payload back into a path and context, and
 * cancelAllTowerNotification clears both the shade and the stored records.
 */
package im.tower.android.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import im.tower.android.H;
import im.tower.android.R;
import im.tower.android.TowerApplication;
import im.tower.android.util.LocalStorage;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class TowerNotification {
  private NotificationCompat.Builder builder;
  private Context context;
  /**
   * Preference file holding one string set per notification id, keyed by the id's decimal string,
   * plus the Counts total.
   */
  protected static String LOCAL_STORAGE = "Notifications";
  protected static String NOTIFICATION_COUNTS = "Counts";
  /**
   * Fully opaque ARGB color, used for both the LED and the accent.
   */
  public static int TOWER_COLOR = 0xff3fb2a9;
  /**
   * LED on for one second, off for two.
   */
  private static int onMs = 1000;
  private static int offMs = 2000;
  
  @SuppressWarnings("deprecation")
  public TowerNotification(final Context context, final String content_text, final String content_context, final PendingIntent resultPendingIntent,
      final PendingIntent readPendingIntent, final int id) {
    this.context = context;
    final Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification);
    builder = new NotificationCompat.Builder(context)
    .setAutoCancel(true)
    .setSound(sound)
    .setContentTitle(context.getString(R.string.app_name))
    .setContentText(content_text)
    .setSmallIcon(R.drawable.notification_logo)
    .setLights(TOWER_COLOR, onMs, offMs)
    .setColor(TOWER_COLOR)
    .setContentIntent(resultPendingIntent);
    
    // The sound set above is dropped during quiet hours.
    if (!shouldNotificationSetSound())
      builder.setSound(null);
    
    final Set<String> unreads = saveUnreadNotification(id, content_text);
    
    // Two or more entries mean this id already carries earlier text; the HashSet gives no fixed
    // line order.
    if (unreads.size() > 1) {
      final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
      for (final String unread: unreads)
        inboxStyle.addLine(unread);
      final String title = context.getString(R.string.notification_inbox_title, unreads.size());
      inboxStyle.setBigContentTitle(title);
      inboxStyle.setSummaryText(H.getUser().getNickname());
      builder.setContentTitle(title);
      builder.setStyle(inboxStyle);
      builder.setNumber(unreads.size());
    }else {
      // Single text: the expanded body is the text plus a second line of content when content is
      // non-empty.
      String bigtext = content_text;
      if (content_context != null && content_context.length() > 0)
        bigtext += ("\n" + content_context);
      builder.setStyle(new NotificationCompat.BigTextStyle(builder).bigText(bigtext));
    }
  }
  
  private Set<String> saveUnreadNotification(final int id, final String content) {
    final SharedPreferences sp = context.getSharedPreferences(LOCAL_STORAGE, Context.MODE_PRIVATE);
    final String Id = String.valueOf(id);
    
    // Duplicate text under one id adds nothing, so repeating the same alert keeps the single-text
    // layout.
    Set<String> notifications = sp.getStringSet(Id, null);
    if (notifications == null)
      notifications = new HashSet<String>();
    else // a copy: the stored set must not be changed in place, or the change is not saved
      notifications = new HashSet<String>(notifications);
    notifications.add(content);
    // Counts rises by one on every call, across all ids, and resets only in
    // cancelAllTowerNotification.
    final int count = sp.getInt(NOTIFICATION_COUNTS, 0) + 1;
    final SharedPreferences.Editor editor = sp.edit();
    editor.putStringSet(Id, notifications);
    editor.putInt(NOTIFICATION_COUNTS, count);
    // commit writes synchronously, so the count is stored before notification() reads it.
    editor.commit();
    return notifications;
  }
  
  public void notification(final int id, final String team_guid){
    final NotificationManager notificationManager = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
    final Notification notification = builder.build();
    setMessageCountforMIUI(notification);
    // Posting under an existing id replaces that notification, which is why the inbox layout lists
    // every stored text.
    notificationManager.notify(id, notification);
    
    final Intent notificationIntent = new Intent("im.tower.android.action.notificationReceived");
    notificationIntent.putExtra("teamGuid", team_guid);
    final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
    lbm.sendBroadcast(notificationIntent);
    
    LocalStorage.commitBoolean("hasNotification", true);
    
  }
  
  public static Bundle getInfofromNotification(final Intent intent) {
    final Bundle bundle = intent.getExtras();
    Bundle args = new Bundle();
    final String extraString = bundle.getString(PushManager.getInstance().getPusher()
        .getExtraTag());
    try {
      final JSONObject extra = new JSONObject(extraString);
      final String targetGuid = extra.getString("target_guid");
      // Replaces a trailing show with the target guid, e.g. path /topics/show and guid abc give
      // /topics/abc; other paths are left unchanged.
      String path = Pattern.compile("show$").matcher(extra.getString("path")).replaceAll(targetGuid);
      if(extra.has("hash"))
        path += "#" + extra.getString("hash");
      args.putString("path", path);
      args.putString("context", extra.getString("context"));
    } catch (final JSONException e) {
      Log.e("-w-", "Received invalid JSON from push notification", e);
      // Null tells the caller the payload could not be read.
      args = null;
    }
    return args;
  }
  
  public static void cancelAllTowerNotification() {
    final NotificationManager notificationManager = (NotificationManager) TowerApplication.getInstance()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    // Cancels every notification of this app and wipes the stored texts and the Counts total.
    notificationManager.cancelAll();
    TowerApplication.getInstance().
      getSharedPreferences(LOCAL_STORAGE, Context.MODE_PRIVATE).edit().clear().commit();
  }
  
  // Silent between 0:00 and 7:00
  private boolean shouldNotificationSetSound(){
    final Calendar cal = Calendar.getInstance();
    final int hour = cal.get(Calendar.HOUR_OF_DAY);
    final int minute = cal.get(Calendar.MINUTE);
    final int minuteOfDay = hour * 60 + minute;// 从0:00分开始到目前为止的分钟数
    final int start = 0;
    // 420 minutes is 7:00 and the check is inclusive: 7:00 gives 420 and stays silent, 7:01 gives
    // 421 and plays sound.
    final int endByStart = start + 420;
    if(0 <= minuteOfDay && minuteOfDay <= endByStart)
      return false;
    else
      return true;
  }
  
  private void setMessageCountforMIUI(final Notification notification){
    // Runs only when Build.MANUFACTURER equals this string; elsewhere nothing changes. It reflects
    // a vendor notification object, sets its messageCount to the stored Counts total and attaches
    // it through the extraNotification field; any caught reflection failure is printed and the
    // notification posts without it.
    if (Build.MANUFACTURER.equals("Xiaomi"))
      try {
        final Class<?> miuiNotificationClass = Class.forName("android.app.MiuiNotification");
        final Object miuiNotification = miuiNotificationClass.newInstance();
        final Field field = miuiNotification.getClass().getDeclaredField("messageCount");
        field.setAccessible(true);
        
        final SharedPreferences sp = context.getSharedPreferences(LOCAL_STORAGE, Context.MODE_PRIVATE);
        final int count = sp.getInt(NOTIFICATION_COUNTS, 0);
        
        field.set(miuiNotification, count);// 设置信息数
        
        notification.getClass().getField("extraNotification")
            .set(notification, miuiNotification);

      } catch (final NoSuchFieldException e) {
        e.printStackTrace();
      } catch (final IllegalArgumentException e) {
        e.printStackTrace();
      } catch (final IllegalAccessException e) {
        e.printStackTrace();
      } catch (final ClassNotFoundException e) {
        e.printStackTrace();
      } catch (final InstantiationException e) {
        e.printStackTrace();
      }
  }
  
}
