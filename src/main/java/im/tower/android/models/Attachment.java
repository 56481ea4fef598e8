/*
 * Holds an attachment's guid, name, MIME type and thumbnail URL in plain mutable fields and
 * flattens them into a Parcel so the object can travel in intents and bundles. CREATOR rebuilds an
 * instance by reading the four strings back in the order writeToParcel wrote them.
 */
package im.tower.android.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file attached to a mail: name, MIME type and thumbnail URL.
 */
public class Attachment implements Parcelable {

    /**
     * Has a setter but no getter; it is carried only through the parcel.
     */
    private String mGuid;

    private String mName;

    private String mMime;

    private String mThumb;

    /**
     * CREATOR builds an empty instance with this and then fills the fields directly.
     */
    public Attachment() {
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

    public void setMime(String mime) {
        this.mMime = mime;
    }

    public String getThumb() {
        return mThumb;
    }

    public void setThumb(String thumb) {
        this.mThumb = thumb;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is a contract with createFromParcel: reordering one side without the other
        // swaps fields without any error.
        dest.writeString(mGuid);
        dest.writeString(mName);
        dest.writeString(mMime);
        dest.writeString(mThumb);
    }

    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            Attachment attachment = new Attachment();
            // Reads mirror the write order above; null strings written there come back as null.
            attachment.mGuid = in.readString();
            attachment.mName = in.readString();
            attachment.mMime = in.readString();
            attachment.mThumb = in.readString();
            return attachment;
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };
}
