/*
 * Robolectric tests that drive the main ContainerActivity against a local stub web service. setUp
 * starts the server, points the app host at it, opens a session for the demo member in the acme
 * team, stores that user, team and session cookie, and then builds the activity. Each test calls
 * the JsInterface taken from a page's WebView the way page scripts do. It then checks views,
 * dialogs, started intents, server requests, store contents or the last evaluated JavaScript. Most
 * bridge effects are posted to the main looper, so settle() follows nearly every call; the server
 * and its store are created fresh for each test and stopped afterwards.
 */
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import im.tower.android.activities.ContainerActivity;
import im.tower.android.activities.LoginMobileActivity;
import im.tower.android.models.Project;
import im.tower.android.models.Team;
import im.tower.android.models.User;
import im.tower.android.select.SelectProjectActivity;
import im.tower.android.view.FixedViewPager;
import im.tower.android.webview.IPageFragment;
import im.tower.android.webview.JsInterface;
import im.tower.android.webview.TowerWebChromeClient;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.io.ByteArrayInputStream;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPopupMenu;

import stubservice.Store;
import stubservice.StubWebService;

/** What web pages ask of the app through window.AndroidBridge (JsInterface) on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Fresh for each test from setUp; store is the server's in-memory data, so tests can check the
     * effects of API calls on it directly.
     */
    StubWebService server;
    Store store;
    Store.Session session;
    ContainerActivity main;

    @Before
    public void setUp() throws Exception {
        // Frames only as the test moves the clock: running frames would move it on by themselves
        // while the pull-to-refresh header slides (timed by the wall clock), firing the 5 s watchdog.
        ShadowChoreographer.setPaused(true);
        server = StubWebService.start();
        store = server.store;
        // Every API and page URL the app builds now goes to the stub server.
        H.setCustomHost(server.url());
        // A session for the demo user in the acme team; its token becomes the cookie below, and
        // its csrf value is used in the upload test.
        session = store.addSession(store.demo, store.acme);
        User user = new User();
        user.setGuid(store.demo.guid);
        user.setEmail(store.demo.email);
        user.setNickname(store.demo.nickname);
        H.saveUser(user);
        // The team carries the demo member's guid within acme, which the context check later
        // expects as the user guid.
        H.setCurrentTeam(new Team(store.acme.guid, store.acme.name, store.demoAcme.guid, store.demoAcme.avatar));
        // Without this cookie the stub's pages and uploads would not see a logged-in session.
        CookieManager.getInstance().setCookie(server.url(), "_session=" + session.token);
        main = Robolectric.buildActivity(ContainerActivity.class).setup().get();
        // Lets the bottom page finish loading before any test reads its bridge.
        settle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Lets web calls answer and runs what they post, with the clock moving on (animations). Robolectric
     * has no surface to draw on, so the pager's page scroll, which drawing steps, is stepped here.
     */
    void settle() throws InterruptedException {
        // 50 rounds of 20 ms looper time plus 20 ms of real sleep come to about 1 s of each; the
        // real sleep gives the server threads time to answer.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            main.findViewById(R.id.pager).computeScroll();
            Thread.sleep(20);
        }
    }

    IPageFragment page() {
        return (IPageFragment) ((PagerAdapter) ((FixedViewPager) main.findViewById(R.id.pager)).getAdapter())
                .getCurrentPage();
    }

    static JsInterface bridge(IPageFragment page) {
        // Each page registers its own bridge object, so bridges must be taken per page and fetched
        // again after the view is rebuilt.
        return (JsInterface) shadowOf(page.getWebView()).getJavascriptInterface("AndroidBridge");
    }

    static String lastJs(IPageFragment page) {
        return shadowOf(page.getWebView()).getLastEvaluatedJavascript();
    }

    static JSONObject json(String bridged) throws Exception {
        // Bridge getters return JSON prefixed with "__JSON__"; for example "__JSON__{}" loses its
        // first 8 characters and parses as an empty object.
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
        // Set on the bottom page but read later through the top page, which shows that the app
        // version is not per page.
        bottom.setAppVersion("42");
        IPageFragment top = pushTodo(firstTodo(), "{\"project\":{\"guid\":\"p1\"}}");
        JsInterface b = bridge(top);

        JSONObject context = json(b.getContext());
        assertEquals("p1", context.getJSONObject("project").getString("guid"));
        JSONObject user = context.getJSONObject("user");
        assertEquals("Demo", user.getString("nickname"));
        // The user guid is the team membership guid, not the user's own guid.
        assertEquals(store.demoAcme.guid, user.getString("guid"));
        assertEquals(store.acme.guid, user.getJSONObject("currentTeam").getString("guid"));
        assertEquals("42", context.getString("appVersion"));
        assertEquals("v2", context.getString("apiVersion"));

        JSONObject stack = json(b.getStackInfo());
        assertEquals("progress", stack.getString("menu"));
        assertEquals("todos/" + firstTodo().guid, stack.getJSONArray("stack").getJSONObject(1).getString("url"));

        b.setCache("{\"key\":\"draft\",\"value\":\"hello\"}");
        // The cache is written through one page and read through another, so it is shared across
        // pages.
        assertEquals("hello", bottom.getCache("draft"));
        b.clearCache();
        assertNull(bottom.getCache("draft"));

        b.setTitle("Renamed");
        // The title change is posted, so the label updates only after the looper runs.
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
        // The bottom page first loads the progress path on the stub host.
        assertEquals(url, shadowOf(page().getWebView()).getLastLoadedUrl());
        bridge(page()).savePage("<html><body>saved progress</body></html>");

        // A second activity stands in for a restart; it shows the saved HTML first, and the loader
        // appends a newline.
        main = Robolectric.buildActivity(ContainerActivity.class).setup().get();
        settle();
        IPageFragment again = page();
        assertEquals("<html><body>saved progress</body></html>\n",
                shadowOf(again.getWebView()).getLastLoadDataWithBaseURL().data);

        bridge(again).pageLoaded();
        settle();
        // Once the page reports it has loaded, the app asks it to fetch fresh data.
        assertEquals("bridgeHandlers && bridgeHandlers.reloadData()", lastJs(again));
    }

    @Test
    public void pullToRefreshStartStopWatchdogAndProgressDone() throws Exception {
        IPageFragment p = page();
        JsInterface b = bridge(p);
        PullToRefreshWebView ptr = (PullToRefreshWebView) p.getView().findViewById(R.id.webView);
        ptr.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY); // as if it were off
        b.addPullToRefresh();
        settle();
        // addPullToRefresh switches the view to pull-from-start mode.
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ptr.getMode());

        b.startRefresh();
        settle();
        assertTrue(ptr.isRefreshing());
        // Starting a refresh also asks the page to reload its data.
        assertEquals("bridgeHandlers && bridgeHandlers.reloadData()", lastJs(p));
        b.stopRefresh();
        settle();
        assertFalse(ptr.isRefreshing());

        // A page that never answers: the spinner stops by itself after 5 s.
        b.startRefresh();
        // The clock is moved directly rather than through settle, to keep it exact: 4000 ms is
        // still under the 5 s limit, and 1500 ms more passes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertTrue(ptr.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(ptr.isRefreshing());

        View progress = p.getView().findViewById(R.id.progressBar1);
        assertEquals(View.VISIBLE, progress.getVisibility());
        b.showLoadingMask(false);
        settle();
        // showLoadingMask(false) completes the bar to 100 and then hides it.
        assertEquals(100, p.getProgressBar().getProgress());
        assertEquals(View.GONE, progress.getVisibility());
    }

    View toast() {
        // Returns null once the HUD is removed, which the hideHUD check relies on.
        return main.findViewById(R.id.toast_layout_root);
    }

    void assertHud(String text, int icon) throws Exception {
        settle();
        assertEquals(text, ((TextView) toast().findViewById(R.id.text)).getText().toString());
        Drawable shown = ((ImageView) toast().findViewById(R.id.image)).getDrawable();
        // Compares the resource the shown drawable was created from, not the drawable object.
        assertEquals(icon, shadowOf(shown).getCreatedFromResId());
    }

    @Test
    public void hudShowsAndHidesAndConfirmRunsTheChosenAction() throws Exception {
        IPageFragment p = page();
        JsInterface b = bridge(p);
        b.showHUD("{\"type\":\"loading\"}");
        // A loading HUD without a message falls back to the app's loading string.
        assertHud(main.getString(R.string.loading), R.drawable.toast_ic_doing);
        b.showHUD("{\"type\":\"success\",\"message\":\"Saved\"}");
        assertHud("Saved", R.drawable.toast_ic_success);
        b.showHUD("{\"type\":\"error\",\"message\":\"Failed\"}");
        assertHud("Failed", R.drawable.toast_ic_failed);
        b.hideHUD();
        settle();
        assertNull(toast());

        String confirm = "{\"message\":\"Archive?\",\"okAction\":\"archive\",\"cancelAction\":\"keep\"}";
        b.showConfirm(confirm);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Archive?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The positive button runs the okAction handler by name.
        assertEquals("bridgeHandlers[\"archive\"]()", lastJs(p));
        b.showConfirm(confirm);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        // The negative button runs cancelAction.
        assertEquals("bridgeHandlers[\"keep\"]()", lastJs(p));
    }

    @Test
    public void rightButtonAndMoreMenuRunTheirActions() throws Exception {
        IPageFragment p = page();
        JsInterface b = bridge(p);
        View right = p.getView().findViewById(R.id.titlebar_btn_right);
        b.addRightButton("{\"action\":\"save\",\"enabled\":false}");
        settle();
        assertEquals(View.VISIBLE, right.getVisibility());
        // enabled false in the payload adds the button disabled.
        assertFalse(right.isEnabled());
        b.setRightButtonEnabled(true);
        settle();
        assertTrue(right.isEnabled());
        right.performClick();
        settle();
        // A click runs the button's action handler.
        assertEquals("bridgeHandlers[\"save\"]()", lastJs(p));

        View more = p.getView().findViewById(R.id.titlebar_btn_more);
        b.addMoreButton("[{\"name\":\"share\",\"label\":\"Share\",\"action\":\"share\"},"
                + "{\"name\":\"archive\",\"label\":\"Archive\",\"action\":\"archive\"}]");
        settle();
        assertEquals(View.VISIBLE, more.getVisibility());
        clickMenu(more, "Archive");
        assertEquals("bridgeHandlers[\"archive\"]()", lastJs(p));

        // Hides the more button as well as the right button.
        b.hideRightButton();
        settle();
        assertEquals(View.GONE, right.getVisibility());
        assertEquals(View.GONE, more.getVisibility());
    }

    /**
     * The popup is not clicked like a view: the item is found by its title, and the listener is
     * called directly, so a label with no match fails with that label.
     */
    void clickMenu(View more, String label) throws Exception {
        more.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(label)) item = menu.getItem(i);
        }
        assertNotNull(label, item);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        settle();
    }

    /** The "more" entry a todo page adds for itself. */
    IPageFragment todoPageWithMore(Store.Item todo) throws Exception {
        IPageFragment top = pushTodo(todo, null);
        // A more entry with a resource guid, plural type and deletable and moveable flags makes
        // the app build its own delete and move menu.
        bridge(top).addRightButtons("[{\"name\":\"more\",\"res_guid\":\"" + todo.guid
                + "\",\"res_type_plural\":\"todos\",\"res_deletable\":true,\"res_moveable\":true}]");
        settle();
        return top;
    }

    @Test
    public void moreDeleteConfirmsDeletesThenGoesBackAndRefreshes() throws Exception {
        Store.Item todo = firstTodo();
        IPageFragment bottom = page();
        IPageFragment top = todoPageWithMore(todo);
        clickMenu(top.getView().findViewById(R.id.titlebar_btn_more), main.getString(R.string.delete));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.confirm_deleting), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirmation the app sends DELETE, pops back to page 0 and reloads the bottom
        // page.
        settle();

        assertNotNull(server.lastRequest("DELETE", "/api/v2/todos/" + todo.guid));
        assertNull(store.item(todo.guid));
        assertEquals(0, ((FixedViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("bridgeHandlers && bridgeHandlers.reloadData()", lastJs(bottom));
    }

    @Test
    public void moreMovePicksAProjectMovesThenOpensTheProject() throws Exception {
        Store.Item todo = firstTodo();
        Store.Project target = null;
        for (Store.Project pr : store.projects) {
            if (pr.teamGuid.equals(store.acme.guid) && !pr.guid.equals(todo.projectGuid)) target = pr;
        }
        IPageFragment top = todoPageWithMore(todo);
        clickMenu(top.getView().findViewById(R.id.titlebar_btn_more), main.getString(R.string.move));
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SelectProjectActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The move menu starts the project picker with request code 4.
        assertEquals(4, picker.requestCode);

        Project project = new Project();
        project.setGuid(target.guid);
        project.setName(target.name);
        // The picker's answer is a Parcelable Project under the "project" extra.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("project", project));
        settle();

        assertNotNull(server.lastRequest("PUT", "/api/v2/todos/" + todo.guid + "/move/" + target.guid));
        assertEquals(target.guid, store.item(todo.guid).projectGuid);
        IPageFragment projectPage = page();
        // After the move the app opens the target project's page with that project in its context
        // and switches the menu to projects.
        assertEquals("/mobile_app/projects/show/", projectPage.getPath());
        assertEquals(target.guid, json(bridge(projectPage).getContext()).getJSONObject("project").getString("guid"));
        assertEquals("projects", H.getCurrentMenu().getIdentifier());
    }

    @Test
    public void triggerEventRunsTheHandlerOnEveryRegisteredPage() throws Exception {
        IPageFragment bottom = page();
        bridge(bottom).registerEvent("{\"name\":\"todo:changed\",\"action\":\"reloadTodos\"}");
        IPageFragment top = pushTodo(firstTodo(), null);
        bridge(top).registerEvent("{\"name\":\"todo:changed\",\"action\":\"markDirty\"}");
        // params is a JSON string inside JSON, escaped once for Java and once for JSON; the
        // handler receives it as an object.
        bridge(top).triggerEvent("{\"name\":\"todo:changed\",\"params\":\"{\\\"guid\\\":\\\"g1\\\"}\"}");
        settle();
        // Each registered page runs its own action, not the one from the page that triggered the
        // event.
        assertEquals("(('undefined' !== typeof bridgeHandlers) && bridgeHandlers.reloadTodos({\"guid\":\"g1\"}))",
                lastJs(bottom));
        assertEquals("(('undefined' !== typeof bridgeHandlers) && bridgeHandlers.markDirty({\"guid\":\"g1\"}))",
                lastJs(top));
    }

    @Test
    public void sessionLogoutSwitchTeamAndOpenUrl() throws Exception {
        JsInterface b = bridge(page());
        // The payload below carries only guid and name; the member guid checked afterwards comes
        // from this saved team list.
        H.saveTeams(Arrays.asList(H.getCurrentTeam(), new Team(store.garden.guid, "Garden Club", store.demoGarden.guid, "/g.png")));
        b.switchTeamInBackground("{\"guid\":\"" + store.garden.guid + "\",\"name\":\"Garden Club\"}");
        assertEquals(store.garden.guid, H.getCurrentTeam().getGuid());
        assertEquals("Garden Club", H.getCurrentTeam().getName());
        assertEquals(store.demoGarden.guid, H.getCurrentTeam().getMemberGuid());

        // Any URL goes out as an ACTION_VIEW intent.
        b.openURL("https://example.com/help");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());

        b.switchTeam();
        Intent launchpad = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginMobileActivity.class.getName(), launchpad.getComponent().getClassName());
        // Builds the started activity with its intent to check that its WebView, the first child
        // of the content view, loads the launchpad path.
        Activity login = Robolectric.buildActivity(LoginMobileActivity.class, launchpad).setup().get();
        assertEquals(server.url() + "/mobile_app/launchpad",
                shadowOf((WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());

        b.logout();
        assertFalse(H.hasUser());
        Intent signIn = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginMobileActivity.class.getName(), signIn.getComponent().getClassName());
        // Logout clears the stored user and starts sign-in with CLEAR_TASK, dropping the main
        // screen.
        assertTrue((signIn.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void editorToolbarShowsButtonsUpdatesThemAndRunsCommands() throws Exception {
        IPageFragment p = page();
        JsInterface b = bridge(p);
        String icon = server.url() + "/icons/image.png";
        b.showSimditorToolbar("{\"id\":\"toolbar\",\"buttons\":[]}"); // an editor with no buttons yet
        settle();
        // Three kinds of button: code becomes one glyph (the asserts show U+F032), icon becomes a
        // left drawable loaded from the URL, and label becomes plain text.
        b.showSimditorToolbar("{\"id\":\"toolbar\",\"buttons\":[{\"name\":\"bold\",\"code\":\"\\f032\"},"
                + "{\"name\":\"image\",\"icon\":\"" + icon + "\"},{\"name\":\"title\",\"label\":\"H1\"}]}");
        settle();
        ViewGroup root = (ViewGroup) p.getView();
        Button bold = (Button) root.findViewWithTag("bold");
        Button image = (Button) root.findViewWithTag("image");
        Button title = (Button) root.findViewWithTag("title");
        assertEquals("\uf032", bold.getText().toString());
        assertNotNull(image.getCompoundDrawables()[0]);
        assertEquals("H1", title.getText().toString());
        View web = root.findViewById(R.id.webView);
        int height = (int) main.getResources().getDimension(R.dimen.simditor_toolbar_height);
        // The WebView's bottom margin grows by the toolbar height while the toolbar is shown and
        // returns to 0 when it is dismissed.
        assertEquals(height, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).bottomMargin);

        bold.performClick();
        // No settle is needed: the click evaluates the command right away.
        assertEquals("bridgeHandlers[\"doSimditorCommand\"](\"bold\")", lastJs(p));

        b.updateSimditorButton("{\"name\":\"bold\",\"enabled\":false,\"selected\":true}");
        settle();
        assertFalse(bold.isEnabled());
        // selected maps to the activated state, and enabled to the enabled state.
        assertTrue(bold.isActivated());

        b.dismissSimditorToolbar();
        settle();
        assertEquals(0, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).bottomMargin);
    }

    @Test
    public void openFileChooser19UploadsWithSessionAndCsrfThenHandsTheAnswerToThePage() throws Exception {
        IPageFragment p = page();
        bridge(p).openFileChooser19(); // a first chooser, left unanswered
        // Consumes the first chooser intent, so the next read returns the second one.
        shadowOf(main).getNextStartedActivityForResult();
        FragmentManager fragments = main.getSupportFragmentManager(); // the page's view is made again
        fragments.beginTransaction().detach(p).commit();
        fragments.executePendingTransactions();
        fragments.beginTransaction().attach(p).commit();
        fragments.executePendingTransactions();
        settle();
        // Fetched again because the rebuilt view has a new bridge.
        JsInterface b = bridge(p);
        b.openFileChooser19();
        // Before uploading, the app injects a script that reads the page's CSRF meta tags and
        // hands the value back.
        assertTrue(lastJs(p).contains("window.AndroidBridge.setCsrfToken(metas[i].content)"));
        b.setCsrfToken(session.csrf); // what that script does on the page
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        Uri file = Uri.parse("content://im.tower.android.test/files/notes.txt");
        // Gives the content URI a readable stream so the upload has bytes to send.
        shadowOf(main.getContentResolver()).registerInputStream(file, new ByteArrayInputStream("my notes".getBytes()));
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        settle();

        StubWebService.Recorded upload = server.lastRequest("POST", "/mobile_app/uploads");
        assertEquals(session.csrf, upload.header("X-CSRF-Token"));
        assertTrue(upload.header("Cookie").contains("_session=" + session.token));
        Store.Attachment stored = null;
        // Keeps the last stored attachment, which is the upload when it is the only one.
        for (Store.Attachment a : store.attachments.values()) stored = a;
        assertEquals("notes.txt", stored.name);
        assertEquals("my notes", new String(stored.bytes));
        // The page hears the result through onFileUploadedApi19 with the attachment's JSON.
        assertTrue(lastJs(p), lastJs(p).startsWith("(('undefined' !== typeof bridgeHandlers) && bridgeHandlers.onFileUploadedApi19({"));
        assertTrue(lastJs(p).contains("\"guid\":\"" + stored.guid + "\""));
    }

    @Test
    public void inputFileChooserHandsThePickedFileBackToThePage() throws Exception {
        final Uri[] picked = {null};
        TowerWebChromeClient chrome = (TowerWebChromeClient) shadowOf(page().getWebView()).getWebChromeClient();
        // The single-Uri callback form of the chooser, driven directly on the chrome client.
        chrome.openFileChooser(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                picked[0] = value;
            }
        }, "image/*", null);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The chooser intent wraps the actual pick intent in EXTRA_INTENT, which carries the
        // requested MIME type.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", pick.getType());
        Uri photo = Uri.parse("content://im.tower.android.test/photo.png");
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // The callback gets the Uri as soon as the result arrives, without settle.
        assertEquals(photo, picked[0]);
    }
}
