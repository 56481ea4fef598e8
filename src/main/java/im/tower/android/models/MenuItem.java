/*
 * Holds one menu entry: an identifier, a title, a page URL, and normal and selected icon URLs. It
 * implements Parcelable so it can travel in Bundles and Intents. writeToParcel and the Parcel
 * constructor must handle the same five fields in the same order, and CREATOR is the static hook
 * Android uses to rebuild instances from a Parcel.
 */
package im.tower.android.models;

import android.os.Parcel;
import android.os.Parcelable;

public class MenuItem implements Parcelable {

    private String identifier;

    private String title;

    private String page_url;

    private String icon_url;

    private String selected_icon_url;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String id) {
        identifier = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPageUrl() {
        return page_url;
    }

    public void setPageUrl(String url) {
        page_url = url;
    }

    public String getIconUrl() {
        return icon_url;
    }

    public void setIconUrl(String url) {
        icon_url = url;
    }

    public String getSelectedIconUrl() {
        return selected_icon_url;
    }

    public void setSelectedIconUrl(String url) {
        this.selected_icon_url = url;
    }

    /**
     * Equal when it is the same object, or another MenuItem whose five fields all match by
     * String.equals, checked in order. The first mismatch gives false. This item's fields are
     * dereferenced, so they must be non-null when it is compared with another MenuItem.
     */
    @Override
    public boolean equals(Object object) {
        boolean isEqual = false;
        if (this == object) {
            isEqual = true;
        } else if (!(object instanceof MenuItem)) {
            isEqual = false;
        } else {
            MenuItem other = (MenuItem) object;
            if (!identifier.equals(other.identifier)) {
                isEqual = false;
            } else if (!title.equals(other.title)) {
                isEqual = false;
            } else if (!page_url.equals(other.page_url)) {
                isEqual = false;
            } else if (!icon_url.equals(other.icon_url)) {
                isEqual = false;
            } else if (!selected_icon_url.equals(other.selected_icon_url)) {
                isEqual = false;
            } else {
                isEqual = true;
            }
        }
        return isEqual;
    }

    /**
     * No file descriptors or other special objects are written, so the content flags are zero.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields as strings in a fixed order that the Parcel constructor reads back. The
     * flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(title);
        dest.writeString(page_url);
        dest.writeString(icon_url);
        dest.writeString(selected_icon_url);
    }

    /**
     * Android's required static factory. It rebuilds items through the private Parcel constructor
     * and makes typed arrays for bulk reads.
     */
    public static final Parcelable.Creator<MenuItem> CREATOR = new Parcelable.Creator<MenuItem>() {

        @Override
        public MenuItem createFromParcel(Parcel in) {
            return new MenuItem(in);
        }

        @Override
        public MenuItem[] newArray(int size) {
            return new MenuItem[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. Changing one side without
     * the other would silently swap values between fields.
     */
    private MenuItem(Parcel in) {
        identifier = in.readString();
        title = in.readString();
        page_url = in.readString();
        icon_url = in.readString();
        selected_icon_url = in.readString();
    }

    /**
     * No-argument constructor for building an item with setters, as MenuItemsHelper does when it
     * decodes org.json objects.
     */
    public MenuItem() {
    }
}
