/*
 * Wraps one starred entry with its own guid, type, project and thumbnail, and delegates every
 * Model method to an optional inner model. Until setModel is called, the Model getters return null
 * or zero and setSubject has no effect. Unlike SearchResult, it keeps no content of its own, so
 * content comes only from the inner model.
 */
package im.tower.android.models;

public class StarItem implements Model {

    private String mGuid;

    private String mType;

    private String mProject;

    private String mThumb;

    /**
     * Source of the subject, content, summary, type resource, path and context. It may be null.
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

    public String getThumb() {
        return mThumb;
    }

    public void setThumb(String thumb) {
        this.mThumb = thumb;
    }

    public Model getModel() {
        return mModel;
    }

    public void setModel(Model model) {
        this.mModel = model;
    }

    @Override
    public String getSummary() {
        if (mModel != null) {
            return mModel.getSummary();
        }
        return null;
    }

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
     * Has no effect while the inner model is null, because there is nowhere to store the subject.
     */
    @Override
    public void setSubject(String subject) {
        if (mModel != null) {
            mModel.setSubject(subject);
        }
    }

    @Override
    public String getContent() {
        if (mModel != null) {
            return mModel.getContent();
        }
        return null;
    }
}
