/*
 * A gallery image of an Event, stored in the "galleries" table and passed between Android
 * components as a Parcelable. setupDbFields derives the small and full URLs from the nested Image
 * before saving. The parcel carries only the id, the full and small URLs and the title, so an
 * unparcelled object has no event and no image.
 */
package wip.android.nowlive.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import wip.android.nowlive.util.FindBugsSuppressWarnings;

/**
 * Represents a single gallery image from "galleryImages" property of {@link wip.android.nowlive.rest.model.EventDetailsResponse.EventDetailsResult.EventDetails}
 * The fields are in accordance with the JSON representation on server side.
 */
@DatabaseTable(tableName = "galleries")
@FindBugsSuppressWarnings({"UWF_UNWRITTEN_FIELD", "URF_UNREAD_FIELD"})
public class GalleryImage implements Parcelable {
    @DatabaseField(id = true)
    private String _id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String fullImageUrl;
    @DatabaseField
    private String smallImageUrl;
    // foreignAutoRefresh loads the whole Event when an image row is read.
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Event event;
    private Image image;

    // Declaring the Parcel constructor removes the implicit one, and ORMLite needs a no-argument
    // constructor to build rows.
    public GalleryImage() {

    }

    public void setEvent(Event event) {
        this.event = event;
    }

    // The read order must match writeToParcel exactly (id, full, small, title); changing only one
    // of the two would swap fields.
    public GalleryImage(Parcel source) {
        _id = source.readString();
        fullImageUrl = source.readString();
        smallImageUrl = source.readString();
        title = source.readString();
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return title;
    }

    public String getFullImageUrl() {
        return fullImageUrl;
    }

    public String getSmallImageUrl() {
        return smallImageUrl;
    }

    // The small URL is matched to the screen density, and the full URL comes from full.normal.
    // Either may become null when that part of the image is missing. Nothing changes when image is
    // null.
    public void setupDbFields(Context context) {
        if (image != null) {
            smallImageUrl = image.getUrl(context);
            fullImageUrl = image.getFullNormalUrl();
        }
    }

    /* ~Object methods~ */

    public String toString() {
        // Falls back to fullImageUrl when image is absent, as it is after unparcelling or loading
        // from the database.
        return image != null ? image.toString() : fullImageUrl;
    }

    //~Parcelable implementation~

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(fullImageUrl);
        dest.writeString(smallImageUrl);
        dest.writeString(title);
    }

    // Android looks up this static field by the name CREATOR to rebuild instances, here through
    // the Parcel constructor.
    public static Parcelable.Creator CREATOR = new Parcelable.Creator<GalleryImage>() {
        @Override
        public GalleryImage createFromParcel(Parcel source) {
            return new GalleryImage(source);
        }

        @Override
        public GalleryImage[] newArray(int size) {
            return new GalleryImage[size];
        }
    };
}
