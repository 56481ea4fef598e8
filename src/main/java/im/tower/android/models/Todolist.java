/*
 * Holds a to-do list's subject, type resource id, path and context for display. It has no content,
 * so getContent always returns null.
 */
package im.tower.android.models;

public class Todolist implements Model {
    public final static String TAG = "todolist";

    private String mSubject;

    private int mTypeRES;

    private String mPath;

    private String mContext;

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        this.mSubject = subject;
    }

    public String getContent() {
        return null;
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
    
    public String getContext(){
        return mContext;
    }
    
    public void setContext(String context){
        this.mContext = context;
    }

    /**
     * Unlike the models that carry content, this always returns a string: the bold subject with
     * nothing appended. A null subject is formatted as the text "null".
     */
    public String getSummary() {
        String summary = String.format("<strong>%s</strong>", this.mSubject);
        return summary;
    }

}
