/*
 * Unwraps a user reply: result holds one User, reached as getResult().getUser(), with no setters.
 */
package wip.android.nowlive.rest.model;

import wip.android.nowlive.util.FindBugsSuppressWarnings;

/**
 * Model for JSON user response
 */
@SuppressWarnings("UnusedDeclaration")
@FindBugsSuppressWarnings("UWF_UNWRITTEN_FIELD")
public class UserResponse {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private User user;

        public User getUser() {
            return user;
        }
    }
}
