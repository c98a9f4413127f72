/*
 * Models one social feed entry parsed from JSON, with nested user and image objects. The getters
 * flatten the image thumbnail, user name and user icon into cached fields on first access.
 * Parceling writes the plain fields and those three flattened strings, so an item rebuilt from a
 * Parcel has no nested objects and answers from the cache alone.
 */
package wip.android.nowlive.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

import wip.android.nowlive.util.FindBugsSuppressWarnings;

/**
 * Model for JSON social item
 */
@SuppressWarnings("UnusedDeclaration")
@FindBugsSuppressWarnings("UWF_UNWRITTEN_FIELD")
public class SocialItem implements Parcelable {
    private String _id;
    private boolean deleted;
    private String link;
    private String created;
    private String text;
    private String event;
    private String type;
    private User user;
    private Image image;

    public boolean isDeleted() {
        return deleted;
    }

    private String mImageUrl;

    public String getImageUrl() {
        // A non-null cached value is kept for good; while the thumbnail is null, the lookup simply
        // repeats on the next call.
        if (mImageUrl == null && image != null){
            mImageUrl = image.thumb;
        }
        return mImageUrl;
    }

    public String getText() {
        return text;
    }

    private String mUserName;

    public String getUserName() {
        if (mUserName == null && user != null){
            mUserName = user.username;
        }
        return mUserName;
    }

    private String mUserIcon;

    public String getUserIcon() {
        if (mUserIcon == null && user != null){
            mUserIcon = user.image;
        }
        return mUserIcon;
    }

    public String getLink() {
        return link;
    }

    static class Image{
        private String thumb;
    }

    static class User{
        private String username;
        private String image;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, so the two must change
     * together; user and image stay null here.
     */
    public SocialItem(Parcel source) {
        this._id = source.readString();
        this.event = source.readString();
        // The boolean was written as a byte, with 1 meaning true.
        this.deleted = source.readByte() == 1;
        this.link = source.readString();
        this.text = source.readString();
        this.type = source.readString();
        this.created = source.readString();

        // These restore the flattened values in place of the nested objects, which are not
        // parceled.
        this.mImageUrl = source.readString();
        this.mUserName = source.readString();
        this.mUserIcon = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(event);
        dest.writeByte(deleted ? (byte) 1 : (byte) 0);
        dest.writeString(link);
        dest.writeString(text);
        dest.writeString(type);
        dest.writeString(created);
        // The getters are used instead of the fields so that a freshly parsed item, whose cache
        // may still be empty, writes values computed from its nested objects.
        dest.writeString(getImageUrl());
        dest.writeString(getUserName());
        dest.writeString(getUserIcon());
    }

    /**
     * Android looks up this field by name to rebuild items, and arrays of items, from a Parcel.
     */
    public static Creator<SocialItem> CREATOR = new Creator<SocialItem>() {
        @Override
        public SocialItem createFromParcel(Parcel source) {
            return new SocialItem(source);
        }

        @Override
        public SocialItem[] newArray(int size) {
            return new SocialItem[size];
        }
    };
}
