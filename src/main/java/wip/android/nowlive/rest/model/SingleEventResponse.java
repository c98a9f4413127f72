/*
 * Unwraps a single-event reply: result holds one Event, reached as getResult().getEvent(), and
 * neither level has a setter.
 */
package wip.android.nowlive.rest.model;

import wip.android.nowlive.data.Event;
import wip.android.nowlive.util.FindBugsSuppressWarnings;

/**
 * Model for JSON single event response (details and purchase)
 */
@SuppressWarnings("UnusedDeclaration")
@FindBugsSuppressWarnings("UWF_UNWRITTEN_FIELD")
public class SingleEventResponse {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private Event event;

        public Event getEvent() {
            return event;
        }
    }
}
