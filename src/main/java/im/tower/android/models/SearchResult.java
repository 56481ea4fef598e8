/*
 * Wraps one search hit with its own guid, type, project, content, creator, thumbnail and comment
 * flag, plus an optional inner Model that supplies the display fields. The Model methods forward
 * to that inner model and fall back to null or zero when it is unset, so a result can only be
 * fully rendered after setModel. Content is the one field whose local value takes precedence over
 * the inner model.
 */
package im.tower.android.models;

public class SearchResult implements Model {

    private String mGuid;

    private String mType;

    private String mProject;

    private String mContent;

    private String mCreator;

    private String mThumb;

    private boolean mIsComment;
    
    /**
     * Inner model that the Model methods delegate to. It may be null, and every delegating method
     * checks for that.
     */
    private Model mModel;

    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getProject() {
        return mProject;
    }

    public void setProject(String project) {
        mProject = project;
    }

    /**
     * Returns the result's own content when it is set. Only when that is null does it ask the
     * inner model, and with neither it returns null.
     */
    public String getContent() {
        if (mContent == null && mModel != null) {
            return mModel.getContent();
        }
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getCreator() {
        return mCreator;
    }

    public void setCreator(String creator) {
        this.mCreator = creator;
    }

    public String getThumb() {
        return mThumb;
    }

    public void setThumb(String thumb) {
        this.mThumb = thumb;
    }

    public boolean getIsComment() {
        return mIsComment;
    }

    public void setIsComment(boolean iscomment) {
        this.mIsComment = iscomment;
    }
    
    public Model getModel(){
        return mModel;
    }
    
    public void setModel(Model model){
        mModel = model;
    }

    @Override
    public String getSummary() {
        if (mModel != null) {
            return mModel.getSummary();
        }
        return null;
    }

    /**
     * Returns 0 when there is no inner model. Android resource ids are never 0, so 0 means no
     * resource.
     */
    @Override
    public int getTypeRES() {
        if (mModel != null) {
            return mModel.getTypeRES();
        }
        return 0;
    }

    @Override
    public String getPath() {
        if (mModel != null) {
            return mModel.getPath();
        }
        return null;
    }

    @Override
    public String getContext() {
        if (mModel != null) {
            return mModel.getContext();
        }
        return null;
    }

    @Override
    public String getSubject() {
        if (mModel != null) {
            return mModel.getSubject();
        }
        return null;
    }

    /**
     * Without an inner model the new subject is dropped, so getSubject keeps returning null.
     */
    @Override
    public void setSubject(String subject) {
        if (mModel != null) {
            mModel.setSubject(subject);
        }        
    }
}
