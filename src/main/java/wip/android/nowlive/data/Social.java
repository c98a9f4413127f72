/*
 * A social post attached to an Event, stored in the "social" table through the event_id column.
 * The nested user is not a column, so setupFields copies its username and profile picture into
 * stored columns before the post is saved.
 */
package wip.android.nowlive.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import wip.android.nowlive.util.FindBugsSuppressWarnings;

/**
 * Represents a single social object from "social" property of {@link wip.android.nowlive.rest.model.EventDetailsResponse.EventDetailsResult.EventDetails}.
 * The fields are in accordance with the JSON representation on server side.
 */
@DatabaseTable(tableName = "social")
@FindBugsSuppressWarnings({"UWF_UNWRITTEN_FIELD", "URF_UNREAD_FIELD", "NP_UNWRITTEN_FIELD"})
public class Social {
    // The id is generated by the database, so each new object saved adds a row; no server id is
    // kept.
    @DatabaseField(generatedId = true)
    int id;
    @DatabaseField
    private String text;
    @DatabaseField
    private String link;
    @DatabaseField
    private String type;
    @DatabaseField
    private String username;
    @DatabaseField
    private String profilePicture;
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "event_id")
    private Event event;
    @DatabaseField
    private String image;
    // Exists only in memory and is lost once the post is reloaded from the database.
    private User user;

    // user must be non-null here. Call this before saving, or the username and picture columns
    // stay empty.
    public void setupFields() {
        username = user.username;
        profilePicture = user.profilePicture;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<");
        sb.append(link).append(", ");
        // Prints the username through User.toString.
        sb.append(user);
        sb.append(">");
        return sb.toString();
    }

    static class User {
        String username;
        String profilePicture;

        @Override
        public String toString() {
            return username;
        }
    }
}
