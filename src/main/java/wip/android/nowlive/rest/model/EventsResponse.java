package wip.android.nowlive.rest.model;

import java.util.List;

import wip.android.nowlive.data.Event;
import wip.android.nowlive.util.FindBugsSuppressWarnings;

/**
 * Model for JSON events list response
 */
@SuppressWarnings("UnusedDeclaration")
@FindBugsSuppressWarnings("UWF_UNWRITTEN_FIELD")
public class EventsResponse {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        /**
         * count is the server's own field, not derived from events.size().
         */
        private int count;
        private List<Event> events;

        public int getCount() {
            return count;
        }

        public List<Event> getEvents() {
            return events;
        }
    }
}
