/*
 * Holds a payment card's id, brand and last four digits as filled in from JSON, and formats brand
 * and last four digits for display.
 */
package wip.android.nowlive.rest.model;

import wip.android.nowlive.util.FindBugsSuppressWarnings;

/**
 * A payment card returned from the Nowlive API.
 *
 */
@SuppressWarnings("FieldCanBeLocal")
@FindBugsSuppressWarnings("UWF_UNWRITTEN_FIELD")
public class Card {

    private String last4;
    private String id;
    private String brand;

    public String getLast4() {
        return last4;
    }

    public String getId() {
        return id;
    }

    public String getBrand() {
        return brand;
    }

    public String getDisplayInfo() {
        // Joins brand and last4 with a hyphen: brand "Visa" with last4 "4242" gives "Visa-4242".
        StringBuilder sb = new StringBuilder(brand);
        sb.append('-');
        sb.append(last4);
        return sb.toString();
    }
}
