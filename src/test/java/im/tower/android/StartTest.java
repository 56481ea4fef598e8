/*
 * Checks how the app starts against a stub web service that each test starts and that H's custom
 * host points at. The splash routes to the sign-in page or straight to the main screen depending
 * on the stored user, team and push channel. The sign-in activity's web view handles links, and
 * its loginComplete bridge turns the page's JSON into the stored user, team and cookie before it
 * opens the main screen. The debug activity closes at once when its signature does not check out.
 */
package im.tower.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.avos.avoscloud.PushService;

import im.tower.android.activities.ContainerActivity;
import im.tower.android.activities.LoginMobileActivity;
import im.tower.android.activities.SplashActivity;
import im.tower.android.debug.DebugActivity;
import im.tower.android.models.Team;
import im.tower.android.models.User;
import im.tower.android.view.TowerWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubservice.StubWebService;

/** The start: splash, web sign-in and its bridge, and the debug menu's gate. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Started fresh for each test so that recorded requests and stored state don't leak between
     * tests.
     */
    private StubWebService server;

    @Before
    public void setUp() throws Exception {
        server = StubWebService.start();
        // Every URL the app builds then points at the stub service.
        H.setCustomHost(server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fails through the assertion when another activity was started; if none was started, next is
     * null and the test ends with an exception instead.
     */
    private static Intent nextStarted(Activity activity, Class<?> expected) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * The activity's web view is taken to be the first child of its content view.
     */
    private static TowerWebView webViewOf(Activity activity) {
        return (TowerWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void withoutUserSplashOpensTheSignInPage() {
        // With no user stored, the splash starts the sign-in activity and then finishes itself.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextStarted(splash, LoginMobileActivity.class);
        assertTrue(splash.isFinishing());

        Activity login = Robolectric.buildActivity(LoginMobileActivity.class, next).setup().get();
        assertEquals(server.url() + "/mobile_app/signin",
                shadowOf(webViewOf(login)).getLastLoadedUrl());

        // Links on the sign-in page stay in it on the service, and open elsewhere outside it.
        WebViewClient client = shadowOf(webViewOf(login)).getWebViewClient();
        // false lets the web view load the service's own link itself; true means the app handled
        // the link, here by starting an activity whose data is that URL.
        assertFalse(client.shouldOverrideUrlLoading(webViewOf(login), server.url() + "/users/password/new"));
        assertTrue(client.shouldOverrideUrlLoading(webViewOf(login), "https://example.com/help"));
        assertEquals("https://example.com/help", shadowOf(login).getNextStartedActivity().getDataString());
    }

    @Test
    public void pageLoginCompleteStoresUserTeamCookieAndOpensTheMainScreen() {
        // The controller is kept so the activity can be destroyed after the login completes.
        ActivityController<LoginMobileActivity> controller =
                Robolectric.buildActivity(LoginMobileActivity.class).setup();
        Activity login = controller.get();
        // What the sign-in page leaves behind before it calls the bridge.
        CookieManager.getInstance().setCookie(server.url() + "/mobile_app/signin", "_session=s1");

        // The JSON carries the team, the member (nickname, guid, avatar), the user's email and
        // guid, and the cookie string.
        webViewOf(login).loginComplete("{\"team\":{\"guid\":\"t1\",\"name\":\"Acme\"},"
                + "\"member\":{\"guid\":\"m1\",\"nickname\":\"Demo\",\"avatar\":\"/a.png\"},"
                + "\"user\":{\"email\":\"demo@example.com\",\"guid\":\"u1\"},\"cookies\":\"_session=s1\"}");

        User user = H.getUser();
        // The nickname is taken from the member object and the email from the user object.
        assertEquals("Demo", user.getNickname());
        assertEquals("demo@example.com", user.getEmail());
        Team team = H.getCurrentTeam();
        assertEquals("t1", team.getGuid());
        // The team is stored with the member's guid, which identifies the user inside that team.
        assertEquals("m1", team.getMemberGuid());
        // A page login leaves the "trust this computer" setting off.
        assertFalse(H.isTrustComputer());
        Intent next = nextStarted(login, ContainerActivity.class);
        // CLEAR_TASK makes the main screen the only screen on the task, so Back cannot lead to the
        // sign-in page.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(login.isFinishing());
        // Leaving after a completed login keeps the session.
        controller.destroy();
        // The cookie string is kept in local storage under "cookie" after the activity is
        // destroyed.
        assertEquals("_session=s1", H.getLocalStorage().getString("cookie", null));
    }

    @Test
    public void pageLoginWithoutPageCookiesStillOpensTheMainScreen() {
        Activity login = Robolectric.buildActivity(LoginMobileActivity.class).setup().get();
        // No cookies are left in the web view, and the JSON has no user or cookies part, yet the
        // team and member are enough to proceed.
        CookieManager.getInstance().removeAllCookies(null);
        webViewOf(login).loginComplete("{\"team\":{\"guid\":\"t1\",\"name\":\"Acme\"},"
                + "\"member\":{\"guid\":\"m1\",\"nickname\":\"Demo\",\"avatar\":\"/a.png\"}}");
        assertFalse(H.isTrustComputer());
        nextStarted(login, ContainerActivity.class);
    }

    @Test
    public void badLoginJsonKeepsTheSignInScreen() {
        Activity login = Robolectric.buildActivity(LoginMobileActivity.class).setup().get();
        // A team without a name and without a member object is rejected: nothing is stored and the
        // activity stays.
        webViewOf(login).loginComplete("{\"team\":{\"guid\":\"t1\"}}");
        assertFalse(H.hasUser());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    /**
     * Writes the same user and team a sign-in would leave, without going through the page.
     */
    private static void storeUserAndTeam() {
        User user = new User();
        user.setNickname("Demo");
        H.saveUser(user);
        H.setCurrentTeam(new Team("t1", "Acme", "m1", "/a.png"));
    }

    @Test
    public void storedUserTeamAndChannelGoStraightToTheMainScreen() {
        storeUserAndTeam();
        // A push channel saved from the page's JavaScript is the third thing the splash checks for
        // before skipping the sign-in.
        H.savePushChannelfromJS("channel-1");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextStarted(splash, ContainerActivity.class);
        // The splash subscribes to the stored channel on its way to the main screen.
        assertTrue(PushService.getSubscribedChannels(RuntimeEnvironment.getApplication()).contains("channel-1"));
        Activity main = Robolectric.buildActivity(ContainerActivity.class, next).setup().get();
        assertFalse(main.isFinishing());
    }

    @Test
    public void storedUserWithoutChannelIsSignedOut() {
        storeUserAndTeam();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A user and team without a channel are not enough: the splash signs the user out and goes
        // to the sign-in page.
        nextStarted(splash, LoginMobileActivity.class);
        assertFalse(H.hasUser());
    }

    @Test
    public void debugMenuWithoutValidSignatureClosesAtOnce() {
        // The three bytes given as the signature do not verify, so the activity finishes during
        // setup.
        Intent intent = new Intent().putExtra("msg", "debug").putExtra("sign", new byte[] {1, 2, 3});
        Activity debug = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
        assertTrue(debug.isFinishing());
    }
}
