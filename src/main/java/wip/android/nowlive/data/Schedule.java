package wip.android.nowlive.data;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import wip.android.nowlive.util.FindBugsSuppressWarnings;

/**
 * Represents a single day in channel's schedule property
 */
@DatabaseTable(tableName = "schedules")
@FindBugsSuppressWarnings({"UWF_UNWRITTEN_FIELD", "URF_UNREAD_FIELD"})
public class Schedule {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String day;
    // The items list is not a column, so setup flattens it into this string. Example: (10:00,
    // News) and (11:00, Sport) become "%10:00,News%-%11:00,Sport%-".
    @DatabaseField
    private String itemsDb;
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "channel_id")
    private Channel channel;

    @SerializedName("items")
    private List<Item> itemsList;

    static final String ITEM_FIELDS_SEPARATOR = "%";
    static final String ITEMS_SEPARATOR = "-";

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public void setup() {
        StringBuilder itemsBuilder = new StringBuilder();
        // Requires itemsList to be set, as after parsing the server response. Call before saving.
        for (Item item : itemsList) {
            itemsBuilder.append(item).append(ITEMS_SEPARATOR);
        }
        itemsDb = itemsBuilder.toString();
    }

    public String getDay() {
        return day;
    }

    public List<Item> getItemsList() {
        // Rows loaded from the database have no list, so it is rebuilt from itemsDb on first
        // access.
        if (itemsList == null) {
            createItemsList();
        }
        return itemsList;
    }

    private void createItemsList() {
        itemsList = new ArrayList<>();
        // split drops the trailing empty piece left by the last separator, and the one piece of
        // an empty itemsDb is skipped. Item time and name must not contain '-', ',' or '%', or
        // they are split apart.
        String[] items = itemsDb.split(ITEMS_SEPARATOR);
        for (String sItem : items) {
            if (!sItem.isEmpty()) {
                itemsList.add(new Item(sItem));
            }
        }
    }

    /* ~Object methods~ */

    public String toString() {
        StringBuilder sb = new StringBuilder("<");
        sb.append(day).append(", ").append(itemsDb);
        sb.append(">");
        return sb.toString();
    }

    /* ~Helper classes~ */

    public static class Item {
        private String time;
        private String name;

        public Item() {
        }

        public String getTime() {
            return time;
        }

        public String getName() {
            return name;
        }

        public Item(String formatString) {
            // Strips the % markers, then splits on the comma into time and name; the limit keeps
            // an empty name.
            formatString = formatString.replaceAll(ITEM_FIELDS_SEPARATOR, "");
            String[] fields = formatString.split(",", -1);
            time = fields[0];
            name = fields[1];
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(ITEM_FIELDS_SEPARATOR);
            sb.append(time).append(',').append(name).append(ITEM_FIELDS_SEPARATOR);
            return sb.toString();
        }
    }
}
