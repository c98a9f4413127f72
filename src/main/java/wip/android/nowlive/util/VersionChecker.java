/*
 * Reports an update for any non-empty version that differs, ignoring case, from the fixed one.
 */
package wip.android.nowlive.util;

import android.text.TextUtils;

public class VersionChecker {

    public static boolean isVersionUpdate(String newVersion) {
        return !TextUtils.isEmpty(newVersion) && !"1.0.2".equalsIgnoreCase(newVersion);
    }
}
