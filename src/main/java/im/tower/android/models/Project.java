/*
 * Holds a project's guid and name and flattens them into a Parcel; CREATOR reads the two strings
 * back in the order writeToParcel wrote them.
 */
package im.tower.android.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A project of the current team, as listed by SelectProjectActivity and returned in its
 * "project" extra.
 */
public class Project implements Parcelable {

    private String mGuid;

    private String mName;

    public Project() {
    }

    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String guid) {
        this.mGuid = guid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Guid comes first, then name; createFromParcel must read in the same order, or the two
        // values swap.
        dest.writeString(mGuid);
        dest.writeString(mName);
    }

    public static final Parcelable.Creator<Project> CREATOR = new Parcelable.Creator<Project>() {
        @Override
        public Project createFromParcel(Parcel in) {
            // Fills the private fields directly, in write order.
            Project project = new Project();
            project.mGuid = in.readString();
            project.mName = in.readString();
            return project;
        }

        @Override
        public Project[] newArray(int size) {
            return new Project[size];
        }
    };
}
