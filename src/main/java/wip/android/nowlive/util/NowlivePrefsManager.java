package wip.android.nowlive.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import wip.android.nowlive.BuildInfo;
import wip.android.nowlive.db.DatabaseManager;
import wip.android.nowlive.rest.model.User;
import wip.android.nowlive.ui.videoplayer.PlayerManager;

/**
 * Login data, the stored user and player settings, kept in the default shared preferences.
 * Listeners there watch {@link #PREF_KEY_USER_INFO} and {@link #PREF_KEY_USER_EMAIL}.
 */
public final class NowlivePrefsManager {

    private static final String TAG = NowlivePrefsManager.class.getSimpleName();

    public static final String PREF_KEY_USER_INFO = "pref_key_user_info";
    public static final String PREF_KEY_USER_EMAIL = "pref_key_user_email";
    private static final String PREF_KEY_AUTH_TOKEN = "pref_key_auth_token";
    private static final String PREF_KEY_MAX_PLAYERS = "pref_key_max_players";

    private static final Gson sGson = new Gson();

    private NowlivePrefsManager() {
    }

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getAuthToken(Context context) {
        return getPrefs(context).getString(PREF_KEY_AUTH_TOKEN, null);
    }

    /**
     * The stored user's id, or null when nobody is logged in.
     */
    public static String getUserId(Context context) {
        User user = getUserInfo(context);
        return user != null ? user.getId() : null;
    }

    public static String getUserEmail(Context context) {
        return getPrefs(context).getString(PREF_KEY_USER_EMAIL, null);
    }

    /**
     * Returns null when no user is stored or the stored JSON cannot be read.
     */
    public static User getUserInfo(Context context) {
        String json = getPrefs(context).getString(PREF_KEY_USER_INFO, null);
        User user = null;
        if (json != null) {
            try {
                user = sGson.fromJson(json, User.class);
            } catch (JsonParseException e) {
                Log.e(TAG, "Failure reading user info", e);
            }
        }
        return user;
    }

    /**
     * Stores the user and flags its own events in the database. The flags are written before the
     * preference changes, so the events re-query triggered by them keeps the flags.
     */
    public static void saveUserInfo(Context context, User user) {
        saveLoginData(context, user, getAuthToken(context));
    }

    public static void saveLoginData(Context context, User user, String authToken) {
        if (user == null) {
            return;
        }
        DatabaseManager db = DatabaseManager.getInstance();
        if (db != null) {
            db.saveMyEvents(user.getEvents());
        }
        getPrefs(context).edit()
                .putString(PREF_KEY_AUTH_TOKEN, authToken)
                .putString(PREF_KEY_USER_EMAIL, user.getEmail())
                .putString(PREF_KEY_USER_INFO, sGson.toJson(user))
                .apply();
    }

    /**
     * Logs out: removes token and user and clears the my-event flags.
     */
    public static void clearLoginData(Context context) {
        DatabaseManager db = DatabaseManager.getInstance();
        if (db != null) {
            db.clearMyEvents();
        }
        getPrefs(context).edit()
                .remove(PREF_KEY_AUTH_TOKEN)
                .remove(PREF_KEY_USER_EMAIL)
                .remove(PREF_KEY_USER_INFO)
                .apply();
    }

    /**
     * Read on every call; without an application context the default is returned.
     */
    public static int getMaxPlayers() {
        Context context = BuildInfo.sApplication;
        return context == null ? PlayerManager.MAX_PLAYERS_DEFAULT
                : getPrefs(context).getInt(PREF_KEY_MAX_PLAYERS, PlayerManager.MAX_PLAYERS_DEFAULT);
    }

    public static void saveMaxPlayers(int maxPlayers) {
        Context context = BuildInfo.sApplication;
        if (context != null) {
            getPrefs(context).edit().putInt(PREF_KEY_MAX_PLAYERS, maxPlayers).apply();
        }
    }
}
