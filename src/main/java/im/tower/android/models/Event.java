/*
 * Holds an event's subject, HTML content, type resource id, path, start and end times as raw
 * strings, context and creator, and builds the same one-line HTML summary as the other
 * subject-bearing models. A static helper turns API time strings into Date values. The stored
 * start and end strings are never parsed by the instance itself, so callers pass them to that
 * helper when they need dates.
 */
package im.tower.android.models;

import android.text.Html;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Event implements Model {
    public final static String TAG = "event";
    
    private String mSubject;
    private String mContent;
    private int mTypeRES;

    private String mPath;

    private String mStartsAt;

    private String mEndsat;

    private String mContext;

    private String mCreator;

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

    public String getStartsAt() {
        return mStartsAt;
    }

    public void setStartsAt(String startsAt) {
        this.mStartsAt = startsAt;
    }

    public String getEndsAt() {
        return mEndsat;
    }

    public void setEndsAt(String endsAt) {
        this.mEndsat = endsAt;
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

    public String getCreator() {
        return mCreator;
    }

    public void setCreator(String creator) {
        this.mCreator = creator;
    }

    /**
     * Null when there is no subject. Otherwise it is the bold subject, followed by " - " and the
     * content stripped of HTML when content is present.
     */
    public String getSummary() {
        String summary = null;
        if (this.mSubject != null) {
            String c = null;
            if (this.mContent != null) {
                c = Html.fromHtml(this.mContent).toString();
                summary = String.format("<strong>%s</strong> - %s", this.mSubject, c);
            } else {
                summary = String.format("<strong>%s</strong>", this.mSubject);
            }
        }
        return summary;
    }
    
    /**
     * Parses a date, a time to the second and an RFC 822 zone offset, such as "2014-03-05 09:30:00
     * +0800", into a Date. Text that does not match returns null instead of throwing, after the
     * stack trace is printed, so callers must check for null.
     */
    public static Date parseApiTimeStr(String timeStr){
        Date date = null;
        // A new formatter is made on each call because SimpleDateFormat keeps mutable parse state
        // and is not thread-safe. The fixed locale keeps parsing independent of the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.CHINA);
        try {
            date = sdf.parse(timeStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }
}
