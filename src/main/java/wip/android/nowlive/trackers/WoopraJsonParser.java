package wip.android.nowlive.trackers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import wip.android.nowlive.util.Log;

/**
 * Parses the tracking service's reports.
 */
public final class WoopraJsonParser {

    private WoopraJsonParser() {
    }

    /**
     * Maps event name to its view count, from {"rows":[{"title":"name","views":12}]}. Null or
     * malformed input gives an empty map.
     */
    public static Map<String, String> parseEventsViewsResult(String json) {
        Map<String, String> views = new HashMap<>();
        if (json != null) {
            try {
                JSONArray rows = new JSONObject(json).getJSONArray("rows");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    views.put(row.getString("title"), String.valueOf(row.getLong("views")));
                }
            } catch (JSONException e) {
                Log.e("WoopraJsonParser", "Failure parsing views report: " + e.getMessage());
                views.clear();
            }
        }
        return views;
    }
}
