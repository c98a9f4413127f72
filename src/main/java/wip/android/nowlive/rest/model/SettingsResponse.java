/*
 * Unwraps the settings reply as result, then settings, then six strings that are only read through
 * getters; nothing in this code assigns any of them, so an unfilled one stays null.
 */
package wip.android.nowlive.rest.model;

import wip.android.nowlive.util.FindBugsSuppressWarnings;

/**
 * Model for JSON settings response: page urls and the current app versions.
 */
@SuppressWarnings("UnusedDeclaration")
@FindBugsSuppressWarnings("UWF_UNWRITTEN_FIELD")
public class SettingsResponse {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private Settings settings;

        public Settings getSettings() {
            return settings;
        }
    }

    public static class Settings {
        /**
         * The four page urls are kept as plain strings and are not checked here.
         */
        private String faq;
        private String support;
        private String terms;
        private String privacy;
        /**
         * Both versions stay strings, so any comparison of versions is left to the caller.
         */
        private String droidVersion;
        private String tmlDroidVersion;

        public String getFaq() {
            return faq;
        }

        public String getSupport() {
            return support;
        }

        public String getTerms() {
            return terms;
        }

        public String getPrivacy() {
            return privacy;
        }

        public String getDroidVersion() {
            return droidVersion;
        }

        public String getTmlDroidVersion() {
            return tmlDroidVersion;
        }
    }
}
