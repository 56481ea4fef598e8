/*
 * Holds a mail's guid, subject, content and sender as mutable strings and flattens them into a
 * Parcel for intents and bundles. CREATOR rebuilds a Mail by reading the same four strings back in
 * the order they were written.
 */
package im.tower.android.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A mail of the member's inbox: subject, HTML content and sender.
 */
public class Mail implements Parcelable {

    private String mGuid;

    private String mSubject;

    private String mContent;

    private String mFrom;

    /**
     * CREATOR creates an empty instance with this and fills the fields directly.
     */
    public Mail() {
    }

    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String guid) {
        this.mGuid = guid;
    }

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

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        this.mFrom = from;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order guid, subject, content, sender must match the reads in createFromParcel,
        // or fields arrive swapped without any error.
        dest.writeString(mGuid);
        dest.writeString(mSubject);
        dest.writeString(mContent);
        dest.writeString(mFrom);
    }

    public static final Parcelable.Creator<Mail> CREATOR = new Parcelable.Creator<Mail>() {
        @Override
        public Mail createFromParcel(Parcel in) {
            // Assigns the private fields directly, bypassing the setters, in the same order as
            // writeToParcel.
            Mail mail = new Mail();
            mail.mGuid = in.readString();
            mail.mSubject = in.readString();
            mail.mContent = in.readString();
            mail.mFrom = in.readString();
            return mail;
        }

        @Override
        public Mail[] newArray(int size) {
            return new Mail[size];
        }
    };
}
