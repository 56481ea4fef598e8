package im.tower.android;

import static im.tower.android.SignedInMainScreen.monthDay;
import static im.tower.android.SignedInMainScreen.rows;
import static im.tower.android.SignedInMainScreen.text;
import static im.tower.android.SignedInMainScreen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import im.tower.android.me.MailDetailFragment;
import im.tower.android.me.MailsFragment;
import im.tower.android.me.StarsFragment;
import im.tower.android.me.TodosFragment;
import im.tower.android.models.Project;
import im.tower.android.models.Todo;
import im.tower.android.search.SearchFragment;
import im.tower.android.select.SelectProjectActivity;
import im.tower.android.webview.PageFragment;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubservice.Store;
import stubservice.StubWebService;

/** My todos, stars and mails, the mail detail with delete and move, and their error paths (search's too). */
@RunWith(RobolectricTestRunner.class)
public class MeScreensTest {

    /**
     * Built fresh for each test in setUp; store is that screen's stub data, which tests edit
     * before or during a flow to shape server answers.
     */
    private SignedInMainScreen main;
    private Store store;

    @Before
    public void setUp() {
        main = new SignedInMainScreen();
        store = main.store;
    }

    /**
     * Stops the screen started in setUp, once per test.
     */
    @After
    public void tearDown() {
        main.stop();
    }

    /**
     * Linear search by exact stored title, which can differ from the row text (the stored "!!Fix
     * login page" shows as "!!  urgent  Fix login page"); returns null when no item matches, so
     * callers reading a field would throw.
     */
    private Store.Item item(String title) {
        for (Store.Item i : store.items) if (i.title.equals(title)) return i;
        return null;
    }

    /**
     * Blocks until the adapter has produced at least one row, so callers always receive a list
     * whose first page has arrived.
     */
    private ListView list(Fragment page, int id) {
        ListView list = (ListView) page.getView().findViewById(id);
        main.await(() -> rows(list).size() > 0);
        return list;
    }

    /**
     * Looks only at the span range 0..1 of the title text, so a strikethrough that covers the
     * start of the title counts; the cast assumes the text is a Spanned.
     */
    private static boolean struck(View row) {
        return ((Spanned) ((TextView) row.findViewById(R.id.textView2)).getText()).getSpans(0, 1, StrikethroughSpan.class).length > 0;
    }

    private String loadedUrl(PageFragment page) {
        return shadowOf(page.getWebView()).getLastLoadedUrl().substring(main.server.url().length());
    }

    @Test
    public void myTodosAreGroupedTickedAndOpened() {
        List<View> rows = rows(list(main.open(SlideMenu.ITEM_TODO, TodosFragment.class), R.id.listView1));
        assertEquals(Arrays.asList("Overdue | Write release notes  " + monthDay(-1), "Crash on rotate  " + monthDay(-3),
                "Today | !!  urgent  Fix login page  Today", "Tomorrow | Plan sprint  Tomorrow",
                "Later | Book venue  " + monthDay(10), "Update docs"), texts(rows));
        View fixRow = rows.get(2);

        Store.Item fixItem = item("!!Fix login page");
        CheckBox box = (CheckBox) fixRow.findViewById(R.id.checkBox1);
        box.performClick();
        // Waits for both conditions, so the assertions below run only after the tick's request has
        // settled and the row shows the new state.
        main.await(() -> box.isEnabled() && struck(fixRow));
        assertTrue(fixItem.completed);
        assertEquals("completed=1", main.server.lastRequest("PUT", "/todos/" + fixItem.guid).body);
        box.performClick();
        main.await(() -> box.isEnabled() && !struck(fixRow));
        assertFalse(fixItem.completed);

        fixRow.performClick();
        assertEquals("/mobile_app/todos/" + fixItem.guid, loadedUrl(main.awaitPage(PageFragment.class)));
    }

    @Test
    public void aTickedRowShownForAnotherTodoMeanwhileStaysTickable() {
        ListView list = list(main.open(SlideMenu.ITEM_TODO, TodosFragment.class), R.id.listView1);
        // A null convertView makes the adapter build a fresh row for position 2, which is then
        // handed back as the convertView for position 3, just as a scrolling ListView reuses
        // views.
        View row = list.getAdapter().getView(2, null, list);
        CheckBox box = (CheckBox) row.findViewById(R.id.checkBox1);
        box.performClick(); // "Fix login page", its PUT in flight
        // The row scrolls away and is reused for another todo.
        assertEquals("Tomorrow | Plan sprint  Tomorrow", text(list.getAdapter().getView(3, row, list)));
        main.await(() -> item("!!Fix login page").completed);
        assertTrue(box.isEnabled());
    }

    /**
     * Concatenates the label of every predicate that holds, so a due time in two buckets yields a
     * joined string such as "todaythis week", and one in none yields "", and either fails the
     * comparison.
     */
    private static String bucket(Todo todo) {
        return (Todo.isDelayed(todo) ? "delayed" : "") + (Todo.isDueAtToday(todo) ? "today" : "")
                + (Todo.isDueAtTomorrow(todo) ? "tomorrow" : "") + (Todo.isDueAtThisWeek(todo) ? "this week" : "")
                + (Todo.isDueAfterThisWeek(todo) ? "later" : "");
    }

    /** Each due time falls in exactly one bucket, by local days and a Monday-to-Sunday week. */
    @Test
    public void todoDueBucketsSplitAtLocalMidnightsAndNextMonday() {
        // TemporalAdjusters.next is strictly after, so if today is a Monday this is the Monday
        // seven days on, and "this week" then spans the rest of today's week.
        ZonedDateTime nextMonday = Store.day(0).with(TemporalAdjusters.next(DayOfWeek.MONDAY));
        for (int day = -1; day <= 14; day++) {
            // Each day is tested at both edges, its first instant and one second before the next
            // day; for example, with day 1 both instants must be "tomorrow", never "today" or
            // "this week".
            for (ZonedDateTime due : new ZonedDateTime[] {Store.day(day), Store.day(day + 1).minusSeconds(1)}) {
                Todo todo = new Todo();
                todo.setDueat(StubWebService.API_TIME.format(due));
                assertEquals(due.toString(), day < 0 ? "delayed" : day == 0 ? "today" : day == 1 ? "tomorrow"
                        : due.isBefore(nextMonday) ? "this week" : "later", bucket(todo));
            }
        }
        assertEquals("later", bucket(new Todo()));
    }

    /**
     * Each row's second text reads "project - kind", and only the message and file rows show a
     * thumbnail; opening the message row loads the generic message page with the message's guid
     * passed as context.
     */
    @Test
    public void myStarsShowProjectKindAndThumbnailAndOpen() {
        ListView list = list(main.open(SlideMenu.ITEM_STAR, StarsFragment.class), R.id.listView1);
        List<View> rows = rows(list);
        StringBuilder lines = new StringBuilder();
        for (View row : rows) {
            lines.append(text(row.findViewById(R.id.textView2)))
                    .append(row.findViewById(R.id.imageView1).getVisibility() == View.VISIBLE ? " +thumb; " : "; ");
        }
        assertEquals("Website - Todo list; Website - Todo; Website - Message +thumb; Mobile App - File +thumb; "
                + "Website - Document; Website - Event; ", lines.toString());

        // The view, position and id arguments all point at row 2, the "Kickoff notes" message.
        list.performItemClick(rows.get(2), 2, 2);
        PageFragment page = main.awaitPage(PageFragment.class);
        assertEquals("{ message: { guid: \"" + item("Kickoff notes").guid + "\" }}", page.getArguments().getString("context"));
        assertEquals("/mobile_app/messages/show", loadedUrl(page));
    }

    /**
     * The store starts with three mails (the delete test below is left with two after removing
     * one), so after ten more are added, 13 rows means the first page of ten and a second page of
     * three both loaded.
     */
    @Test
    public void myMailsLoadMoreNearTheEndAndOpenAMail() {
        for (int i = 1; i <= 10; i++) store.addMail(store.demoAcme, "Note " + i, "<p>Body</p>", "Bob", "bob@example.com");
        ListView list = list(main.open(SlideMenu.ITEM_MAIL, MailsFragment.class), R.id.listView1);
        String tenth = store.mails.get(9).guid;
        // Scrolling to the tenth row, near the end of the first page, must request the next page
        // keyed by that row's guid.
        list.setSelection(9);
        main.await(() -> rows(list).size() == 13);
        assertTrue(main.server.requests.toString().contains("/inbox_mails?till_guid=" + tenth));
        assertEquals("Welcome to Acme - Alice | Hello Demo, welcome aboard.", text(rows(list).get(12)));

        rows(list).get(0).performClick();
        assertEquals(store.mails.get(0).guid, main.awaitPage(MailDetailFragment.class).getArguments().getString("guid"));
    }

    /**
     * When a next-page request fails, the list does not ask again by itself, but the user's next
     * scroll does.
     */
    @Test
    public void myMailsLoadTheNextPageOnAScrollAfterAFailedOne() {
        for (int i = 1; i <= 10; i++) store.addMail(store.demoAcme, "Note " + i, "<p>Body</p>", "Bob", "bob@example.com");
        store.failMailPages = true;
        ListView list = list(main.open(SlideMenu.ITEM_MAIL, MailsFragment.class), R.id.listView1);
        main.await(() -> main.server.requests.toString().contains("till_guid"));
        // Waits half a second past the first page request, so a retry posted in that time would
        // show up in the request log.
        long settled = System.currentTimeMillis() + 500;
        main.await(() -> System.currentTimeMillis() > settled);
        // Counts occurrences of "till_guid" in the request log by splitting on it.
        assertEquals(1, main.server.requests.toString().split("till_guid").length - 1); // no retry by itself
        store.failMailPages = false;
        SearchTest.drag(list, 20);
        main.await(() -> rows(list).size() == 13);
    }

    /**
     * Pushes the detail page directly with the same bundle keys the list uses, then waits for its
     * rows, so the mail has loaded before the caller uses the menu.
     */
    private MailDetailFragment openMail(Store.Mail mail) {
        Bundle args = new Bundle();
        args.putString("fragment_class", MailDetailFragment.class.getName());
        args.putString("guid", mail.guid);
        main.activity.push(args);
        MailDetailFragment detail = main.awaitPage(MailDetailFragment.class);
        list(detail, R.id.listView1);
        return detail;
    }

    /**
     * Opens the title bar's more menu, checks it offers exactly Delete then Move, and picks by
     * position (0 deletes, 1 moves); the null view is enough for the menu's click listener.
     */
    private void pickFromMenu(MailDetailFragment detail, int position) {
        detail.getView().findViewById(R.id.titlebar_btn_more).performClick();
        ListView menu = (ListView) detail.getView().findViewById(R.id.listView2);
        assertEquals(Arrays.asList("Delete", "Move"), texts(rows(menu)));
        menu.performItemClick(null, position, position);
    }

    /**
     * The detail lists the mail header line followed by one row per attachment; a confirmed delete
     * returns to the mail list, which reloads without the mail, and shows a "Deleted." toast.
     */
    @Test
    public void mailDetailShowsAttachmentsAndDeletesBackToTheList() {
        Store.Mail bill = store.mails.get(1);
        rows(list(main.open(SlideMenu.ITEM_MAIL, MailsFragment.class), R.id.listView1)).get(1).performClick();
        MailDetailFragment detail = main.awaitPage(MailDetailFragment.class);
        assertEquals(Arrays.asList("Invoice March | from: Billing & Co <billing@example.com> | Please find the invoice attached.",
                "invoice.pdf", "kickoff.png"), texts(rows(list(detail, R.id.listView1))));

        pickFromMenu(detail, 0);
        assertEquals("Delete this item?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list may still be the old fragment, or have no view yet, while the navigation runs,
        // so each step is checked before the rows are counted; two rows are the three seeded mails
        // minus the deleted one.
        main.await(() -> main.page() instanceof MailsFragment && ((MailsFragment) main.page()).getView() != null
                && rows((ListView) ((MailsFragment) main.page()).getView().findViewById(R.id.listView1)).size() == 2);
        assertNull(store.mail(bill.guid));
        assertEquals("Deleted.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Move starts the project picker for a result with request code 6; picking "Mobile App" and
     * pressing done returns RESULT_OK, after which the mail is gone and a message with the same
     * title exists in that project, whose page opens.
     */
    @Test
    public void mailMovesToAPickedProjectAndOpensIt() {
        Store.Mail bill = store.mails.get(1);
        pickFromMenu(openMail(bill), 1);
        IntentForResult started = shadowOf(main.activity).getNextStartedActivityForResult();
        assertEquals(6, started.requestCode);
        SelectProjectActivity picker = Robolectric.buildActivity(SelectProjectActivity.class, started.intent).setup().get();
        main.await(() -> picker.getListAdapter() != null);
        assertEquals(Arrays.asList("Website", "Mobile App"), texts(rows(picker.getListView())));
        picker.getListView().performItemClick(null, 1, 1);
        picker.findViewById(R.id.titlebar_btn_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Delivering the picker's result against the original request routes it back to the main
        // activity with request code 6.
        shadowOf(main.activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        PageFragment project = main.awaitPage(PageFragment.class);
        Store.Project app = store.projects.get(1);
        assertEquals("{ project: { guid: \"" + app.guid + "\" } }", project.getArguments().getString("context"));
        assertEquals("/mobile_app/projects/show/", loadedUrl(project));
        assertNull(store.mail(bill.guid));
        // Joins type and project into one string so a single assertion checks both fields.
        assertEquals("message in " + app.guid, item("Invoice March").type + " in " + item("Invoice March").projectGuid);
    }

    /**
     * Move needs the loaded mail, so with the mail missing from the server the picker must not
     * start.
     */
    @Test
    public void moveDoesNothingWhileTheMailIsNotLoaded() {
        Store.Mail bill = store.mails.get(1);
        store.mails.remove(bill); // gone on the server: the mail never loads
        Bundle args = new Bundle();
        args.putString("fragment_class", MailDetailFragment.class.getName());
        args.putString("guid", bill.guid);
        main.activity.push(args);
        pickFromMenu(main.awaitPage(MailDetailFragment.class), 1);
        assertNull(shadowOf(main.activity).getNextStartedActivityForResult());
    }

    /**
     * With the mail deleted on the server after it loaded, delete ends in the error_500 toast and
     * move in a "Move failed." message shown through the custom toast layout in the activity.
     */
    @Test
    public void failedDeleteAndMoveShowTheirMessages() {
        Store.Mail bill = store.mails.get(1);
        MailDetailFragment detail = openMail(bill);
        store.mails.remove(bill); // gone on the server meanwhile: 404
        pickFromMenu(detail, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.await(() -> main.activity.getString(R.string.error_500).equals(ShadowToast.getTextOfLatestToast()));

        pickFromMenu(detail, 1);
        Intent request = shadowOf(main.activity).getNextStartedActivityForResult().intent;
        // A hand-built Project carrying only a guid stands in for the picker's result extra.
        Project project = new Project();
        project.setGuid(store.projects.get(0).guid);
        shadowOf(main.activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("project", project));
        main.await(() -> main.activity.findViewById(R.id.toast_layout_root) != null
                && "Move failed.".equals(text(main.activity.findViewById(R.id.toast_layout_root))));
    }

    /**
     * Waits until the current page is a two-factor page whose "pre_bundle" records the slide-menu
     * key of the screen that was asked for, then checks the page loaded the two-factor path.
     */
    private void awaitTwoFactorPageFor(String slideMenu) {
        main.await(() -> main.page() instanceof PageFragment && H.isTwoFactorAuth(((PageFragment) main.page()).getArguments())
                && slideMenu.equals(((Bundle) ((PageFragment) main.page()).getArguments().getParcelable("pre_bundle"))
                        .getString("slide_menu")));
        assertEquals("/mobile_app/two_factor_auth", loadedUrl((PageFragment) main.page()));
    }

    @Test
    public void meListsAndSearchAnswered401Or407OpenTheTwoFactorPage() {
        store.demoAcme.needsTwoFactor = true;
        main.activity.onMainNavItemSelected(SlideMenu.ITEM_TODO);
        awaitTwoFactorPageFor("local_todo");
        main.activity.onMainNavItemSelected(SlideMenu.ITEM_STAR);
        awaitTwoFactorPageFor("local_star");
        SearchTest.search(main.open(SlideMenu.ITEM_SEARCH, SearchFragment.class).getView(), "login");
        awaitTwoFactorPageFor("search");
        store.demoAcme.needsTwoFactor = false;
        H.setCookie(null); // no session on the server: 401
        main.activity.onMainNavItemSelected(SlideMenu.ITEM_MAIL);
        awaitTwoFactorPageFor("local_mail");
    }
}
