/*
 * Holds an uploaded file's subject, type resource id, path, context and creator. It carries no
 * content, and its summary is just the bold subject.
 */
package im.tower.android.models;

public class Upload implements Model {

    public final static String TAG = "upload";

    private String mSubject;

    private int mTypeRES;

    private String mPath;

    private String mContext;

    private String mCreator;

    public String getSubject() {
        return mSubject;
    }

    @Override
    public void setSubject(String subject) {
        this.mSubject = subject;

    }

    /**
     * An upload has no body text, so there is nothing to return.
     */
    @Override
    public String getContent() {
        return null;
    }

    @Override
    public int getTypeRES() {
        return mTypeRES;
    }

    public void setTypeRES(int id) {
        this.mTypeRES = id;
    }

    @Override
    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    @Override
    public String getContext() {
        return mContext;
    }

    public void setContext(String context) {
        this.mContext = context;
    }
    
    public String getCreator(){
        return mCreator;
    }
    
    public void setCreator(String creator){
        this.mCreator = creator;
    }

    /**
     * Never null: a missing subject appears as the literal text "null" inside the strong tag.
     */
    @Override
    public String getSummary() {
        String summary = String.format("<strong>%s</strong>", this.mSubject);
        return summary;
    }
}
