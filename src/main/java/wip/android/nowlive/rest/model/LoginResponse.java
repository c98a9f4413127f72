package wip.android.nowlive.rest.model;

import wip.android.nowlive.util.FindBugsSuppressWarnings;

/**
 * Model for JSON login and signup response: the access token and the user.
 */
@SuppressWarnings("UnusedDeclaration")
@FindBugsSuppressWarnings("UWF_UNWRITTEN_FIELD")
public class LoginResponse {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private Token token;
        private User user;

        public Token getToken() {
            return token;
        }

        public User getUser() {
            return user;
        }
    }

    public static class Token {
        /**
         * The access token itself, sent back as access_token.
         */
        private String id;

        public String getId() {
            return id;
        }
    }
}
