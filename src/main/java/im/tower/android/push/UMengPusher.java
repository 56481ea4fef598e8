/*
 * Implements the Pusher contract over the UMeng push agent and also serves as its message handler:
 * init installs this object, so custom messages arrive through dealWithCustomMessage rather than
 * onReceive. Each message becomes a TowerNotification whose tap opens ContainerActivity and whose
 * second intent targets MarkAsReadService. Lost connections are repaired by broadcasting the
 * re-election action, both from resume when the election service is not running and from
 * Reconnect, which PushManager's alarm triggers because needSetupReconnectAlarm returns true.
 */
package im.tower.android.push;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.IUmengUnregisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengRegistrar;
import com.umeng.message.entity.UMessage;

import im.tower.android.H;
import im.tower.android.MarkAsReadService;
import im.tower.android.activities.ContainerActivity;
import im.tower.android.util.LOG;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UMengPusher extends UmengMessageHandler implements Pusher {
  private static final String TAG = "UMengPusher";
  private static final String RECONNECT_ACTION = "org.agoo.android.intent.action.RE_ELECTION_V2";
  private static final String Service = "org.android.agoo.service.ElectionService";
  /**
   * Last custom payload handled; used to drop an immediate repeat.
   */
  private String last_msg;

  public void init(final Context context) {
    final PushAgent agent = PushAgent.getInstance(context);

    agent.setMessageHandler(this);
    agent.setDebugMode(H.isDev());
  }

  public void register(final Context context, final String user_guid, final String[] tags) {
    final PushAgent agent = PushAgent.getInstance(context);
    // Enables the agent when it is off; the registration callback does nothing with the returned
    // id.
    if (!agent.isEnabled()) {
      agent.enable(new IUmengRegisterCallback() {
        @Override
        public void onRegistered(String arg0) {
        }
      });
    }
    // Alias and tags are set only when at least one tag is given, on a new thread; failures go to
    // reportError.
    if (tags != null && tags.length > 0) {
      Thread thread = new Thread() {
        public void run() {
          try {
            agent.addAlias(user_guid, "Tower");
            for (String tag : tags)
              agent.getTagManager().add(tag);
          } catch (Exception e) {
            reportError(context, e);
          }
        }
      };
      thread.start();
    }
  }

  public void resume(final Context context) {
    PushAgent agent = PushAgent.getInstance(context);
    if (!agent.isEnabled()) {
      agent.enable(new IUmengRegisterCallback() {
        @Override
        public void onRegistered(String arg0) {
        }
      });
    }

    // 服务未运行时重新选举
    if(agent.isEnabled() && !isServiceRunning(context, Service))
      context.sendBroadcast(new Intent(RECONNECT_ACTION));
  }

  public void unregister(final Context context, final String guid) {
    final PushAgent agent = PushAgent.getInstance(context);
    if (agent.isEnabled()) {
      // All work runs on a new thread: alias removal and tag reset happen only when guid is
      // non-null, each failure is printed separately so one does not skip the other, then the
      // agent is disabled in every case.
      Thread thread = new Thread() {
        public void run() {
          if (guid != null) {
            try {
              agent.removeAlias(guid, "Tower");
            } catch (JSONException e) {
              e.printStackTrace();
            }
            try {
              agent.getTagManager().reset();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          agent.disable(new IUmengUnregisterCallback() {
            @Override
            public void onUnregistered(String s) {
            }
          });
        }
      };
      thread.start();
    }
  }

  public void processReceiveMessage(final Context context, final String msg) {
    try {
      JSONObject extra = new JSONObject(msg);
      final int id = (extra.isNull("obfuscated_topic_id") ? 0 : extra
          .getInt("obfuscated_topic_id"));
      final Intent resultIntent = new Intent(context, ContainerActivity.class);
      // NEW_TASK with CLEAR_TASK starts ContainerActivity in a fresh task, discarding what the
      // task held before.
      resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      resultIntent.putExtra("menu_id", "notification");
      resultIntent.putExtra(getExtraTag(), msg);
      final PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
          id,
          resultIntent,
          PendingIntent.FLAG_CANCEL_CURRENT);
      
      final Intent readIntent = new Intent(context, MarkAsReadService.class);
      // title, notification_guid and team_guid are required; if any is missing the JSONException
      // is logged and nothing is shown.
      readIntent.putExtra("notification_guid", extra.getString("notification_guid"));
      readIntent.putExtra("obfuscated_topic_id", id);
      // Same request-code id as the tap intent but a service intent, so the two pending intents do
      // not clash; FLAG_UPDATE_CURRENT refreshes the extras of an earlier one.
      final PendingIntent readPendingIntent = PendingIntent.getService(context,
          id,
          readIntent,
          PendingIntent.FLAG_UPDATE_CURRENT);
      
      String content_text = extra.getString("title");
      String content_content = null;
      if(!extra.isNull("content")) 
        content_content = extra.getString("content");
      
      TowerNotification mTowerNotification = new TowerNotification(context,
          content_text,
          content_content,
          resultPendingIntent,
          readPendingIntent,
          id);
      
      mTowerNotification.notification(id, extra.getString("team_guid"));
    } catch (final JSONException e) {
      Log.e("-w-", "Received invalid JSON from push notification", e);
    }
  }

  public void onReceive(final Context context, final Intent intent) {
  }

  public String getExtraTag() {
    return "push_payload";
  }

  /*
   * Umeng Receiver 's API (non-Javadoc)
   * 
   * @see com.umeng.message.UmengMessageHandler#dealWithCustomMessage(android.content.Context,
   * com.umeng.message.entity.UMessage)
   */
  @Override
  public void dealWithCustomMessage(final Context context, final UMessage umessage) {
    // Only consecutive repeats are dropped: payloads A, A, B, A produce three notifications.
    if (last_msg == null || !umessage.custom.equals(last_msg))
      processReceiveMessage(context, umessage.custom);
    last_msg = umessage.custom;
  }

  // 报错
  public void reportError(Context context, Throwable e) {
    // Prints the stack trace when H.isDev() is true; otherwise sends the error to MobclickAgent.
    if (H.isDev())
      e.printStackTrace();
    else
      MobclickAgent.reportError(context, e);
  }

  // 判断服务是否在运行
  private boolean isServiceRunning(Context ctx, String serviceClassName) {
    final ActivityManager activityManager = (ActivityManager) 
        ctx.getSystemService(Context.ACTIVITY_SERVICE);
    // Integer.MAX_VALUE asks for the whole list; matching is by exact class name.
    final List<ActivityManager.RunningServiceInfo> runningServices = activityManager
        .getRunningServices(Integer.MAX_VALUE);

    for (final ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
      if (runningServiceInfo.service.getClassName().equals(serviceClassName)) {
        return true;
      }
    }
    LOG.e(TAG, "Service not Running");
    return false;
  }

  public void Reconnect(final Context context) {
    final PushAgent agent = PushAgent.getInstance(context);
    // No broadcast while the agent is disabled.
    if (agent.isEnabled())
      context.sendBroadcast(new Intent(RECONNECT_ACTION));
  }

  @Override
  public String getDeviceToken(Context context) {
    // Token is the agent's registration id from UmengRegistrar.
    return UmengRegistrar.getRegistrationId(context);
  }

  @Override
  public boolean needSetupReconnectAlarm() {
    return true;
  }
}
