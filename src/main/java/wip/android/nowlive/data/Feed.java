/*
 * A live stream feed of a Channel, stored with ORMLite and playable through Playable. getUrl
 * chooses the stream URL, preferring DASH to HLS and passing on the DVR flag. setupDbFields copies
 * a density-matched image URL into a stored column, because the nested image is not persisted.
 * SortByOrder orders feeds by their order field.
 */
package wip.android.nowlive.data;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Comparator;

import wip.android.nowlive.player.UrlWrapper;
import wip.android.nowlive.util.FindBugsSuppressWarnings;
import wip.android.nowlive.util.UrlUtils;

/**
 * Represents a single feed from "feeds" property of {@link wip.android.nowlive.rest.model.EventDetailsResponse.EventDetailsResult.EventDetails}.
 * The fields are in accordance with the JSON representation on server side.
 */
@FindBugsSuppressWarnings({"UWF_UNWRITTEN_FIELD", "URF_UNREAD_FIELD"})
public class Feed implements Playable {
    // The server id is the primary key, so saving a feed whose id already exists refers to the
    // same row.
    @DatabaseField(id = true)
    private String _id;
    @DatabaseField
    private String mobile_url;
    @DatabaseField
    private String dash_url;
    @DatabaseField
    private String name;
    @DatabaseField
    private String tagline;
    @DatabaseField
    private int order;
    @DatabaseField
    private boolean enabled;
    @DatabaseField
    private boolean preview;
    @DatabaseField
    private boolean preroll;
    @DatabaseField
    private boolean dvr;
    // foreignAutoRefresh loads the full Channel whenever a feed is read back.
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "channel_id")
    private Channel channel;
    // Not a column, so it exists only in memory; setupDbFields must copy the needed URL into
    // imageUrl before saving.
    private Image image;
    @DatabaseField
    private String imageUrl;

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    @Override
    public UrlWrapper getUrl() {
        // 0 - DASH stream, 1 - HLS stream
        if (UrlUtils.isValid(dash_url)) {
            // DASH wins whenever its URL is valid, and HLS is only a fallback. When neither URL is
            // valid, null is returned, so callers must handle it.
            return new UrlWrapper(dash_url, UrlWrapper.TYPE_DASH, dvr);
        } else if (UrlUtils.isValid(mobile_url)) {
            return new UrlWrapper(mobile_url, UrlWrapper.TYPE_HLS, dvr);
        }
        return null;
    }

    @Override
    public boolean isDvr() {
        return dvr;
    }

    public int getOrder() {
        return order;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getTagline() {
        return tagline;
    }

    public boolean isPreview() {
        return preview;
    }

    // Call this while image is still set, before persisting. If image is null, imageUrl keeps its
    // previous value.
    public void setupDbFields(Context context) {
        if (image != null) {
            imageUrl = image.getUrl(context);
        }
    }

    /* ~Object methods~ */

    public String toString() {
        StringBuilder sb = new StringBuilder("<");
        sb.append(name);
        sb.append(" - ").append(tagline);
        sb.append(" - ").append(order);
        sb.append(">");
        return sb.toString();
    }

    /* ~Helper Classes~ */

    public static class SortByOrder implements Comparator<Feed>, Serializable {
        @Override
        public int compare(Feed lhs, Feed rhs) {
            // Nulls sort before any feed, and two nulls are equal.
            if (lhs == null && rhs == null) {
                return 0;
            } else if (lhs == null) {
                return -1;
            } else if (rhs == null) {
                return 1;
            }
            // The result is ascending by order; for example, orders 3 and 5 give -2, so the feed
            // with 3 comes first.
            return lhs.order - rhs.order;
        }
    }
}
