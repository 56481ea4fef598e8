/*
 * Holds a message's subject, HTML content, type resource id, path, context and creator as mutable
 * fields, and builds a one-line HTML summary that shows the subject in bold with the plain-text
 * content after it.
 */
package im.tower.android.models;

import android.text.Html;

public class Message implements Model {
    public final static String TAG = "message";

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
     * Null when there is no subject. Otherwise it is the subject inside a strong tag, plus " - "
     * and the content with its HTML stripped by Html.fromHtml when content is present. Example:
     * subject "Hi" with no content gives "<strong>Hi</strong>".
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
