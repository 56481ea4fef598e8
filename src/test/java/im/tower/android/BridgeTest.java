package im.tower.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import im.tower.android.activities.ContainerActivity;
import im.tower.android.models.Team;
import im.tower.android.models.User;
import im.tower.android.view.FixedViewPager;
import im.tower.android.webview.IPageFragment;
import im.tower.android.webview.JsInterface;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubservice.Store;
import stubservice.StubWebService;

/** What web pages ask of the app through window.AndroidBridge (JsInterface) on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    StubWebService server;
    Store store;
    Store.Session session;
    ContainerActivity main;

    @Before
    public void setUp() throws Exception {
        server = StubWebService.start();
        store = server.store;
        H.setCustomHost(server.url());
        session = store.addSession(store.demo, store.acme);
        User user = new User();
        user.setGuid(store.demo.guid);
        user.setEmail(store.demo.email);
        user.setNickname(store.demo.nickname);
        H.saveUser(user);
        H.setCurrentTeam(new Team(store.acme.guid, store.acme.name, store.demoAcme.guid, store.demoAcme.avatar));
        CookieManager.getInstance().setCookie(server.url(), "_session=" + session.token);
        main = Robolectric.buildActivity(ContainerActivity.class).setup().get();
        settle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Lets web calls answer and runs what they post, with the clock moving on (animations). */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    IPageFragment page() {
        return (IPageFragment) ((PagerAdapter) ((FixedViewPager) main.findViewById(R.id.pager)).getAdapter())
                .getCurrentPage();
    }

    static JsInterface bridge(IPageFragment page) {
        return (JsInterface) shadowOf(page.getWebView()).getJavascriptInterface("AndroidBridge");
    }

    static String lastJs(IPageFragment page) {
        return shadowOf(page.getWebView()).getLastEvaluatedJavascript();
    }

    static JSONObject json(String bridged) throws Exception {
        assertTrue(bridged, bridged.startsWith("__JSON__"));
        return new JSONObject(bridged.substring("__JSON__".length()));
    }

    /** The bottom page opens a todo page on top, as a link on it would. */
    IPageFragment pushTodo(Store.Item todo, String context) throws Exception {
        bridge(page()).pushStack("{\"url\":\"todos/" + todo.guid + "\",\"title\":\"" + todo.title + "\""
                + (context == null ? "" : ",\"context\":" + context) + "}");
        settle();
        return page();
    }

    Store.Item firstTodo() {
        for (Store.Item i : store.items) if (i.type.equals("todo")) return i;
        return null;
    }

    @Test
    public void pageStateContextStackCacheTitleAndApis() throws Exception {
        JsInterface bottom = bridge(page());
        bottom.setAppVersion("42");
        IPageFragment top = pushTodo(firstTodo(), "{\"project\":{\"guid\":\"p1\"}}");
        JsInterface b = bridge(top);

        JSONObject context = json(b.getContext());
        assertEquals("p1", context.getJSONObject("project").getString("guid"));
        JSONObject user = context.getJSONObject("user");
        assertEquals("Demo", user.getString("nickname"));
        assertEquals("demo@example.com", user.getString("email"));
        assertEquals(store.demoAcme.guid, user.getString("guid"));
        assertEquals(store.acme.guid, user.getJSONObject("currentTeam").getString("guid"));
        assertEquals("42", context.getString("appVersion"));
        assertEquals("v2", context.getString("apiVersion"));

        JSONObject stack = json(b.getStackInfo());
        assertEquals("progress", stack.getString("menu"));
        assertEquals(2, stack.getJSONArray("stack").length());
        assertEquals("todos/" + firstTodo().guid, stack.getJSONArray("stack").getJSONObject(1).getString("url"));

        b.setCache("{\"key\":\"draft\",\"value\":\"hello\"}");
        assertEquals("hello", bottom.getCache("draft"));
        b.clearCache();
        assertNull(bottom.getCache("draft"));

        b.setTitle("Renamed");
        settle();
        assertEquals("Renamed", ((TextView) top.getView().findViewById(R.id.title)).getText().toString());

        assertTrue(b.checkApiAvailability("showHUD"));
        assertTrue(b.checkApiAvailability("openFileChooser19"));
        assertFalse(b.checkApiAvailability("noSuchCall"));
        assertEquals("1.0", b.getVersion());
    }

    @Test
    public void savedBottomPageShowsFirstThenRefreshesWhenLoaded() throws Exception {
        String url = server.url() + "/mobile_app/progress";
        assertEquals(url, shadowOf(page().getWebView()).getLastLoadedUrl());
        bridge(page()).savePage("<html><body>saved progress</body></html>");

        main = Robolectric.buildActivity(ContainerActivity.class).setup().get();
        settle();
        IPageFragment again = page();
        assertEquals("<html><body>saved progress</body></html>\n",
                shadowOf(again.getWebView()).getLastLoadDataWithBaseURL().data);
        assertEquals(url, shadowOf(again.getWebView()).getLastLoadDataWithBaseURL().baseUrl);

        bridge(again).pageLoaded();
        settle();
        assertEquals("bridgeHandlers && bridgeHandlers.reloadData()", lastJs(again));
    }
}
