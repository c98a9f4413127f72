/*
 * Mirrors the voucher check response: a price, which is kept as text, and a discount, which is
 * kept as an int. The outer getters read through to the nested result, so they need result present
 * in the JSON; when it is null they throw NullPointerException.
 */
package wip.android.nowlive.rest.model;

import wip.android.nowlive.util.FindBugsSuppressWarnings;

/**
 * Model for JSON voucher response
 *
 */
@SuppressWarnings({"FieldCanBeLocal", "MismatchedQueryAndUpdateOfCollection"})
@FindBugsSuppressWarnings({"UWF_UNWRITTEN_FIELD", "NP_UNWRITTEN_FIELD"})
public class VoucherResponse {
    private Result result;

    // Delegates to the nested result; the price is returned as the raw string, not parsed.
    public String getPrice() {
        return result.getPrice();
    }

    public int getDiscount() {
        return result.getDiscount();
    }

    public static class Result {
        private String price;
        private int discount;

        public String getPrice() {
            return price;
        }

        public int getDiscount() {
            return discount;
        }
    }
}
