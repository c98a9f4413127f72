/*
 * Puts a card's number, holder name and expiry month and year into a new map under the add-card
 * form field names; null arguments are stored as null values.
 */
package wip.android.nowlive.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the form fields of the add-card call.
 */
public final class CardParamsBuilder {

    /**
     * Private, so the static helper is never instantiated.
     */
    private CardParamsBuilder() {
    }

    public static Map<String, String> buildCardParams(String number, String name, String expMonth,
                                                      String expYear) {
        Map<String, String> params = new HashMap<>();
        params.put("number", number);
        params.put("name", name);
        params.put("exp_month", expMonth);
        params.put("exp_year", expYear);
        return params;
    }
}
