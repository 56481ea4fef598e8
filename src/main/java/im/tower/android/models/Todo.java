package im.tower.android.models;

import android.text.Html;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A todo as listed in search, stars and "my todos". Due dates are API time strings such as
 * "2014-03-01 00:00:00 +0800".
 * <p/>
 * The static due checks split todos into five disjoint groups, compared with the device's local
 * days (weeks run Monday to Sunday): delayed (before today), today, tomorrow, this week (after
 * tomorrow, before next Monday) and after this week (later, or no due date).
 */
public class Todo implements Model {
    private String mSubject;

    private String mContent;

    private int mTypeRES;

    private String mPath;

    private String mContext;

    private String mGuid;

    private boolean mCompleted;

    private String mPriorityMarks;

    private String mDueat;

    private ArrayList<String> mTags;

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        this.mSubject = subject;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    public int getTypeRES() {
        return mTypeRES;
    }

    public void setTypeRES(int id) {
        this.mTypeRES = id;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public String getContext() {
        return mContext;
    }

    public void setContext(String context) {
        this.mContext = context;
    }

    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String guid) {
        this.mGuid = guid;
    }

    public boolean getCompleted() {
        return mCompleted;
    }

    public void setCompleted(boolean completed) {
        this.mCompleted = completed;
    }

    public String getPriorityMarks() {
        return mPriorityMarks;
    }

    public void SetPriorityMarks(String priorityMarks) {
        this.mPriorityMarks = priorityMarks;
    }

    public String getDueat() {
        return mDueat;
    }

    public void setDueat(String dueat) {
        this.mDueat = dueat;
    }

    public List<String> getTags() {
        return mTags;
    }

    public void setTags(ArrayList<String> tags) {
        this.mTags = tags;
    }

    /**
     * Same rule as the other models: null without a subject, otherwise a bold subject with the
     * plain-text content after " - " when content is present.
     */
    public String getSummary() {
        String summary = null;
        if (this.mSubject != null) {
            String c = null;
            if (this.mContent != null) {
                // Html.fromHtml strips the content's tags for the plain-text part; the subject is
                // inserted as it is, unescaped.
                c = Html.fromHtml(this.mContent).toString();
                summary = String.format("<strong>%s</strong> - %s", this.mSubject, c);
            } else {
                summary = String.format("<strong>%s</strong>", this.mSubject);
            }
        }
        return summary;
    }

    /**
     * The due date, or null when the todo has none (or it does not parse).
     */
    public static Date strptime(Todo todo) {
        if (todo.getDueat() == null) {
            return null;
        }
        return Event.parseApiTimeStr(todo.getDueat());
    }

    public static boolean isDelayed(Todo todo) {
        Date date = strptime(todo);
        return date != null && date.getTime() < dayStart(0);
    }

    public static boolean isDueAtToday(Todo todo) {
        return isDueBetween(todo, dayStart(0), dayStart(1));
    }

    public static boolean isDueAtTomorrow(Todo todo) {
        return isDueBetween(todo, dayStart(1), dayStart(2));
    }

    public static boolean isDueAtThisWeek(Todo todo) {
        // From the day after tomorrow up to next Monday; on Saturday and Sunday this range is
        // empty, since next Monday is then within two days.
        return isDueBetween(todo, dayStart(2), nextWeekStart());
    }

    /**
     * True for todos without a due date, and for those due on or after next Monday (on a Sunday,
     * the day after tomorrow, so tomorrow's todos are not counted twice).
     */
    public static boolean isDueAfterThisWeek(Todo todo) {
        Date date = strptime(todo);
        return date == null || date.getTime() >= Math.max(dayStart(2), nextWeekStart());
    }

    private static boolean isDueBetween(Todo todo, long from, long to) {
        Date date = strptime(todo);
        // Half-open range, so a due time exactly at midnight falls into one group only.
        return date != null && date.getTime() >= from && date.getTime() < to;
    }

    /**
     * Local midnight starting the day that is the given number of days after today.
     */
    private static long dayStart(int daysFromToday) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Fields are zeroed before adding days; Calendar rolls over months and years and keeps
        // local midnight across daylight-saving changes, so a day is not taken as a fixed
        // 86,400,000 ms.
        cal.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return cal.getTimeInMillis();
    }

    /**
     * Local midnight starting next Monday.
     */
    private static long nextWeekStart() {
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Monday is 0 days into the week, Sunday 6.
        int daysSinceMonday = (dayOfWeek + 5) % 7;
        // Wednesday, for example: DAY_OF_WEEK 4 gives (4 + 5) % 7 = 2, so next Monday is
        // dayStart(5); on a Monday it is dayStart(7).
        return dayStart(7 - daysSinceMonday);
    }
}
