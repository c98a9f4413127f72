/*
 * A video-on-demand item of an Event, stored in the "vods" table through event_id and playable
 * through Playable. getUrl prefers a valid DASH URL, then HLS, and otherwise returns null. The
 * item is never DVR. setupDbFields turns the in-memory image into the stored imageUrl.
 */
package wip.android.nowlive.data;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import wip.android.nowlive.player.UrlWrapper;
import wip.android.nowlive.util.FindBugsSuppressWarnings;
import wip.android.nowlive.util.UrlUtils;

/**
 * Represents a vod from "vods" property of {@link  wip.android.nowlive.rest.model.EventDetailsResponse.EventDetailsResult.EventDetails}.
 * Implements {@link Playable} to ensure playing mobile/dash url is possible.
 * The fields are in accordance with the JSON representation on server side.
 */
@DatabaseTable(tableName = "vods")
@FindBugsSuppressWarnings({"UWF_UNWRITTEN_FIELD", "URF_UNREAD_FIELD"})
public class Vod implements Playable {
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
    // foreignAutoRefresh loads the full Event when a vod row is read.
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "event_id")
    private Event event;
    // Not a column; only imageUrl, derived from it, survives a database round trip.
    private Image image;
    @DatabaseField
    private String imageUrl;

    // Must run before saving while image is set; with no image, imageUrl keeps its previous value.
    public void setupDbFields(Context context) {
        if (image != null) {
            imageUrl = image.getUrl(context);
        }
    }

    @Override
    public UrlWrapper getUrl() {
        // 0 - DASH stream, 1 - HLS stream
        if (UrlUtils.isValid(dash_url)) {
            // Unlike Feed, no DVR flag is passed, because a vod is never treated as DVR.
            return new UrlWrapper(dash_url, UrlWrapper.TYPE_DASH);
        } else if (UrlUtils.isValid(mobile_url)) {
            return new UrlWrapper(mobile_url, UrlWrapper.TYPE_HLS);
        }
        return null;
    }

    @Override
    public boolean isDvr() {
        // Always false, so the player never offers DVR controls for a vod.
        return false;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public String getName() {
        return name;
    }

    public String getTagline() {
        return tagline;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /* ~Object methods~ */

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<");
        sb.append(name);
        sb.append(" - ").append(tagline);
        sb.append(">");
        return sb.toString();
    }
}
