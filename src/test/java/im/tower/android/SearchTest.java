/*
 * Exercises the search screens on a signed-in main screen backed by the stub web service: the
 * native result list, its paging and empty message, the mobile search web page, and the search bar
 * of a page opened from a link. Each test gets a fresh SignedInMainScreen and drives it through
 * the shared helpers search, drag, tap and reportsSearched. Web answers arrive on other threads,
 * so every check waits through main.await or main.awaitPage, which run the work posted to the main
 * looper. Holding the store's lock freezes the service so a test can act while a call is still
 * open.
 */
package im.tower.android;

import static im.tower.android.SignedInMainScreen.rows;
import static im.tower.android.SignedInMainScreen.monthDay;
import static im.tower.android.SignedInMainScreen.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import im.tower.android.api.TowerScheme;
import im.tower.android.models.SearchResult;
import im.tower.android.search.MobileSearchFragment;
import im.tower.android.search.SearchFragment;
import im.tower.android.webview.PageFragment;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubservice.Store;

/** Native search, the mobile search page and the search menu page's search bar. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Rebuilt before each test and stopped after it, so no service, store or activity state
     * carries from one test to the next.
     */
    private SignedInMainScreen main;

    @Before
    public void setUp() {
        main = new SignedInMainScreen();
    }

    @After
    public void tearDown() {
        main.stop();
    }

    /**
     * Used for both the native list and the web search pages, which share the editText1 field; the
     * field is returned so callers can check what it holds afterwards.
     */
    static EditText search(View page, String keyword) {
        EditText field = (EditText) page.findViewById(R.id.editText1);
        field.setText(keyword);
        // The search starts on the keyboard's search action, as when the user presses the search
        // key after typing.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return field;
    }

    @Test
    public void searchShowsHighlightedResultsAndOpensOne() {
        // awaitPage returns only once the fragment is the current page and its slide into view has
        // come to rest, so its view is laid out before the search.
        View view = main.open(SlideMenu.ITEM_SEARCH, SearchFragment.class).getView();
        EditText field = search(view, "login");
        ListView list = (ListView) view.findViewById(android.R.id.list);
        // The results come back asynchronously, so the list is empty until await has run the
        // answer the service posted.
        main.await(() -> rows(list).size() > 0);
        // The first page is asked for with the keyword and a page size of 20, and without any page
        // number.
        assertEquals("keyword=login&page_size=20", main.server.lastRequest("GET", "/api/v2/teams/" + main.store.acme.guid + "/search").query);
        assertEquals(Arrays.asList("Fix login page | Demo, " + monthDay(0) + " | Website - Todo",
                "Kickoff notes | We start on Monday. Login first. | Website - Message",
                "Re: Fix login page | Alice - Login works on the web, not in the app | Website - Todo"), texts(rows(list)));
        Spanned subject = (Spanned) ((TextView) rows(list).get(0).findViewById(R.id.textView1)).getText();
        // Only the first span is taken, so this checks that the first highlight covers the keyword
        // and nothing else.
        BackgroundColorSpan mark = subject.getSpans(0, subject.length(), BackgroundColorSpan.class)[0];
        // In "Fix login page" the mark must run from index 4 to 9, which is exactly "login".
        assertEquals("login", subject.subSequence(subject.getSpanStart(mark), subject.getSpanEnd(mark)).toString());
        // A row that showed a thumbnail, reused for a result whose thumbnail is empty, shows none.
        ListAdapter results = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // A null convertView makes the adapter build a new row; result 1 has a thumbnail, so this
        // row starts with its image showing.
        View row = results.getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageView1).getVisibility());
        ((SearchResult) results.getItem(0)).setThumb("");
        // Passing the row back as convertView makes the adapter reuse a view whose image was
        // visible, so the check fails if binding an empty thumbnail leaves the old visibility in
        // place.
        assertEquals(View.GONE, results.getView(0, row, list).findViewById(R.id.imageView1).getVisibility());

        View clear = view.findViewById(R.id.imageButton1);
        // The clear button empties the field and then hides itself while there is no text.
        clear.performClick();
        assertEquals("", field.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());

        list.performItemClick(rows(list).get(0), 0, 0);
        PageFragment page = main.awaitPage(PageFragment.class);
        String fixGuid = main.store.items.get(3).guid; // "!!Fix login page"
        assertEquals("{ todo: { guid: \"" + fixGuid + "\" }}", page.getArguments().getString("context"));
        assertEquals(main.server.url() + "/mobile_app/todos/show", shadowOf(page.getWebView()).getLastLoadedUrl());
    }

    /** A slow drag of the list, as a finger scrolls it: step -20 towards its end, 20 towards its top. */
    static void drag(ListView list, int step) {
        // y starts 5 steps before the middle so that the 10 moves end 5 steps past it; with step
        // -20 on an 800 px list the finger goes from y 500 to 300, pulling the content up towards
        // the list's end.
        long t = SystemClock.uptimeMillis();
        int x = list.getWidth() / 2, y = list.getHeight() / 2 - 5 * step;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Moves are 50 ms apart and the finger lifts at 1000 ms, which keeps the gesture a
            // slow scroll.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, x, y + step * i, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y + step * 10, 0));
    }

    /** A finger's tap on the list's row at this position, then the list's click after it. */
    static void tap(ListView list, int position) {
        // getChildAt counts only the visible children, so the position is taken relative to the
        // first visible one, e.g. position 20 with row 15 first visible is child 5; the row has to
        // be on screen.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        long t = SystemClock.uptimeMillis();
        // The touch lands at the row's centre, in the list's own coordinates.
        int x = row.getWidth() / 2, y = (row.getTop() + row.getBottom()) / 2;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Running the looper for 500 ms lets the tap's delayed press and the click the list posts
        // after ACTION_UP run before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** 25 reports searched for: the first page of 20 shows, its last row selected. */
    private View reportsSearched() {
        // Adds documents "Report 1" to "Report 25" to the first project, which is more than the 20
        // a first page holds.
        Store.Project site = main.store.projects.get(0);
        for (int i = 1; i <= 25; i++) main.store.addItem("document", site, "Report " + i, main.store.demoAcme);
        View view = main.open(SlideMenu.ITEM_SEARCH, SearchFragment.class).getView();
        search(view, "report");
        ListView list = (ListView) view.findViewById(android.R.id.list);
        // Waiting for exactly 20 rows confirms that only the first page arrived.
        main.await(() -> rows(list).size() == 20);
        // Selecting row 19 brings the end of the first page into view, so a drag towards the end
        // reaches the bottom of the list.
        list.setSelection(19);
        return view;
    }

    @Test
    public void searchLoadsMoreOnScrollAndSaysWhenNothingIsFound() {
        View view = reportsSearched();
        ListView list = (ListView) view.findViewById(android.R.id.list);
        // Dragging past the last row is what makes the fragment ask for the next page.
        drag(list, -20);
        // 25 rows are the first page's 20 followed by the remaining 5 from page 2.
        main.await(() -> rows(list).size() == 25);
        // The follow-up request carries the keyword and page=2 but no page size.
        assertEquals("keyword=report&page=2", main.server.lastRequest("GET", "/api/v2/teams/" + main.store.acme.guid + "/search").query);

        search(view, "zebra");
        TextView empty = (TextView) view.findViewById(android.R.id.empty);
        main.await(() -> empty.getVisibility() == View.VISIBLE);
        // The empty view quotes the keyword that found nothing.
        assertEquals("No results for \"zebra\"", empty.getText().toString());
        assertEquals(0, rows(list).size());
    }

    @Test
    public void whileTheNextPageLoadsItsFooterTakesNoTapAndANewSearchDropsThatPage() {
        View view = reportsSearched();
        ListView list = (ListView) view.findViewById(android.R.id.list);
        synchronized (main.store) { // the service answers no call until the block ends
            drag(list, -20);
            // Once the page-2 request is recorded, the call is open and its loading footer is at
            // the end of the list.
            main.await(() -> main.server.requests.toString().contains("page=2"));
            // Position 20 comes after the 20 result rows, so this is the footer row.
            tap(list, 20); // the loading footer
            // Still on the search page: the tap on the loading footer opened nothing.
            assertEquals(SearchFragment.class, main.page().getClass());
            search(view, "zebra");
        }
        TextView empty = (TextView) view.findViewById(android.R.id.empty);
        main.await(() -> empty.getVisibility() == View.VISIBLE);
        // After the lock is released the held page-2 answer can still arrive, so the test waits
        // another 500 ms before checking that it added no rows to the "zebra" result.
        long settled = System.currentTimeMillis() + 500;
        main.await(() -> System.currentTimeMillis() > settled);
        assertEquals(0, rows(list).size());
    }

    @Test
    public void anEmptyResultAfterTheScreenIsGoneIsNoCrash() {
        View view = main.open(SlideMenu.ITEM_SEARCH, SearchFragment.class).getView();
        synchronized (main.store) {
            search(view, "zebra");
            main.await(() -> main.server.requests.toString().contains("keyword=zebra"));
            // The activity is paused, stopped and destroyed while the search call is still open,
            // so its answer arrives after the screen is gone.
            main.controller.pause().stop().destroy();
        }
        TextView empty = (TextView) view.findViewById(android.R.id.empty);
        // The late empty answer still updates the empty view of the destroyed screen without
        // throwing.
        main.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No results for \"zebra\"", empty.getText().toString());
    }

    @Test
    public void mobileSearchLoadsTheSearchPageWithTheKeyword() {
        Bundle args = new Bundle();
        args.putString("fragment_class", MobileSearchFragment.class.getName());
        args.putString("path", main.server.url() + "/mobile_app/search");
        args.putString("title", "Search");
        // The arguments name the fragment class to show, the page to load and its title, and push
        // puts that page on top.
        main.activity.push(args);
        View view = main.awaitPage(MobileSearchFragment.class).getView();
        search(view, "fix login");
        WebView web = (WebView) view.findViewById(R.id.webview);
        // The keyword is appended to the page's path as a query parameter, with its space encoded
        // as %20.
        assertEquals(main.server.url() + "/mobile_app/search?keyword=fix%20login", shadowOf(web).getLastLoadedUrl());
        // The web view sends the stored session cookie as a header with the load.
        assertEquals(H.getCookie(main.server.url()), shadowOf(web).getLastAdditionalHttpHeaders().get("Cookie"));
    }

    @Test
    public void searchMenuPageSearchesTheKeywordOfALink() {
        // The link's path carries the team guid, then search, with the keyword as a query
        // parameter.
        Uri link = Uri.parse("towerapp://x/" + main.store.acme.guid + "/search?keyword=launch");
        // The link is turned into an intent and handed to the running activity as a new intent,
        // rather than starting another activity.
        main.controller.newIntent(TowerScheme.getIntentfromScheme(main.activity, new Intent(Intent.ACTION_VIEW, link)));
        // The search menu page is a PageFragment whose slide menu id is "search"; waiting on that
        // id tells it apart from other PageFragments.
        main.await(() -> main.page() instanceof PageFragment && "search".equals(((PageFragment) main.page()).getSlideMenuId()));
        PageFragment page = main.awaitPage(PageFragment.class);
        WebView web = page.getWebView();
        // The keyword from the link is put into the page's search bar as well as into the loaded
        // URL.
        assertEquals("launch", page.getSearchEditText().getText().toString());
        assertEquals(main.server.url() + "/mobile_app/search?keyword=launch", shadowOf(web).getLastLoadedUrl());

        // Searching from the bar reloads the same web view with the new keyword, encoded as in
        // mobile search.
        search(page.getView(), "style guide");
        assertEquals(main.server.url() + "/mobile_app/search?keyword=style%20guide", shadowOf(web).getLastLoadedUrl());
    }
}
