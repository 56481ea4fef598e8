package im.tower.android;

import static im.tower.android.PageBridge.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import im.tower.android.activities.ContainerActivity;
import im.tower.android.models.Team;
import im.tower.android.models.User;
import im.tower.android.webview.JsInterface;
import im.tower.android.widget.WidgetManager;
import im.tower.android.widget.WidgetService;
import im.tower.android.widget.todo.Todo;
import im.tower.android.widget.todo.TodoWidget;
import im.tower.android.widget.todo.TodoWidgetProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubservice.Store;
import stubservice.StubWebService;

/** The home-screen todo widget: placing and removing it, its sync service, ticking and opening rows. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Replaced in each test's setUp, so every test has its own service and store.
     */
    private StubWebService server;
    private Store store;
    private Application app;
    /**
     * Robolectric's widget host, used to place widgets, read their views and reach their
     * providers.
     */
    private ShadowAppWidgetManager host;
    /**
     * Set by signIn; tests read its token and CSRF value to check the headers the widget sends.
     */
    private Store.Session session;
    /**
     * Built once by startService, then given every command the test delivers.
     */
    private ServiceController<WidgetService> service;
    /**
     * Counts the delivered commands so that each one gets a new start id, as the system gives
     * them.
     */
    private int startId;

    @Before
    public void setUp() {
        server = StubWebService.start();
        store = server.store;
        H.setCustomHost(server.url());
        app = RuntimeEnvironment.getApplication();
        // Every widget in a test is created through this one host.
        host = shadowOf(AppWidgetManager.getInstance(app));
    }

    @After
    public void tearDown() {
        // WidgetManager keeps its widgets process-wide; widget ids start over in the next test.
        Map<Integer, TodoWidget> left = WidgetManager.getInstance().getWidgets();
        // The map is null when no widget was made during the test.
        if (left != null) {
            left.clear();
        }
        server.stop();
    }

    /** What a web sign-in leaves: user, team (with the member's avatar) and the session cookies. */
    private void signIn(boolean csrfCookie) {
        session = store.addSession(store.demo, store.acme);
        CookieManager.getInstance().setCookie(server.url(), "_session=" + session.token);
        if (csrfCookie) {
            CookieManager.getInstance().setCookie(server.url(), "_csrf_token=" + session.csrf);
        }
        User user = new User();
        user.setNickname("Demo");
        H.saveUser(user);
        // The team carries the member's avatar path, which the widget fetches from the service to
        // use as its icon.
        H.setCurrentTeam(new Team(store.acme.guid, "Acme", store.demoAcme.guid, store.demoAcme.avatar));
    }

    private int place() throws InterruptedException {
        // Creating the widget runs the provider's update; settle lets what that started finish
        // before the id is used.
        int id = host.createWidget(TodoWidgetProvider.class, R.layout.todo_widget);
        settle();
        return id;
    }

    /** The widget list's service, as the launcher binds it: created once, loading at once. */
    private void startService() throws InterruptedException {
        // Only create runs, with no start command; the load of me.json begins from that, and
        // settle waits for it.
        service = Robolectric.buildService(WidgetService.class).create();
        settle();
    }

    /** Signed in, one widget placed and its service has loaded me.json. */
    private int syncedWidget(boolean csrfCookie) throws InterruptedException {
        signIn(csrfCookie);
        int id = place();
        startService();
        return id;
    }

    /** Hands the next startService intent to the running service, as the system does. */
    private void deliver() throws InterruptedException {
        // Takes the intent the widget code most recently started a service with; deliver fails if
        // there is none.
        deliver(shadowOf(app).getNextStartedService());
    }

    private void deliver(Intent intent) throws InterruptedException {
        assertNotNull(intent);
        // The intent is run as a start command on the same service, as the system would deliver it
        // to a service that is already running.
        service.withIntent(intent).startCommand(0, ++startId);
        settle();
    }

    /** What the sync alarm sends when it goes off (a copy: Robolectric's send would change it). */
    private static Intent alarm(ShadowAlarmManager alarms) {
        // The intent is read back from the PendingIntent of the next scheduled alarm.
        return new Intent(shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
    }

    /** The row at position as the launcher shows it: built by the widget's factory inside its list. */
    private View row(int widgetId, int position) {
        // The host's view holds the list, but nothing fills it in a test, so the widget's factory
        // is wrapped in a plain adapter.
        ListView list = host.getViewFor(widgetId).findViewById(R.id.todo_list);
        final TodoWidget factory = WidgetManager.getInstance().getTodoWidgetByWidgetId(widgetId);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return factory.getCount(); }
            public Object getItem(int p) { return null; }
            public long getItemId(int p) { return factory.getItemId(p); }
            public View getView(int p, View old, ViewGroup parent) {
                RemoteViews views = factory.getViewAt(p);
                // The collection-child flag makes click fill-ins on the row act as they do inside
                // a launcher's widget list.
                views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return views.apply(app, parent);
            }
        });
        // Measuring and laying out at 480 by 800 makes the list create its child rows; only
        // positions that fit in that height, counted from the top, have a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int imageRes(View view, int id) {
        // Compares drawables by the resource they were built from, e.g.
        // R.drawable.widget_checkbox_done, not by their pixels.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static List<String> storedTitles() {
        List<String> titles = new ArrayList<>();
        // getTodos returns null once a sync has dropped the list, so this is used only after a
        // successful sync.
        for (Todo todo : WidgetService.getTodos()) {
            titles.add(todo.title);
        }
        return titles;
    }

    /**
     * The note shows in place of the list; the list has to be gone for the note to count.
     */
    private static void assertShowsNote(View widget, String note) {
        assertEquals(View.VISIBLE, widget.findViewById(R.id.tap_to_configure).getVisibility());
        assertEquals(note, text(widget, R.id.tap_to_configure));
        assertEquals(View.GONE, widget.findViewById(R.id.todo_list).getVisibility());
    }

    private void remove(int widgetId) {
        // The deletion broadcast goes straight to the provider's onReceive, as the launcher's
        // removal would send it.
        host.getAppWidgetProviderFor(widgetId).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    }

    @Test
    public void placedWidgetShowsStoredTodosWithAvatarAndRemovingTheLastStopsTheService() throws Exception {
        signIn(true);
        Todo todo = new Todo();
        todo.id = "g1";
        todo.title = "Fix login page";
        todo.project_name = "Launch";
        WidgetService.saveTodos(Arrays.asList(todo));

        int first = place();
        // A second widget keeps one in place after the first is removed, so stopping the service
        // can be checked separately.
        int second = place();
        View widget = host.getViewFor(first);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.todo_list).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.tap_to_configure).getVisibility());
        // The member's avatar was requested from the service, and the icon no longer shows the
        // default launcher image.
        assertNotNull(server.lastRequest("GET", store.demoAcme.avatar));
        assertNotEquals(R.drawable.ic_launcher, imageRes(widget, R.id.widget_icon));
        // Each refresh hands the host views of the same size, not one that grows with each load.
        TodoWidget shown = WidgetManager.getInstance().getTodoWidgetByWidgetId(first);
        // Counts the actions queued on the widget's main RemoteViews through reflection; a second
        // start must leave the count the same.
        int actions = ((List<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(shown, "main_views"), "mActions")).size();
        shown.start();
        settle();
        assertEquals(actions, ((List<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(shown, "main_views"), "mActions")).size());
        View row = row(first, 0);
        assertEquals("Fix login page", text(row, R.id.textView2));
        assertEquals("Launch", text(row, R.id.textView3));
        assertEquals(R.drawable.widget_checkbox_new, imageRes(row, R.id.checkBox1));

        // The widget is fetched before removal so that its loader can still be inspected once
        // WidgetManager has dropped it.
        TodoWidget removed = WidgetManager.getInstance().getTodoWidgetByWidgetId(first);
        remove(first);
        assertNull(WidgetManager.getInstance().getTodoWidgetByWidgetId(first));
        Field loader = TodoWidget.class.getDeclaredField("mLoader");
        loader.setAccessible(true);
        // Removing a widget stops its loader.
        assertFalse(((Loader<?>) loader.get(removed)).isStarted());
        // With the second widget still placed, the service is not stopped.
        assertNull(shadowOf(app).getNextStoppedService());
        remove(second);
        // Removing the last widget stops WidgetService.
        assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // A removal reported to a process started again, before it made any widget.
        int third = place();
        // Clearing the singleton imitates a new process in which WidgetManager has made no widgets
        // yet.
        ReflectionHelpers.setStaticField(WidgetManager.class, "mWidgetManager", null);
        remove(third);
        assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutUserOrTodaysTodosTheWidgetShowsItsNote() throws Exception {
        // No user has signed in, so the widget shows the sign-in note and keeps the launcher icon.
        int id = place();
        View widget = host.getViewFor(id);
        assertShowsNote(widget, app.getString(R.string.widget_no_login));
        assertEquals(R.drawable.ic_launcher, imageRes(widget, R.id.widget_icon));
        // Tapping the note opens the main screen, which closes as there is nobody to show.
        widget.findViewById(R.id.tap_to_configure).performClick();
        // The note's click starts the main screen, built here from the intent it recorded.
        ContainerActivity main = Robolectric.buildActivity(ContainerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        settle();
        assertTrue(main.isFinishing());

        signIn(true);
        WidgetService.saveTodos(new ArrayList<Todo>());
        host.getAppWidgetProviderFor(id).onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id});
        settle();
        assertShowsNote(host.getViewFor(id), app.getString(R.string.todo_widget_today_no_todos));
    }

    @Test
    public void syncStoresTodaysTodosOnStartAlarmAndPageEventAndRefreshesTheWidget() throws Exception {
        int id = syncedWidget(true);
        // The me.json load sends the session cookie.
        assertTrue(server.lastRequest("GET", "/mobile_app/me.json").header("Cookie").contains("_session=" + session.token));
        // Due today or overdue; not tomorrow's, later or undated ones.
        assertEquals(Arrays.asList("Fix login page", "Write release notes", "Crash on rotate"), storedTitles());
        assertEquals(View.VISIBLE, host.getViewFor(id).findViewById(R.id.todo_list).getVisibility());
        assertEquals("Write release notes", text(row(id, 1), R.id.textView2));

        Store.Project website = store.projects.get(0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The sync alarm repeats every 15 minutes, that is 900000 ms.
        assertEquals(15 * 60 * 1000, alarms.peekNextScheduledAlarm().getIntervalMs());
        store.addTodo(website, null, "Call the printer", store.demoAcme, Store.day(0));
        deliver(alarm(alarms));
        assertEquals(4, WidgetManager.getInstance().getTodoWidgetByWidgetId(id).getCount());

        store.addTodo(website, null, "Order paper", store.demoAcme, Store.day(0));
        new JsInterface(null, null, null).triggerEvent("{\"name\":\"todo:changed\",\"params\":\"{}\"}");
        deliver();
        assertEquals(5, WidgetManager.getInstance().getTodoWidgetByWidgetId(id).getCount());

        // Signed out: the next sync drops the stored list, stops the alarm and the widget says so.
        H.clearUser();
        deliver(alarm(alarms));
        // The stored list is dropped to null, not emptied.
        assertNull(WidgetService.getTodos());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertShowsNote(host.getViewFor(id), app.getString(R.string.widget_no_login));
    }

    @Test
    public void tickingPostsCompleteOrReopenThenSyncsAndRowAndBarOpenTheApp() throws Exception {
        int id = syncedWidget(true);
        String guid = WidgetService.getTodos().get(0).id;

        // The checkbox's click starts the service with the tick; deliver runs it, which posts the
        // completion.
        row(id, 0).findViewById(R.id.checkBox1).performClick();
        deliver();
        StubWebService.Recorded post = server.lastRequest("POST", "/mobile_app/todos/" + guid + "/complete");
        // The CSRF token from the cookie goes in the X-CSRF-Token header, alongside the session
        // cookie.
        assertEquals(session.csrf, post.header("X-CSRF-Token"));
        assertTrue(post.header("Cookie").contains("_session=" + session.token));
        assertTrue(store.item(guid).completed);
        // The row shows the ticked box once the post has succeeded.
        assertEquals(R.drawable.widget_checkbox_done, imageRes(row(id, 0), R.id.checkBox1));
        // The count marks where new requests begin, so the next delivered intent can be checked to
        // be a me.json sync.
        int loads = server.requests.size();
        deliver();
        assertEquals("/mobile_app/me.json", server.requests.get(loads).path);
        assertEquals(R.drawable.widget_checkbox_done, imageRes(row(id, 0), R.id.checkBox1));

        row(id, 0).findViewById(R.id.checkBox1).performClick();
        deliver();
        assertNotNull(server.lastRequest("POST", "/mobile_app/todos/" + guid + "/reopen"));
        assertFalse(store.item(guid).completed);
        // Runs the sync the reopen started, so no service start is left over for the row click
        // below.
        deliver();

        // The row click reaches the service first; only after delivery is the main screen started.
        View row = row(id, 0);
        ((ListView) row.getParent()).performItemClick(row, 0, 0);
        deliver();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("me", open.getStringExtra("menu_id"));
        assertEquals("todos/" + guid, open.getStringExtra("path"));

        host.getViewFor(id).findViewById(R.id.widget_bar).performClick();
        Intent bar = shadowOf(app).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), bar.getComponent().getClassName());
        assertEquals("me", bar.getStringExtra("menu_id"));
        // The widget bar opens the same menu without a path.
        assertNull(bar.getStringExtra("path"));
    }

    @Test
    public void withoutCookieTokenTickReadsThePageTokenAndAFailedTickPutsTheBoxBack() throws Exception {
        int id = syncedWidget(false);
        String guid = WidgetService.getTodos().get(0).id;
        row(id, 0).findViewById(R.id.checkBox1).performClick();
        deliver();
        assertNotNull(server.lastRequest("GET", "/mobile_app/todos/" + guid));
        assertEquals(session.csrf, server.lastRequest("POST", "/complete").header("X-CSRF-Token"));
        assertTrue(store.item(guid).completed);
        // Runs the sync that follows the tick, which refreshes the stored list used below.
        deliver();

        // Deleted on the web meanwhile: the call fails.
        String gone = WidgetService.getTodos().get(1).id;
        // Deleting the item from the store makes the next tick's call fail.
        store.items.remove(store.item(gone));
        row(id, 1).findViewById(R.id.checkBox1).performClick();
        deliver();
        // The failure shows the connection-error toast.
        assertEquals(app.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
        // The box goes back to unticked, and no sync is started after the failed tick.
        assertEquals(R.drawable.widget_checkbox_new, imageRes(row(id, 1), R.id.checkBox1));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
