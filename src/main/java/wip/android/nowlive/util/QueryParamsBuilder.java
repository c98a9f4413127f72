package wip.android.nowlive.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import wip.android.nowlive.rest.model.User;

/**
 * Builds the form fields of the API's POST calls.
 */
public final class QueryParamsBuilder {

    private QueryParamsBuilder() {
    }

    /**
     * Fields cardId and userId, plus discountCode when it is not empty. The event id travels in
     * the path, not here.
     */
    public static Map<String, String> buildEventBuyParams(String eventId, String cardId, String userId,
                                                          String discountCode) {
        Map<String, String> params = new HashMap<>();
        putIfNotNull(params, "cardId", cardId);
        putIfNotNull(params, "userId", userId);
        if (!TextUtils.isEmpty(discountCode)) {
            params.put("discountCode", discountCode);
        }
        return params;
    }

    public static Map<String, String> buildPasswordUpdateParams(String oldPassword, String newPassword,
                                                                String confirmPassword) {
        Map<String, String> params = new HashMap<>();
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);
        params.put("confirmPassword", confirmPassword);
        return params;
    }

    /**
     * The user's editable fields; null ones are left out.
     */
    public static Map<String, String> buildUserAccountParams(User user) {
        Map<String, String> params = new HashMap<>();
        putIfNotNull(params, "firstName", user.getFirstName());
        putIfNotNull(params, "lastName", user.getLastName());
        putIfNotNull(params, "phone", user.getPhone());
        putIfNotNull(params, "address1", user.getAddress1());
        putIfNotNull(params, "address2", user.getAddress2());
        putIfNotNull(params, "city", user.getCity());
        putIfNotNull(params, "state", user.getState());
        putIfNotNull(params, "zip", user.getZip());
        putIfNotNull(params, "country", user.getCountry());
        return params;
    }

    /**
     * Retrofit's FieldMap rejects null values, so those keys are skipped.
     */
    private static void putIfNotNull(Map<String, String> params, String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }
}
