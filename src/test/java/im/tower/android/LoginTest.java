/*
 * Drives the login, custom-host login, two-factor, forced-reset and team-picking screens under
 * Robolectric against a StubWebService started for each test. setUp points the configured host at
 * that service, so sign-in requests reach it. Each test builds an activity and fills its fields,
 * then taps through submit. submit idles the main looper until a toast or a started activity shows
 * up and the button is enabled again. The test then checks the toast text, the request the service
 * recorded, what H returns afterwards and the intent of the next screen.
 */
package im.tower.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import im.tower.android.activities.ContainerActivity;
import im.tower.android.activities.CustomHostLoginActivity;
import im.tower.android.activities.LoginActivity;
import im.tower.android.activities.ResetPasswordActivity;
import im.tower.android.activities.TeamsActivity;
import im.tower.android.activities.TwoFactorAuthActivity;
import im.tower.android.models.Account;
import im.tower.android.models.Team;
import im.tower.android.models.User;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubservice.Store;
import stubservice.StubWebService;

/** Native login (default and custom host), two-factor code, forced password reset, teams. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private StubWebService server;
    /**
     * Host value from before the test, kept so tearDown can put it back; otherwise later tests
     * would sign in to a service that has stopped.
     */
    private String configHost;

    @Before
    public void setUp() {
        server = StubWebService.start();
        // LoginActivity signs in to the configured host: point it at the stand-in.
        configHost = H.getConfig().getProperty("host");
        H.getConfig().setProperty("host", server.url());
        // The shared client keeps the first bearer token it gets; start each test without one.
        ApiClient.getInstance().removeToken();
    }

    @After
    public void tearDown() {
        // Restores the host before stopping the service, so nothing left in the config points at a
        // closed port.
        H.getConfig().setProperty("host", configHost);
        server.stop();
    }

    /** Idles the main looper until the condition holds (web answers arrive on other threads). */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 800 rounds of 25 ms sleep, so about 20 s plus idling time before giving up.
        for (int i = 0; i < 800; i++) {
            // Runs queued main-thread work first, so callbacks posted from the network threads get
            // to run before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    private static String toast(Activity a) {
        // Looks for the view with id text; when no toast is showing findViewById gives null, and
        // that null is what submit's wait keys on.
        TextView t = (TextView) a.findViewById(R.id.text);
        return t == null ? null : t.getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps the button and waits for a toast or a started screen, with the form unlocked. */
    private static void submit(final Activity a, final int button) throws Exception {
        // Clears toasts from an earlier submit; otherwise toast() would already be non-null and
        // the wait would end before this request answers.
        CustomToast.hideAll(a);
        a.findViewById(button).performClick();
        // The enabled check waits out the form lock held during the request, so assertions run
        // only after the answer has been handled.
        waitFor(() -> (toast(a) != null || shadowOf(a).peekNextStartedActivity() != null)
                && a.findViewById(button).isEnabled());
    }

    private static void signIn(Activity a, String email, String password) throws Exception {
        type(a, R.id.email, email);
        type(a, R.id.password, password);
        submit(a, R.id.sign_in_button);
    }

    private static Intent next(Activity a, Class<?> expected) {
        // getNextStartedActivity takes the intent off the queue, so each call sees the next screen
        // started after the one before.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void loginChecksTheFormBeforeSending() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        // Each row is email, password and expected message: empty email, an email without @, empty
        // password, and a password of three characters.
        String[][] cases = {
                {"", "secret", login.getString(R.string.error_email_required)},
                {"demo", "secret", login.getString(R.string.error_invalid_email)},
                {"demo@example.com", "", login.getString(R.string.error_password_required)},
                {"demo@example.com", "abc", login.getString(R.string.error_invalid_password)}};
        for (String[] c : cases) {
            signIn(login, c[0], c[1]);
            assertEquals(c[2], toast(login));
        }
        // No case reached the service: every one was refused on the device.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void loginStoresUserAndTeamsAndOpensTheTeams() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        signIn(login, "demo@example.com", "secret");

        String body = server.lastRequest("POST", "/api/v2/oauth/token").body;
        // Compared as sets because the order of form fields is not fixed; %40 is the URL-encoded @
        // of the email.
        assertEquals(new HashSet<>(Arrays.asList("username=demo%40example.com", "password=secret",
                "grant_type=password")), new HashSet<>(Arrays.asList(body.split("&"))));
        assertEquals("Demo", H.getUser().getNickname());
        assertEquals(2, H.getTeams().size());
        Intent teams = next(login, TeamsActivity.class);
        // CLEAR_TASK means back from the teams screen cannot return to the login form.
        assertTrue((teams.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void refusedServerErrorAndUnknownHostShowTheirMessageAndUnlockTheForm() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        // The service refuses the password, and its own message is shown as it stands.
        signIn(login, "demo@example.com", "wrong");
        assertEquals("Wrong email or password", toast(login));

        server.store.demo.password = null; // the service fails on this record
        signIn(login, "demo@example.com", "secret");
        assertEquals(login.getString(R.string.error_500), toast(login));

        // The .invalid name never resolves, so this sign-in fails to connect instead of getting an
        // HTTP answer.
        H.getConfig().setProperty("host", "http://nonexistent.invalid");
        signIn(login, "demo@example.com", "secret");
        assertEquals(login.getString(R.string.error_connection), toast(login));
        // After all three failures the form is usable again, no user is kept and no screen was
        // started.
        assertTrue(login.findViewById(R.id.email).isEnabled());
        assertFalse(H.hasUser());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void buttonsOpenCustomHostLoginAndTheSignUpPage() {
        LoginActivity login = start(LoginActivity.class, null);
        // button1 opens the custom-host form, and button2 hands a sign-up web page to a VIEW
        // intent.
        login.findViewById(R.id.button1).performClick();
        next(login, CustomHostLoginActivity.class);
        login.findViewById(R.id.button2).performClick();
        Intent signUp = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, signUp.getAction());
        assertTrue(signUp.getDataString().contains("/users/sign_up/"));
    }

    @Test
    public void customHostLoginSignsInToTheTypedHostAndKeepsIt() throws Exception {
        // The default host cannot be reached, so success below shows the typed host was used.
        H.getConfig().setProperty("host", "http://nonexistent.invalid");
        CustomHostLoginActivity login = start(CustomHostLoginActivity.class, null);
        type(login, R.id.host, server.url());
        signIn(login, "demo@example.com", "secret");

        // The typed host is kept after sign-in.
        assertEquals(server.url(), H.getHost());
        assertEquals("Demo", H.getUser().getNickname());
        next(login, TeamsActivity.class);
    }

    @Test
    public void twoFactorCodeIsSentWithTheAccountTokenAndOpensTheTeams() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        signIn(login, "2fa@example.com", "secret");
        Intent intent = next(login, TwoFactorAuthActivity.class);
        // Token of the half-signed account that the login screen passes on, checked below against
        // the Authorization header.
        String token = ((Account) intent.getParcelableExtra("account")).getAccessToken();
        TwoFactorAuthActivity auth = start(TwoFactorAuthActivity.class, intent);

        // An empty code is refused on the device; "000000" is refused by the service with its own
        // message.
        submit(auth, R.id.two_factor_auth_button);
        assertEquals(auth.getString(R.string.error_code_required), toast(auth));
        type(auth, R.id.two_factor_auth_code, "000000");
        submit(auth, R.id.two_factor_auth_button);
        assertEquals("Wrong code", toast(auth));
        type(auth, R.id.two_factor_auth_code, "123456");
        String host = H.getConfig().getProperty("host");
        H.getConfig().setProperty("host", "http://nonexistent.invalid"); // a failure with no body
        submit(auth, R.id.two_factor_auth_button);
        assertEquals(auth.getString(R.string.two_factor_auth_failed), toast(auth));
        H.getConfig().setProperty("host", host);
        // Only the last submit, with the right code and the service host back in place, reaches
        // the success path.
        submit(auth, R.id.two_factor_auth_button);

        // The code request carries the account token as a Bearer header, since the shared client
        // has no token of its own yet.
        assertEquals("Bearer " + token,
                server.lastRequest("POST", "/api/v2/two_factor_auth").header("Authorization"));
        assertEquals("Guarded", H.getUser().getNickname());
        assertEquals(1, H.getTeams().size());
        next(auth, TeamsActivity.class);
    }

    @Test
    public void forcedResetPutsTheNewPasswordAndReturnsToLogin() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        signIn(login, "reset@example.com", "secret");
        ResetPasswordActivity reset = start(ResetPasswordActivity.class, next(login, ResetPasswordActivity.class));

        // Empty code first, then "abc", which the service rejects as shorter than its
        // four-character minimum.
        submit(reset, R.id.reset_password_button);
        assertEquals(reset.getString(R.string.reset_password_error_code_required), toast(reset));
        type(reset, R.id.reset_password_code, "abc");
        submit(reset, R.id.reset_password_button);
        assertEquals("Password is too short (minimum is 4 characters)", toast(reset));
        type(reset, R.id.reset_password_code, "n3w-secret");
        String host = H.getConfig().getProperty("host");
        H.getConfig().setProperty("host", "http://nonexistent.invalid"); // a failure with no body
        submit(reset, R.id.reset_password_button);
        assertEquals(reset.getString(R.string.reset_password_failed), toast(reset));
        H.getConfig().setProperty("host", host);
        submit(reset, R.id.reset_password_button);

        // The new password reached the service record, and the user is sent back to log in with
        // it.
        assertEquals("n3w-secret", server.store.resetUser.password);
        next(reset, LoginActivity.class);
    }

    @Test
    public void teamsAreRefreshedTheCurrentOneMarkedAndPickingSwitches() throws Exception {
        Store store = server.store;
        // Only Acme is stored before the screen opens; the service answers with two teams, and the
        // refresh replaces the stored list.
        H.saveTeams(Arrays.asList(new Team(store.acme.guid, "Acme", store.demoAcme.guid, "/a.png")));
        H.setCurrentTeam(H.getTeams().get(0));
        // Session cookie for the demo user in Acme, which the team refresh sends.
        H.setCookie("_session=" + store.addSession(store.demo, store.acme).token);
        final TeamsActivity teams = start(TeamsActivity.class, null);
        final ListView list = (ListView) teams.findViewById(R.id.listView);
        // Header, two teams from the service, footer.
        waitFor(() -> list.getCount() == 4);
        assertEquals(2, H.getTeams().size());
        // Measure and layout at 480 by 800 so the list builds its row views; without them
        // getChildAt would find none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // Child 0 is the header, so children 1 and 2 are the two team rows.
        View acme = list.getChildAt(1);
        View garden = list.getChildAt(2);
        assertEquals("Garden Club", ((TextView) garden.findViewById(R.id.textView)).getText());
        assertTrue(acme.isActivated());
        assertFalse(garden.isActivated());

        // Picking a team that is not current switches to it and opens the main screen.
        garden.performClick();
        assertEquals(store.garden.guid, H.getCurrentTeam().getGuid());
        next(teams, ContainerActivity.class);
        // Garden is now current, so tapping it again finishes the teams screen.
        garden.performClick();
        assertTrue(teams.isFinishing());
    }

    @Test
    public void withoutStoredTeamsTheUserIsSentToLogin() {
        // A stored user but no stored teams: the teams screen sends to login and the user is
        // dropped.
        H.saveUser(new User("u1", "demo@example.com", "Demo", "a", "r", 7200));
        TeamsActivity teams = start(TeamsActivity.class, null);
        next(teams, LoginActivity.class);
        assertFalse(H.hasUser());
    }
}
