/*
 * Turns a Retrofit failure into a RestError for subclasses, which implement failure(RestError) as
 * well as the success method of Callback. It tries to read the error body as a RestError and
 * clears stored login data when the message is the invalid-token text. When the body cannot be
 * read, it substitutes a generic error string from resources.
 */
package wip.android.nowlive.rest;

import android.util.Log;

import retrofit.Callback;
import retrofit.RetrofitError;

import wip.android.nowlive.BuildInfo;
import wip.android.nowlive.R;
import wip.android.nowlive.util.NowlivePrefsManager;

/**
 * An extension of {@link Callback} which parses error messages
 * from the API's output and passes them to {@link #failure(RestError)}.
 *
 */
public abstract class RestCallback<T> implements Callback<T> {

    private static final String ERR_INVALID_TOKEN = "Invalid access_token";

    @Override
    public void failure(RetrofitError error) {
        RestError restError = null;
        try {
            // If this conversion throws, restError stays null and the generic message below is
            // used.
            restError = (RestError)error.getBodyAs(RestError.class);
        }
        catch (RuntimeException e) {
            Log.e("RestCallback", "Failure parsing error response: " + e.getMessage());
        }

        if (restError != null) {
            // The match is exact and case-sensitive; any other message leaves login data in place.
            if (ERR_INVALID_TOKEN.equals(restError.getMessage())) {
                //logout
                NowlivePrefsManager.clearLoginData(BuildInfo.sApplication);
            }
            failure(restError);
        }
        else {
            failure(new RestError(BuildInfo.sApplication.getString(R.string.txt_rest_api_error)));
        }
    }

    public abstract void failure(RestError restError);

}
