/*
 * Tests the main ContainerActivity under Robolectric against a StubWebService that serves menus,
 * avatars and pages. setUp signs a demo user in to Acme on that service. open builds the activity
 * and keeps its controller, so tests can pause, resume or hand it new intents. settle moves the
 * main looper on in small steps and draws the window between them, so web answers and list scrolls
 * finish before asserting. Pages are driven through the AndroidBridge JavaScript interface of each
 * page's WebView, and the resulting page stack is read back through getStackInfo as a compact
 * menu-plus-paths string.
 */
package im.tower.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import im.tower.android.activities.AvosPusherCallback;
import im.tower.android.activities.ContainerActivity;
import im.tower.android.activities.SplashActivity;
import im.tower.android.me.MailsFragment;
import im.tower.android.me.StarsFragment;
import im.tower.android.me.TodosFragment;
import im.tower.android.models.Team;
import im.tower.android.models.User;
import im.tower.android.select.SelectActivity;
import im.tower.android.util.PaddingFragment;
import im.tower.android.webview.JsInterface;
import im.tower.android.webview.PageFragment;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import stubservice.Store;
import stubservice.StubWebService;

/** The main screen: side menu, page stack, links and notifications, native title bar, two-factor page. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private StubWebService server;
    /**
     * Controller of the screen built by the latest open; pause, resume and newIntent in the tests
     * act on that screen.
     */
    private ActivityController<ContainerActivity> controller;

    @Before
    public void setUp() {
        // Frames only as the test moves the clock: running frames move it on by themselves while the
        // refresh spinner turns (an endless animation), firing the 5 s refresh watchdog within a settle.
        ShadowChoreographer.setPaused(true);
        // Read once outside a frame: the animation clock is kept per thread from the test before,
        // and inside frames it would stand at that test's later time, so list scrolls would not move.
        AnimationUtils.currentAnimationTimeMillis();
        server = StubWebService.start();
        // Points the app at the test service and stores the demo user and the Acme team with the
        // member's avatar URL.
        H.setCustomHost(server.url());
        Store.Member me = server.store.demoAcme;
        User user = new User();
        user.setGuid(server.store.demo.guid);
        user.setEmail(server.store.demo.email);
        user.setNickname("Demo");
        H.saveUser(user);
        H.setCurrentTeam(new Team(server.store.acme.guid, "Acme", me.guid, server.url() + me.avatar));
        // Session cookie for demo in Acme, sent with menu and page requests.
        H.setCookie("_session=" + server.store.addSession(server.store.demo, server.store.acme).token);
        H.savePushChannelfromJS("channel-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Lets web calls answer and draws frames as the screen would, so scrolls run to their end. */
    private static void settle(Activity activity) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS); // the first frame lays it out
        // Canvas the size of the window, so each draw runs the frame work a real screen would.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 20 rounds of five 10 ms frames move the looper 1 s in all, plus 20 sleeps of 50 ms of
        // real time for network threads to answer.
        for (int i = 0; i < 20; i++) {
            for (int frame = 0; frame < 5; frame++) { // a list's smooth scroll moves on once a frame
                shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            }
            decor.draw(canvas);
            Thread.sleep(50);
        }
    }

    private ContainerActivity open(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(ContainerActivity.class, intent).setup();
        settle(controller.get());
        return controller.get();
    }

    /** The intent the launcher activity hands on for a towerapp:// link. */
    private static Intent linked(String link) {
        // Runs the launcher activity on a VIEW intent and returns whatever intent it starts, so
        // tests see the same intent a real link would produce.
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    private static PagerAdapter stack(Activity activity) {
        // The pager's adapter holds the page stack; the tests read count, current page and pages
        // by index from it.
        return (PagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
    }

    private static Object top(Activity activity) {
        return stack(activity).getCurrentPage();
    }

    private static WebView webOf(Object page) {
        return ((PageFragment) page).getWebView();
    }

    private static String urlOf(Object page) {
        // The last URL the shadow WebView was asked to load, which stands for the page shown.
        return shadowOf(webOf(page)).getLastLoadedUrl();
    }

    private static JsInterface bridgeOf(Object page) {
        // Same object the page's scripts reach under the name AndroidBridge, so calling it here
        // acts as the page would.
        return (JsInterface) shadowOf(webOf(page)).getJavascriptInterface("AndroidBridge");
    }

    private String page(String path) {
        return server.url() + "/mobile_app/" + path;
    }

    private static void push(Activity activity, String path, String title) throws Exception {
        push(activity, path, title, null);
    }

    private static void push(Activity activity, String path, String title, JSONObject context) throws Exception {
        // JSONObject.put with a null value drops the key, so a null title or context is left out
        // of the message, not sent as null.
        bridgeOf(top(activity)).pushStack(new JSONObject().put("url", "/mobile_app/" + path).put("title", title)
                .put("context", context).toString());
        settle(activity);
    }

    /** The stack's menu id followed by each page's path. */
    private static String stackOf(ContainerActivity activity) throws Exception {
        JSONObject info = new JSONObject(activity.getStackInfo());
        StringBuilder b = new StringBuilder(info.getString("menu"));
        JSONArray pages = info.getJSONArray("stack");
        for (int i = 0; i < pages.length(); i++) {
            b.append(' ').append(pages.getJSONObject(i).getString("url"));
        }
        return b.toString();
    }

    /** A host where nothing answers. */
    private static String deadHost() {
        // Starts a service only to learn a free local URL, then stops it, so connections to that
        // URL are refused at once.
        StubWebService dead = StubWebService.start();
        dead.stop();
        return dead.url();
    }

    @Test
    public void menuComesFromTheServiceIsCachedAndPickedEntriesBecomeTheRoot() throws Exception {
        // Nothing cached and no answer: a placeholder page.
        String dead = deadHost();
        H.setCustomHost(dead);
        // With no cached menus and no answer, the only page is a PaddingFragment.
        assertTrue(top(open(null)) instanceof PaddingFragment);

        H.setCustomHost(server.url());
        ContainerActivity main = open(null);
        // The menu request carried the session cookie, and the member avatar was fetched from the
        // service.
        assertNotNull(server.lastRequest("GET", "/mobile_app/menus").header("Cookie"));
        assertNotNull(server.lastRequest("GET", "/avatars/" + server.store.demoAcme.guid));
        assertEquals(6, H.getMenus().size());
        ListView list = (ListView) main.findViewById(R.id.auto_listview);
        // Six menus plus the header row give seven list items, and the first menu, progress, opens
        // as the root page.
        assertEquals(7, list.getCount()); // header + entries
        assertEquals(page("progress"), urlOf(top(main)));

        // The page's menu button opens the menu; a picked entry becomes the only page and closes it.
        ((PageFragment) top(main)).getView().findViewById(R.id.titlebar_btn_left).performClick();
        assertTrue(main.getSlidingMenu().isMenuShowing());
        // Position 4 counts the header as 0, so this is the fourth menu entry, calendar.
        shadowOf(list).performItemClick(4);
        settle(main);
        assertFalse(main.getSlidingMenu().isMenuShowing());
        assertEquals("calendar /mobile_app/calendar", stackOf(main));
        assertEquals(page("calendar"), urlOf(top(main)));
        assertEquals("calendar", H.getCurrentMenu().getIdentifier());

        Class<?>[] screens = {TodosFragment.class, StarsFragment.class, MailsFragment.class};
        int[] buttons = {R.id.button1, R.id.button2, R.id.button3};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            settle(main);
            assertEquals(1, stack(main).getCount());
            assertSame(screens[i], top(main).getClass());
        }
        // The mails button, pressed last in the loop, left local_mail as the current menu.
        assertEquals("local_mail", H.getCurrentMenu().getIdentifier());
        main.findViewById(R.id.btnSettings).performClick();
        settle(main);
        assertEquals(page("settings"), urlOf(top(main)));
        // Position 2 is the second menu entry, projects; it becomes the remembered entry checked
        // on the next launch.
        shadowOf(list).performItemClick(2);
        settle(main);
        assertEquals("projects /mobile_app/projects", stackOf(main));

        // Next time, even offline, the cached menu opens on the remembered entry.
        H.setCustomHost(dead);
        ContainerActivity again = open(null);
        assertEquals(7, ((ListView) again.findViewById(R.id.auto_listview)).getCount());
        // The remembered projects page opens on the current host even though that host gives no
        // answer.
        assertEquals(dead + "/mobile_app/projects", urlOf(top(again)));
    }

    private static void swipeRight(Activity activity) {
        View view = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        float w = view.getWidth();
        // Ten events 50 ms apart: a down at 10% of the width, moves, and an up at the right edge,
        // all at y 200; for a 480-wide window x runs 48, 96 and so on to 480.
        for (int i = 0; i <= 9; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 9 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, w * (0.1f + 0.1f * i), 200, 0));
        }
    }

    @Test
    public void pagesArePushedAndPoppedByTitleBarBackKeyPageAndSwipe() throws Exception {
        ContainerActivity main = open(null);
        Object root = top(main);
        push(main, "todos/t1", "Todo");
        Object second = top(main);
        assertEquals(page("todos/t1"), urlOf(second));
        assertEquals("progress /mobile_app/progress /mobile_app/todos/t1", stackOf(main));
        ((PageFragment) second).getView().findViewById(R.id.titlebar_btn_left).performClick();
        settle(main);
        // The left title-bar button of a pushed page pops it, leaving the same root fragment
        // object.
        assertEquals(1, stack(main).getCount());
        assertSame(root, top(main));

        // Back closes an open menu first, then goes back a page.
        push(main, "todos/t1", "Todo");
        main.showMenu();
        // The first back only closes the menu; the second pops the pushed page.
        main.onBackPressed();
        assertFalse(main.getSlidingMenu().isMenuShowing());
        main.onBackPressed();
        settle(main);
        assertEquals(1, stack(main).getCount());

        push(main, "todos/t1", "Todo");
        bridgeOf(top(main)).popStack();
        settle(main);
        assertEquals(1, stack(main).getCount());

        // popStack with an action runs it on the page returned to.
        push(main, "todos/t1", "Todo");
        // An action popped with the stack is run on the page below: its name picks a
        // bridgeHandlers entry and its params become the argument.
        bridgeOf(top(main)).popStack("{\"action\":\"todoChanged\",\"params\":{\"guid\":\"t1\"}}");
        settle(main);
        assertEquals(1, stack(main).getCount());
        assertEquals("bridgeHandlers[\"todoChanged\"]({\"guid\":\"t1\"})", shadowOf(webOf(root)).getLastEvaluatedJavascript());

        // openStack sets the menu and replaces the whole stack with the listed pages, top last.
        bridgeOf(root).openStack("{\"menu\":\"projects\",\"stack\":[{\"url\":\"/mobile_app/projects\",\"title\":\"Projects\"},"
                + "{\"url\":\"/mobile_app/projects/p1\",\"title\":\"Website\"}]}");
        settle(main);
        assertEquals("projects /mobile_app/projects /mobile_app/projects/p1", stackOf(main));
        assertEquals(page("projects/p1"), urlOf(top(main)));
        assertEquals("projects", H.getCurrentMenu().getIdentifier());

        // dismiss() of a plain page goes back and refreshes the page below.
        Object projects = stack(main).getPage(0);
        bridgeOf(top(main)).dismiss();
        settle(main);
        assertSame(projects, top(main));
        assertEquals(1, stack(main).getCount());
        // The page below starts refreshing, shown by its pull-to-refresh view.
        assertTrue(((PullToRefreshWebView) ((PageFragment) projects).getView().findViewById(R.id.webView)).isRefreshing());

        push(main, "projects/p1", "Website");
        push(main, "todos/t1", "Todo");
        swipeRight(main);
        settle(main);
        assertEquals("projects /mobile_app/projects /mobile_app/projects/p1", stackOf(main));
    }

    @Test
    public void deepStackWithAnUntitledPageComesBackAfterPauseAndResume() throws Exception {
        ContainerActivity main = open(null);
        for (int i = 0; i < 5; i++) {
            // The page at index 2 gets a null title, so it is pushed with no title key at all.
            push(main, "todos/t" + i, i == 2 ? null : "Todo " + i);
        }
        String before = stackOf(main);
        Object topBefore = top(main);
        // Taking a child out of the pager while paused makes resume rebuild the stack from what
        // was saved.
        controller.pause();
        // The pager lost a page while the screen was away: the saved stack is rebuilt.
        ((ViewPager) main.findViewById(R.id.pager)).removeViewAt(0);
        controller.resume();
        settle(main);
        assertNull(shadowOf(main).getNextStartedActivity());
        // The top page after resume is a new fragment, yet the stack string and top URL are the
        // same as before.
        assertNotSame(topBefore, top(main));
        assertEquals(before, stackOf(main));
        assertEquals(page("todos/t4"), urlOf(top(main)));
    }

    @Test
    public void pageFiveDeepKeepsItsContextAndGetsThePickedOptionAfterThePicker() throws Exception {
        ContainerActivity main = open(null);
        for (int i = 0; i < 5; i++) {
            push(main, "todos/t" + i, "Todo " + i, new JSONObject().put("todo", "t" + i));
        }
        Object asking = top(main);
        // The page five deep asks for a choice between two options; the picker opens for a result.
        bridgeOf(asking).selectOption("{\"options\":[{\"label\":\"High\"},{\"label\":\"Low\"}]}");
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        controller.pause();
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, request).setup().get();
        // Position 1 is "Low", the second option.
        select.getListView().performItemClick(select.getListView().getChildAt(1), 1, 1);
        select.findViewById(R.id.titlebar_btn_done).performClick();
        // Hands the picker's result to the paused main screen, as the system would before resume.
        shadowOf(main).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        controller.resume();
        settle(main);
        assertSame(asking, top(main));
        assertEquals("t4", new JSONObject(bridgeOf(asking).getContext().replaceFirst("^[^{]*", "")).getString("todo"));
        String js = shadowOf(webOf(asking)).getLastEvaluatedJavascript();
        // The (?s) flag lets . cross line breaks, and [^}]* keeps "label":"Low" and
        // "selected":true inside the same object.
        assertTrue(js, js.contains("bridgeHandlers.selectedOptions(") && js.matches("(?s).*\"label\":\"Low\"[^}]*\"selected\":true.*"));
    }

    @Test
    public void projectsAskedForBeforeAnyMenusAreCachedIsIgnored() throws Exception {
        H.setCustomHost("http://nonexistent.invalid"); // first launch, offline: no menus at all
        ContainerActivity main = open(null);
        // Asking for projects with no menu list at all must leave the screen open.
        main.getSlideMenu().selectItemProjects();
        assertFalse(main.isFinishing());
    }

    @Test
    public void linksAndNotificationsOpenTheMenuRootWithTheLinkedPageAbove() throws Exception {
        // Opening once caches the menus, which link handling needs to find each link's menu root.
        open(null); // an earlier visit cached the menus
        ContainerActivity main = open(linked("towerapp://todos/t1"));
        // The linked page sits above its menu root with the path as the link gave it, without the
        // /mobile_app prefix.
        assertEquals("progress /mobile_app/progress todos/t1", stackOf(main));
        assertEquals(page("todos/t1"), urlOf(top(main)));

        // The same activity gets the next links.
        controller.newIntent(linked("towerapp://projects/p1"));
        settle(main);
        assertEquals("projects /mobile_app/projects projects/p1", stackOf(main));
        controller.newIntent(linked("towerapp://feedback"));
        settle(main);
        // feedback goes under the local settings menu with settings as its root, and the title bar
        // reads Feedback.
        assertEquals("local_settings settings feedback", stackOf(main));
        assertEquals("Feedback", ((TextView) ((PageFragment) top(main)).getView().findViewById(R.id.title)).getText());
        controller.newIntent(linked("towerapp://calendars"));
        settle(main);
        assertEquals("calendar /mobile_app/calendar", stackOf(main));
        // A link carrying the current team's guid; the percent-encoded keyword stays in the loaded
        // URL.
        controller.newIntent(linked("towerapp://x/" + server.store.acme.guid + "/search?keyword=release%20party"));
        settle(main);
        assertEquals("search /mobile_app/search", stackOf(main));
        assertEquals(page("search?keyword=release%20party"), urlOf(top(main)));
        Store.Member gardener = server.store.demoGarden;
        // Garden is saved as a known team so a link with its guid can switch to it; the switch
        // also takes the member guid for that team.
        H.saveTeams(Arrays.asList(H.getCurrentTeam(), new Team(server.store.garden.guid, "Garden Club", gardener.guid, "/g.png")));
        controller.newIntent(linked("towerapp://x/" + server.store.garden.guid + "/me"));
        settle(main);
        assertEquals("me /mobile_app/me", stackOf(main));
        Team garden = H.getCurrentTeam();
        assertEquals(server.store.garden.guid + " Garden Club " + gardener.guid,
                garden.getGuid() + " " + garden.getName() + " " + garden.getMemberGuid());

        // A tapped push notification.
        Intent push = new Intent().putExtra("com.avos.avoscloud.Data", "{\"alert\":\"Alice mentioned you\",\"id\":\"n1\"}");
        Activity callback = Robolectric.buildActivity(AvosPusherCallback.class, push).setup().get();
        controller.newIntent(shadowOf(callback).getNextStartedActivity());
        settle(main);
        assertEquals("notification /mobile_app/notification /mobile_app/notifications/n1", stackOf(main));
        assertEquals(page("notifications/n1"), urlOf(top(main)));
    }

    @Test
    public void nativeScreenTitleBarOpensTheMenuAndItsTitleScrollsToTheTop() throws Exception {
        Store.Project project = server.store.projects.get(0);
        for (int i = 0; i < 30; i++) {
            server.store.addTodo(project, null, "Extra todo " + i, server.store.demoAcme, null)
                    .starredBy.add(server.store.demoAcme.guid);
        }
        ContainerActivity main = open(null);
        for (int button : new int[] {R.id.button1, R.id.button2}) { // My todos, My stars
            main.findViewById(button).performClick();
            settle(main);
            View screen = ((Fragment) top(main)).getView();
            ListView list = (ListView) screen.findViewById(R.id.listView1);
            // Jumps to the last row, so the title tap below has a scroll to undo.
            list.setSelection(list.getCount() - 1);
            settle(main);
            assertTrue(list.getFirstVisiblePosition() > 0);
            screen.findViewById(R.id.title).performClick();
            settle(main);
            assertEquals(0, list.getFirstVisiblePosition());
            screen.findViewById(R.id.titlebar_btn_left).performClick();
            assertTrue(main.getSlidingMenu().isMenuShowing());
        }
    }

    @Test
    public void refusedPageOrNativeScreenOpensTheTwoFactorPageAndIsLoadedAgainAfter() throws Exception {
        ContainerActivity main = open(null);
        push(main, "todos/t1", "Todo");
        PageFragment refused = (PageFragment) top(main);
        WebView web = refused.getWebView();
        // A proxy-authentication error on a page is treated as the service asking for the
        // two-factor code.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_PROXY_AUTHENTICATION,
                "Proxy Authentication Required", urlOf(refused));
        settle(main);
        PageFragment auth = (PageFragment) top(main);
        assertEquals(page("two_factor_auth"), urlOf(auth));
        // The two-factor page shows no fake action bar and the side menu cannot be swiped open.
        assertEquals(View.GONE, auth.getView().findViewById(R.id.fake_actionbar).getVisibility());
        assertEquals(SlidingMenu.TOUCHMODE_NONE, main.getSlidingMenu().getTouchModeAbove());
        // What the page calls once the code is accepted.
        bridgeOf(auth).popStack("{\"action\":\"reloadData\"}");
        settle(main);
        assertEquals("progress /mobile_app/progress /mobile_app/todos/t1", stackOf(main));
        // After reloadData the refused page is built again, as a new fragment, with the same URL.
        assertNotSame(refused, top(main));
        assertEquals(page("todos/t1"), urlOf(top(main)));

        server.store.demoAcme.needsTwoFactor = true;
        main.findViewById(R.id.button1).performClick();
        settle(main);
        auth = (PageFragment) top(main);
        assertEquals(page("two_factor_auth"), urlOf(auth));
        server.store.demoAcme.needsTwoFactor = false;
        bridgeOf(auth).dismiss();
        settle(main);
        assertEquals(1, stack(main).getCount());
        ListView todos = (ListView) ((TodosFragment) top(main)).getView().findViewById(R.id.listView1);
        assertTrue(todos.getCount() > 0);
    }
}
