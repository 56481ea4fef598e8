/*
 * Common read interface for items displayed by subject, content, summary, type resource, path and
 * context; subject is the only property it lets callers change.
 */
package im.tower.android.models;

/**
 * Top level model interface.
 */
public interface Model {

    public String getSubject();

    public void setSubject(String subject);

    public String getContent();

    public int getTypeRES();

    public String getPath();

    public String getContext();

    public String getSummary();
}
