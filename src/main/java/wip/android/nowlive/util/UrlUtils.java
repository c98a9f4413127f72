/*
 * Null and empty checks for URLs; isValid accepts any non-empty string starting with "http", so
 * "https" passes too.
 */
package wip.android.nowlive.util;

import android.text.TextUtils;

import wip.android.nowlive.player.UrlWrapper;

public class UrlUtils {

    public static boolean isEmpty(UrlWrapper url) {
        return url == null || TextUtils.isEmpty(url.getUrl());
    }

    public static boolean isValid(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("http");
    }
}
