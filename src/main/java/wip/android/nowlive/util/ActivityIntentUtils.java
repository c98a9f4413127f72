package wip.android.nowlive.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import wip.android.nowlive.rest.model.SocialItem;

public final class ActivityIntentUtils {

    private ActivityIntentUtils() {
    }

    /**
     * Opens this app's page in the market app.
     */
    public static Intent getAppMarketIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
    }

    /**
     * Starts an email app for the address.
     *
     * @return false when no app can send email
     */
    public static boolean sendEmail(String address, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }

    /**
     * Plain text share of the item's text followed by its link, leaving out whichever is missing.
     */
    public static Intent getShareIntent(SocialItem item, Context context) {
        String text = item.getText() == null ? "" : item.getText();
        if (item.getLink() != null) {
            text = text.isEmpty() ? item.getLink() : text + "\n" + item.getLink();
        }
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }
}
