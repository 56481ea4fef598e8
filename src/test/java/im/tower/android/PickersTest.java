/*
 * Tests the pickers a page opens through its JavaScript bridge. Most tests call a bridge method on
 * PageBridge, take the activity it started for a result, work its views, hand the result back and
 * read the options out of the JavaScript the page was then sent. The date and time tests instead
 * answer the latest dialog and parse the seconds passed to the page. One test runs the pinyin
 * helpers and the section adapter directly, with no page. Each test gets its own stub server and
 * signed-in screen.
 */
package im.tower.android;

import static im.tower.android.PageBridge.q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import im.tower.android.select.PinnerHeaderAdapter;
import im.tower.android.select.PinnerItem;
import im.tower.android.select.SelectActivity;
import im.tower.android.select.SelectTodolistActivity;
import im.tower.android.util.HanziToPinyin;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubservice.StubWebService;

/** Option, todolist and date pickers started by a page through its bridge. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    private StubWebService server;
    private PageBridge p;

    /**
     * PageBridge needs the server already running, since its constructor points the app at the
     * server's URL and signs in with one of its sessions.
     */
    @Before
    public void setUp() throws Exception {
        server = StubWebService.start();
        p = new PageBridge(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** "label=selected ..." of the options the page got through bridgeHandlers.<handler>([...]). */
    private static String flags(String js, String handler) {
        // Checked first so that a missing call fails with the whole script as its message, rather
        // than yielding an empty string.
        assertTrue(js, js.contains("bridgeHandlers." + handler + "(["));
        // The label and its selected flag must sit in the same object with no closing brace
        // between them, so {"label":"Bob","nickname":"bob","selected":true} gives "Bob=true"; a
        // label holding a double quote would not match.
        Matcher m = Pattern.compile("\"label\":\"([^\"]*)\"[^}]*\"selected\":(\\w+)").matcher(js);
        StringBuilder b = new StringBuilder();
        while (m.find()) b.append(m.group(1)).append('=').append(m.group(2)).append(' ');
        return b.toString().trim();
    }

    private static void tap(ListView list, int position) {
        // getChildAt counts the rows on screen, so it equals the adapter position only while the
        // list is scrolled to its top.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void selectOptionsShowsSectionsSearchesSelectsAllAndHandsTheOptionsBack() throws Exception {
        // Nicknames give the list letter sections, Bob comes in selected, and 张三 shows how a
        // Chinese label is sorted.
        p.bridge.selectOptions(q("{'title':'Assignees','options':[{'label':'Alice','nickname':'alice'},"
                + "{'label':'Bob','nickname':'bob','selected':true},{'label':'张三','nickname':'zs'}]}"));
        // started also remembers the request, which handBack needs in order to return the result
        // to the main screen.
        SelectActivity select = p.started(SelectActivity.class);
        ListView list = select.getListView();
        // Rows: select-all header, A, Alice, B, Bob, Z, 张三.
        assertEquals(7, list.getCount());
        // A "Z" header in row 5 shows that 张三 is sectioned by its pinyin, not by its first
        // character.
        assertEquals("Z", ((TextView) list.getChildAt(5).findViewById(R.id.row_title)).getText().toString());
        assertTrue(list.isItemChecked(4));
        EditText search = (EditText) select.findViewById(R.id.editText1);
        // A pinyin search finds the Chinese label and selects row 6.
        search.setText("zhang");
        assertEquals(6, list.getSelectedItemPosition());
        // A partial Latin name selects Bob in row 4.
        search.setText("Bo");
        assertEquals(4, list.getSelectedItemPosition());

        select.findViewById(R.id.btn_select_all).performClick();
        select.findViewById(R.id.titlebar_btn_done).performClick();
        assertEquals("Alice=true Bob=true 张三=true", flags(p.handBack(select), "selectedOptions"));
    }

    @Test
    public void selectOptionTakesOneTapAndCancelHandsNothing() throws Exception {
        // Kept as a string so that the same options can be sent twice.
        String options = q("{'options':[{'label':'High','value':1,'selected':true},{'label':'Low','value':2}]}");
        p.bridge.selectOption(options);
        SelectActivity select = p.started(SelectActivity.class);
        // The search bar is hidden for this list.
        assertEquals(View.GONE, select.findViewById(R.id.searchbar_layout).getVisibility());
        // No section rows appear here, so row 1 is Low; a single-choice tap moves the check off
        // High.
        tap(select.getListView(), 1);
        select.findViewById(R.id.titlebar_btn_done).performClick();
        String js = p.handBack(select);
        assertEquals("High=false Low=true", flags(js, "selectedOptions"));

        p.bridge.selectOption(options);
        select = p.started(SelectActivity.class);
        select.findViewById(R.id.titlebar_btn_cancel).performClick();
        assertTrue(select.isFinishing());
        // Cancel finishes without sending anything new, so the page's last script stays the one
        // from the first round.
        assertEquals(js, p.handBack(select));
    }

    @Test
    public void aTappedSectionRowLeavesTheChosenOptionChecked() throws Exception {
        // The nicknames add section rows A and B, so Alice is row 1.
        p.bridge.selectOption(q("{'options':[{'label':'Alice','nickname':'a','selected':true},{'label':'Bob','nickname':'b'}]}"));
        SelectActivity select = p.started(SelectActivity.class);
        ListView list = select.getListView();
        // Rows: A, Alice, B, Bob.
        SearchTest.tap(list, 2);
        // Tapping the B header in row 2 must not take the check from Alice.
        assertTrue(list.isItemChecked(1));
        select.findViewById(R.id.titlebar_btn_done).performClick();
        assertEquals("Alice=true Bob=false", flags(p.handBack(select), "selectedOptions"));
    }

    @Test
    public void aListWithoutChoicesHandsBackNothingSelected() throws Exception {
        // Built directly with extras instead of through the bridge, so the list can be given
        // CHOICE_MODE_NONE.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectActivity.class)
                .putExtra("extra_json_string", q("{'options':[{'label':'High','selected':true},{'label':'Low'}]}"))
                .putExtra("choice_mode", ListView.CHOICE_MODE_NONE);
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, intent).setup().get();
        select.findViewById(R.id.titlebar_btn_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // Every option comes back unselected, High included, and each returned object holds only
        // its label and selected flag.
        assertEquals(q("[{'label':'High','selected':false},{'label':'Low','selected':false}]"),
                shadowOf(select).getResultIntent().getStringExtra("extra_json_string"));
    }

    @Test
    public void selectTodolistShowsCompletedBehindFooterAndHandsBackANewNamedList() throws Exception {
        // Archive is completed and unselected, so it starts hidden behind the footer.
        p.bridge.selectTodolist(q("{'title':'Todo list','options':[{'label':'Launch','guid':'l1','selected':true},"
                + "{'label':'Bugs','guid':'b1','selected':false},"
                + "{'label':'Archive','guid':'a1','selected':false,'completed':true}]}"));
        SelectTodolistActivity select = p.started(SelectTodolistActivity.class);
        ListView list = select.getListView();
        // Launch, Bugs, the new-list row and the footer.
        assertEquals(4, list.getCount());
        // Launch arrives selected and is checked in row 0.
        assertTrue(list.isItemChecked(0));
        // Row 3 is the footer; after clicking it and settling, that row shows Archive.
        list.getChildAt(3).performClick();
        PageBridge.settle();
        assertEquals("Archive", ((TextView) list.getChildAt(3)).getText().toString());

        // Row 2 is the new-list row; tapping it shows its name field.
        tap(list, 2);
        EditText name = (EditText) list.getChildAt(2).findViewById(R.id.editText1);
        assertEquals(View.VISIBLE, name.getVisibility());
        name.setText("Beta");
        select.findViewById(R.id.titlebar_btn_done).performClick();
        String js = p.handBack(select);
        // The new list takes its place after the open lists and before the completed one.
        assertEquals("Launch=false Bugs=false Beta=true Archive=false", flags(js, "selectedTodolist"));
        // The new list is marked new and not completed.
        assertTrue(js.contains(q("{'label':'Beta','new':true,'selected':true,'completed':false}")));
    }

    @Test
    public void preselectedCompletedTodolistIsCheckedAndKept() throws Exception {
        p.bridge.selectTodolist(q("{'options':[{'label':'Launch','guid':'l1','selected':false},"
                + "{'label':'Archive','guid':'a1','selected':true,'completed':true}]}"));
        SelectTodolistActivity select = p.started(SelectTodolistActivity.class);
        ListView list = select.getListView();
        // With the completed list preselected there are three rows instead of four, and row 2 is
        // the checked one.
        assertEquals(3, list.getCount());
        assertTrue(list.isItemChecked(2));
        select.findViewById(R.id.titlebar_btn_done).performClick();
        assertEquals("Launch=false Archive=true", flags(p.handBack(select), "selectedTodolist"));
    }

    @Test
    public void pinyinAndLetterSections() {
        // Chinese characters become lowercase pinyin, while Latin letters, digits and spaces pass
        // through unchanged.
        assertEquals("zhangsan", HanziToPinyin.getPinYin("张三"));
        assertEquals("lvBo 1", HanziToPinyin.getPinYin("绿Bo 1"));
        // One uppercase letter stands for each character, and any non-letter becomes '#'; an empty
        // name gives "#" alone.
        assertEquals("ZSAB#", HanziToPinyin.getHeaderPinYin("张三ab1"));
        assertEquals("#", HanziToPinyin.getHeaderPinYin(""));

        // Resource id 0 is enough, since this adapter only holds the items for
        // PinnerHeaderAdapter.
        ArrayAdapter<PinnerItem> people = new ArrayAdapter<>(RuntimeEnvironment.getApplication(), 0);
        for (String name : new String[] {"1号", "Alice", "Bob", "张三"}) {
            PinnerItem item = new PinnerItem() { };
            // Only the header pinyin is set, and it is all the section adapter reads here.
            item.title_py = HanziToPinyin.getHeaderPinYin(name);
            people.add(item);
        }
        // Rows: #, 1号, A, Alice, B, Bob, Z, 张三; sections index "#A..Z".
        PinnerHeaderAdapter<PinnerItem> rows = new PinnerHeaderAdapter<>(RuntimeEnvironment.getApplication(), people, true);
        // Four people plus four header rows for #, A, B and Z.
        assertEquals(8, rows.getCount());
        // Section 1 is 'A', whose header is row 2.
        assertEquals(2, rows.getPositionForSection(1));
        // 'C' has no rows, so the next present section, Z at row 6, is returned; section 26, 'Z'
        // itself, gives the same row.
        assertEquals(6, rows.getPositionForSection(3));
        assertEquals(6, rows.getPositionForSection(26));
        // Row 1, 1号, lies in section 0 ('#'); row 5, Bob, in section 2 ('B'); row 7, 张三, in
        // section 26 ('Z').
        assertEquals(0, rows.getSectionForPosition(1));
        assertEquals(2, rows.getSectionForPosition(5));
        assertEquals(26, rows.getSectionForPosition(7));
    }

    private static long seconds(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // Calendar months count from zero, so 2 is March; the time is local.
        c.set(2024, 2, day, hour, minute, 0);
        // set leaves the current milliseconds in place, and the integer division drops them.
        return c.getTimeInMillis() / 1000;
    }

    /** The seconds the page got through bridgeHandlers.<handler>(s), as a local time. */
    private Calendar picked(String handler) throws Exception {
        // Lets the page's call be made before its script is read.
        PageBridge.settle();
        Matcher m = Pattern.compile("bridgeHandlers\\." + handler + "\\((\\d+)\\)").matcher(p.lastJs());
        assertTrue(p.lastJs(), m.find());
        Calendar c = Calendar.getInstance();
        // The page got seconds, so they are scaled back to milliseconds in the local time zone.
        c.setTimeInMillis(Long.parseLong(m.group(1)) * 1000);
        return c;
    }

    /** On the date dialog, opened on March 5 2024, picks March <day>. */
    private static void pickDate(int day) throws Exception {
        PageBridge.settle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Day 5 shows the dialog opened on the timestamp it was given.
        assertEquals(5, dialog.getDatePicker().getDayOfMonth());
        dialog.updateDate(2024, 2, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void dueDateAndDatePickersHandThePickedDayToThePage() throws Exception {
        p.bridge.selectDueDate(seconds(5, 10, 0));
        pickDate(9);
        assertEquals(9, picked("selectedDueDate").get(Calendar.DAY_OF_MONTH));
        // A "date" type opens the same date dialog as selectDueDate.
        p.bridge.selectDateTime(q("{'type':'date','timestamp':" + seconds(5, 10, 0) + "}"));
        pickDate(20);
        assertEquals(20, picked("selectedDateTime").get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void dateTimePickerHandsThePickedMinuteToThePage() throws Exception {
        p.bridge.selectDateTime(q("{'type':'datetime','timestamp':" + seconds(5, 10, 0) + "}"));
        PageBridge.settle();
        AlertDialog both = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView time = (TextView) both.findViewById(R.id.time);
        // The dialog opens on the given timestamp's time, 10:00.
        assertEquals("10:00", time.getText().toString());
        time.performClick();
        PageBridge.settle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(14, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("14:30", time.getText().toString());
        both.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The whole timestamp is compared, so March 5 must be kept while the time changes to
        // 14:30.
        assertEquals(seconds(5, 14, 30), picked("selectedDateTime").getTimeInMillis() / 1000);
    }
}
