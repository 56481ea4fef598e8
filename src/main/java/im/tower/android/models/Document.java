/*
 * Holds a document's subject, HTML content, type resource id, path, context and creator as plain
 * mutable fields, and builds a one-line HTML summary from subject and content. Nothing is
 * validated; fields start null or zero until the setters fill them.
 */
package im.tower.android.models;

import android.text.Html;

public class Document implements Model {
    public static final String TAG = "document";

    private String mSubject;

    private String mContent;

    private int mTypeRES;

    private String mPath;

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
     * Returns null when the subject is null, whatever the content. Otherwise the subject goes
     * inside a strong tag, and when content exists, Html.fromHtml strips its markup to plain text,
     * which is appended after " - ". Example: subject "Plan" and content "<b>Hi</b>" give
     * "<strong>Plan</strong> - Hi".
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
}
