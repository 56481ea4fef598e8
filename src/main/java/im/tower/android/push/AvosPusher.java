/*
 * Connects the AVOS push SDK to the Pusher contract: init starts the SDK, register subscribes a
 * channel named by the user guid, and onReceive turns an incoming status broadcast into a
 * TowerNotification. convert first reshapes the SDK data into the JSON fields
 * processReceiveMessage reads, adding a notification id derived from the alert text, so a tapped
 * notification can be decoded by TowerNotification.getInfofromNotification.
 */
package im.tower.android.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.google.gson.Gson;

import im.tower.android.H;
import im.tower.android.R;
import im.tower.android.activities.AvosPusherCallback;
import im.tower.android.activities.ContainerActivity;
import im.tower.android.util.LOG;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

public class AvosPusher implements Pusher {
  private static final String TAG = "AvosPusher";
  private static final String APP_ID = "YOUR_AVOS_APP_ID";
  private static final String APP_KEY = "YOUR_AVOS_APP_KEY";
  /**
   * Filled with the data id, e.g. 42 gives /mobile_app/notifications/42.
   */
  private static final String NOTIFICATION_FORMAT = "/mobile_app/notifications/%s";

  public void init(Context context) {
    AVOSCloud.initialize(context.getApplicationContext(), APP_ID, APP_KEY);
    AVOSCloud.setDebugLogEnabled(H.isDev());
  }

  public void register(final Context context, final String guid, final String[] tags) {
    PushService.setDefaultPushCallback(context, AvosPusherCallback.class);

    PushService.subscribe(context, guid, null);

    AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
      @Override
      public void done(AVException e) { 
        // Saves the installation a second time once the first save finishes, whatever e holds.
        AVInstallation.getCurrentInstallation().saveInBackground();
      }
    });
  }

  public void resume(Context context) {
    // does not supported
  }

  public void unregister(Context context, String guid) {
    PushService.unsubscribe(context, guid);
    AVInstallation.getCurrentInstallation().saveInBackground();
  }

  public void processReceiveMessage(Context context, String msg) {
    try {
      JSONObject extra = new JSONObject(msg);
      // isNull is also true for an absent key, so a payload without a topic id gets id 0.
      final int id = (extra.isNull("obfuscated_topic_id")
          ? 0 : extra.getInt("obfuscated_topic_id"));
      
      final Intent resultIntent = new Intent(context, ContainerActivity.class);
      resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      resultIntent.putExtra("menu_id", "notification");
      // The raw msg is stored under getExtraTag() so getInfofromNotification can read it back on
      // tap.
      resultIntent.putExtra(getExtraTag(), msg);
      // Request code id with FLAG_CANCEL_CURRENT: a later push with the same id replaces the
      // earlier pending intent, so a tap carries the newest msg.
      final PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
          id,
          resultIntent,
          PendingIntent.FLAG_CANCEL_CURRENT);
      
      // title is required; if it is missing getString throws and the catch logs instead of
      // notifying.
      String content_text = extra.getString("title");
      String content_content = null;
      if(!extra.isNull("content")) 
        content_content = extra.getString("content");
      
      TowerNotification mTowerNotification = new TowerNotification(context,
          content_text,
          content_content,
          resultPendingIntent,
          null, 
          id);
      
      mTowerNotification.notification(id, "team_guid");
    } catch (final JSONException e) {
      LOG.e(TAG, "Received invalid JSON from push notification", e);
    }
  }

  public void onReceive(final Context context, final Intent intent) {
    final String action = intent.getAction();
    final Bundle bundle = intent.getExtras();

    if (bundle != null) {
      final String channel = bundle.getString("com.avos.avoscloud.Channel");
      final String data = bundle.getString("com.avos.avoscloud.Data");

      // Only this action is handled; when convert returns null for data without an alert, nothing
      // is shown.
      if (action.equals("com.avos.UPDATE_STATUS")) {
        try {
          final String msg = convert(context, data);
          if (msg != null)
            processReceiveMessage(context, msg);

        } catch (final Exception e) {
          e.printStackTrace();
          LOG.e(TAG, "onReceive Exception");
        }
      }
    }
  }

  public String getExtraTag() {
    return "avos_push";
  }

  public void Reconnect(final Context context) {

  }
  
  public String getDeviceToken(final Context context) {
    return AVInstallation.getCurrentInstallation().getInstallationId();
  }

  public class AvosData {
    public String alert;
    public String id;
    public String sound;
  }

  /**
   * Maps the SDK data to the fields processReceiveMessage expects: title from alert, target_guid
   * from id, an empty context and the hashed id from getNotificationId. Returns null when alert is
   * absent.
   */
  public static String convert(final Context context, final String data) throws JSONException {
    final Gson g = new Gson();
    final AvosData mAvosData = g.fromJson(data, AvosData.class);
    if (mAvosData.alert == null)
      return null;
    final JSONObject result = new JSONObject();
    result.put("title", mAvosData.alert);
    result.put("target_guid", mAvosData.id);
    result.put("path", String.format(NOTIFICATION_FORMAT, mAvosData.id));
    result.put("context", "");
    result.put("obfuscated_topic_id", getNotificationId(context, mAvosData.alert));
    return result.toString();
  }
  
  /**
   * Chooses the text whose hash becomes the id, so related alerts share one notification. A full
   * match of the nickname-filled task pattern hashes the pattern itself, giving every such alert
   * one id; otherwise the text after the first contained filter is hashed, e.g. filter ab in
   * xxabTopic leaves Topic; with no filter the whole alert is hashed.
   */
  private static int getNotificationId(final Context context, final String alert) {
    // Quoted, so characters in the nickname match as themselves in the filter pattern.
    final String user = Pattern.quote(H.getUser().getNickname());
    String task_fliter = context.getString(R.string.notification_task_fliter, user, user, user);
    String content = alert;
    if (!alert.matches(task_fliter)) {
      for (final String fliter : context.getResources().getStringArray(R.array.notification_fliters))
        if (alert.contains(fliter)) {
          content = alert.substring(alert.indexOf(fliter)+fliter.length());
          break;
        }
    }else content = task_fliter;
    return content.hashCode();
  }

  /**
   * False, so PushManager sets up no reconnect alarm for this pusher.
   */
  public boolean needSetupReconnectAlarm() {
    return false;
  }

}
