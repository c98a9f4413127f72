package wip.android.nowlive.rest;

import com.google.gson.annotations.SerializedName;

/**
 * A model for error messages in the Nowlive API.
 */
public class RestError {

    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("ok")
    private boolean ok;

    @SerializedName("error")
    private String error;

    private int errorResId;

    /**
     * Builds a client-side error for failures with no parseable body. ok stays false.
     */
    public RestError(String errorMessage) {
        this.error = errorMessage;
    }

    /**
     * Get the message to display to the user
     */
    public String getMessage() {
        return this.error;
    }
}
