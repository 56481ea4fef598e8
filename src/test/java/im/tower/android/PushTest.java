/*
 * Tests push handling against a stub web server and the AVOS push service. The sign-in web view
 * subscribes a channel and the main page's bridge unsubscribes it; fake service broadcasts become
 * system notifications and light a red dot; notification intents open pages on the main screen's
 * stack; bridge calls clear notifications. Each test opens the main screen with openMain, sends
 * pushes with push, and reads the posted notifications through Robolectric's NotificationManager
 * shadow. The reconnect test only checks that no alarm is set on resume and that the receiver is
 * declared and runs.
 */
package im.tower.android;

import static im.tower.android.PageBridge.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.avos.avoscloud.PushService;

import im.tower.android.activities.AvosPusherCallback;
import im.tower.android.activities.ContainerActivity;
import im.tower.android.activities.LoginMobileActivity;
import im.tower.android.models.Team;
import im.tower.android.models.User;
import im.tower.android.push.PushManager;
import im.tower.android.push.Reconnect;
import im.tower.android.view.TowerWebView;
import im.tower.android.webview.IPageFragment;
import im.tower.android.webview.JsInterface;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubservice.StubWebService;

/** Push: registration, received pushes as notifications, tapping and clearing them, reconnect. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private StubWebService server;
    private Context app;

    @Before
    public void setUp() {
        server = StubWebService.start();
        H.setCustomHost(server.url());
        app = RuntimeEnvironment.getApplication();
        // The user and team are stored before any activity opens, so the main screen starts signed
        // in to Acme.
        H.saveUser(new User("u1", "demo@example.com", "Demo", null, null, 0));
        H.setCurrentTeam(new Team(server.store.acme.guid, "Acme", server.store.demoAcme.guid, "/a.png"));
        // The push stand-in keeps its state in statics, across tests.
        for (String channel : PushService.getSubscribedChannels(app)) {
            PushService.unsubscribe(app, channel);
        }
        // Clearing the callback as well lets the first test show that registerPush is what sets
        // it.
        PushService.setDefaultPushCallback(app, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivityController<ContainerActivity> openMain() throws InterruptedException {
        // setup runs create, start and resume; settle then lets the first page's web calls answer.
        ActivityController<ContainerActivity> main = Robolectric.buildActivity(ContainerActivity.class).setup();
        settle();
        return main;
    }

    /** What the AVOS service broadcasts for a push. */
    private void push(String alert, String id) {
        // Alert and id are pasted into the JSON unescaped, so they must not contain double quotes.
        app.sendBroadcast(new Intent("com.avos.UPDATE_STATUS")
                .putExtra("com.avos.avoscloud.Channel", "g1")
                .putExtra("com.avos.avoscloud.Data", "{\"alert\":\"" + alert + "\",\"id\":\"" + id + "\"}"));
        // Idling the main looper runs the registered receivers for the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static PagerAdapter pager(Activity main) {
        return (PagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
    }

    private static IPageFragment page(Activity main, int index) {
        return (IPageFragment) pager(main).getPage(index);
    }

    private static JsInterface bridge(IPageFragment page) {
        return (JsInterface) shadowOf(page.getWebView()).getJavascriptInterface("AndroidBridge");
    }

    private static int menuButtonIcon(IPageFragment page) {
        ImageButton b = (ImageButton) page.getView().findViewById(R.id.titlebar_btn_left);
        // Icons are compared by the drawable resource they were created from.
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void signInPageRegistersAndMainPageUnregistersTheChannel() throws Exception {
        Activity login = Robolectric.buildActivity(LoginMobileActivity.class).setup().get();
        // The sign-in screen's web view is the first child of the content root.
        TowerWebView signIn = (TowerWebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        signIn.registerPush("g1");
        assertTrue(PushService.getSubscribedChannels(app).contains("g1"));
        assertEquals(AvosPusherCallback.class, PushService.getDefaultPushCallback());
        // registerPush subscribes the channel, sets AvosPusherCallback as the default callback and
        // stores the channel for later reads.
        assertEquals("g1", H.getPushChannelfromJS());

        Activity main = openMain().get();
        // Unsubscribing from the main page leaves no channel, since setUp cleared any others.
        bridge(page(main, 0)).unregisterPush("g1");
        assertTrue(PushService.getSubscribedChannels(app).isEmpty());
    }

    @Test
    public void pushShowsOneNotificationThenAnInboxAndLightsTheRedDot() throws Exception {
        Activity main = openMain().get();
        push("Alice commented on Kickoff notes", "n1");
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        // A single push is shown as big text carrying the whole alert.
        assertEquals(Notification.BigTextStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Alice commented on Kickoff notes", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        settle();
        assertTrue(H.getLocalStorage().getBoolean("hasNotification", false));
        assertEquals(R.drawable.titlebar_btn_menu_with_reddot, menuButtonIcon(page(main, 0)));
        // The side menu's notifications row (after the header, progress, projects) gets its dot
        // once the icons have loaded.
        ListView menu = (ListView) main.findViewById(R.id.auto_listview);
        String tag = null;
        // The icons load from the stub server in the background, so this settles up to 50 times
        // until the row's tag ends in "true".
        for (int i = 0; i < 50 && (tag == null || !tag.endsWith("true")); i++) {
            settle();
            tag = (String) menu.getChildAt(3).findViewById(R.id.menu_button).getTag();
        }
        // The tag is the icon URL with the dot flag appended.
        assertEquals(server.url() + "/icons/notification.pngtrue", tag);

        // A second push on the same topic joins the first one.
        push("Bob commented on Kickoff notes", "n2");
        assertEquals(1, notifications().size());
        n = notifications().get(0);
        assertEquals(Notification.InboxStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        // Joined pushes show as an inbox with one line each and their count.
        assertEquals("2 new notifications", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        assertEquals(2, n.number);
    }

    @Test
    public void tappingANotificationOpensItAboveTheNotificationsPage() throws Exception {
        ActivityController<ContainerActivity> main = openMain();
        push("Alice commented on Kickoff notes", "n1");
        // The intent saved inside the notification's PendingIntent is delivered to the open main
        // screen as a new intent.
        main.newIntent(shadowOf(notifications().get(0).contentIntent).getSavedIntent());
        settle();
        // The notifications page is pushed beneath the opened item, and the notification menu is
        // marked; the JSON escapes the slashes.
        assertEquals("{\"menu\":\"notification\",\"stack\":[{\"url\":\"\\/mobile_app\\/notification\",\"title\":\"Notifications\"},"
                + "{\"url\":\"\\/mobile_app\\/notifications\\/n1\"}]}", main.get().getStackInfo());
        // Page 1, the item, loads its URL under the stub host.
        assertEquals(server.url() + "/mobile_app/notifications/n1",
                shadowOf(page(main.get(), 1).getWebView()).getLastLoadedUrl());

        // A notification the service drew itself opens the callback, which hands on the same way.
        Intent sdk = new Intent().putExtra("com.avos.avoscloud.Data", "{\"alert\":\"Alice replied to Plan\",\"id\":\"n2\"}");
        Activity callback = Robolectric.buildActivity(AvosPusherCallback.class, sdk).setup().get();
        Intent next = shadowOf(callback).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), next.getComponent().getClassName());
        main.newIntent(next);
        settle();
        assertTrue(main.get().getStackInfo().contains("notifications\\/n2"));
        assertTrue(callback.isFinishing());
    }

    @Test
    public void clearingOnTheNotificationsPageRemovesNotificationsAndRedDot() throws Exception {
        Activity main = openMain().get();
        ListView menu = (ListView) main.findViewById(R.id.auto_listview);
        // No view and id 0 are needed; only the position picks the row.
        menu.performItemClick(null, 3, 0); // header, progress, projects, notification
        settle();
        IPageFragment list = page(main, 0);
        assertTrue(list.IsNotificationList());

        push("Alice commented on Kickoff notes", "n1");
        settle();
        assertEquals(1, notifications().size());
        assertEquals(R.drawable.titlebar_btn_menu_with_reddot, menuButtonIcon(list));
        // A badge number of 0 clears the notifications, the stored flag and the red dot.
        bridge(list).setBadgeNumber(0);
        settle();
        assertTrue(notifications().isEmpty());
        assertFalse(H.getLocalStorage().getBoolean("hasNotification", false));
        assertEquals(R.drawable.titlebar_btn_menu, menuButtonIcon(list));

        push("Bob commented on Kickoff notes", "n2");
        // A right button whose action is markAllRead(); clicking it clears in the same way.
        bridge(list).addRightButton("{\"action\":\"markAllRead()\",\"enabled\":true}");
        settle();
        assertEquals(1, notifications().size());
        list.getView().findViewById(R.id.titlebar_btn_right).performClick();
        settle();
        assertTrue(notifications().isEmpty());
        assertFalse(H.getLocalStorage().getBoolean("hasNotification", false));
    }

    @Test
    public void reconnectAlarmReachesThePusher() throws Exception {
        // AVOS keeps its own connection: resuming sets no reconnect alarm ...
        PushManager.getInstance().resume();
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        // ... and the declared receiver, when its alarm fires, hands on to the pusher's Reconnect.
        Intent alarm = new Intent(app, Reconnect.class);
        // PackageManager throws NameNotFoundException for an undeclared receiver, so this fails
        // the test unless Reconnect is in the manifest.
        app.getPackageManager().getReceiverInfo(alarm.getComponent(), 0);
        // Called directly; the test passes as long as onReceive throws nothing.
        new Reconnect().onReceive(app, alarm);
    }
}
