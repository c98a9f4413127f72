/*
 * Mirrors the social list JSON response: result holds a count and the list of social items. The
 * count is returned exactly as parsed and is never checked against the list's size.
 */
package wip.android.nowlive.rest.model;

import java.util.ArrayList;

import wip.android.nowlive.util.FindBugsSuppressWarnings;

/**
 * Model for JSON social response
 */
@SuppressWarnings("UnusedDeclaration")
@FindBugsSuppressWarnings("UWF_UNWRITTEN_FIELD")
public class SocialResponse {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private int count;
        private ArrayList<SocialItem> items;

        public int getCount() {
            return count;
        }

        public ArrayList<SocialItem> getItems() {
            return items;
        }
    }
}
