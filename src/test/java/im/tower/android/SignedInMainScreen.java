package im.tower.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import im.tower.android.activities.ContainerActivity;
import im.tower.android.models.Team;
import im.tower.android.models.User;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubservice.Store;
import stubservice.StubWebService;

/**
 * Test support for the me screens and search: the stand-in web service, the state a web sign-in
 * leaves (user, team, session cookie) and the main screen, plus waiting for web calls to answer.
 */
final class SignedInMainScreen {

    final StubWebService server = StubWebService.start();
    final Store store = server.store;
    final ActivityController<ContainerActivity> controller;
    final ContainerActivity activity;

    SignedInMainScreen() {
        // This is set before the activity starts, so every call it makes goes to this service.
        H.setCustomHost(server.url());
        // As LoginMobileActivity.loginComplete stores it: the REST calls send this cookie.
        Store.Session session = store.addSession(store.demo, store.acme);
        // The cookie holds the session token and the CSRF token, joined by "; ".
        H.setCookie("_session=" + session.token + "; _csrf_token=" + session.csrf);
        User user = new User();
        user.setNickname(store.demo.nickname);
        H.saveUser(user);
        H.setCurrentTeam(new Team(store.acme.guid, store.acme.name, store.demoAcme.guid, store.demoAcme.avatar));
        // setup() runs create, start and resume.
        controller = Robolectric.buildActivity(ContainerActivity.class).setup();
        activity = controller.get();
        // The main screen loads its menus with a web call; tests start only once they are in.
        await(() -> H.getMenus() != null);
    }

    void stop() {
        server.stop();
    }

    ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    Object page() {
        return ((PagerAdapter) pager().getAdapter()).getCurrentPage();
    }

    /** Waits for a page of the type on top, then lets its slide into view come to rest. */
    <T> T awaitPage(Class<T> type) {
        await(() -> type.isInstance(page()));
        // One second of idle passes the slide's duration. The scroll steps then move the pager to
        // its end and let it finish settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager().computeScroll();
        pager().computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        return type.cast(page());
    }

    <T> T open(int menuItem, Class<T> type) {
        activity.onMainNavItemSelected(menuItem);
        return awaitPage(type);
    }

    /**
     * Runs what the web calls posted to the main thread until done holds (5 s at most). The clock
     * moves on with real time and the pager's page slides advance as screen frames would move them.
     */
    void await(BooleanSupplier done) {
        // 250 rounds with a 20 ms sleep each make the 5 s limit.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            pager().computeScroll();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                // The real sleep lets the service's threads answer; idling alone runs only work
                // already posted.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** The list's own rows (no header or footer), built by its adapter as the list builds them. */
    static List<View> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null recycled view makes each row its own fresh view, so the returned rows share
            // nothing.
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    static List<String> texts(List<View> rows) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) texts.add(text(row));
        return texts;
    }

    static String monthDay(int daysFromToday) {
        // Month and day, e.g. "03-07". Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("MM-dd", Locale.US).format(Store.day(daysFromToday).toInstant().toEpochMilli());
    }

    /** The shown texts of a view, trimmed and joined by " | ". */
    static String text(View view) {
        // Hidden views yield "", which their parent leaves out of the join.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().trim();
        }
        StringBuilder b = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = text(((ViewGroup) view).getChildAt(i));
                if (!t.isEmpty()) {
                    b.append(b.length() > 0 ? " | " : "").append(t);
                }
            }
        }
        return b.toString();
    }
}
