/*
 * Holds the URL variants of one image in three nested groups (per-density mobile, web retina and
 * full normal) and picks which URL to use. Only getUrl consults device resources; the other
 * getters just read a field. Feed, Vod and GalleryImage call getUrl from their setupDbFields.
 */
package wip.android.nowlive.data;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import wip.android.nowlive.R;
import wip.android.nowlive.util.FindBugsSuppressWarnings;

@FindBugsSuppressWarnings({"UWF_UNWRITTEN_FIELD", "URF_UNREAD_FIELD"})
public class Image {

    // Any of the three groups may be null, in which case getUrl and the web and full getters
    // return null.
    private MobileSmall mobileSmall;
    private Web web;
    private Full full;

    /**
     * Returns the url with size as close to the current device density as possible.
     */
    String getUrl(Context context) {
        String result = null;
        // Without mobileSmall the result is null whatever the density.
        if (mobileSmall != null) {
            Resources res = context.getResources();
            // When the resource flag is true, the xxhdpi variant is used regardless of the actual
            // density.
            if (res.getBoolean(R.bool.use_large_image)) {
                result = mobileSmall.xxhdpi;
            } else {
                DisplayMetrics displayMetrics = res.getDisplayMetrics();
                // The match is exact, so a densityDpi not listed here falls to the default and
                // gets the original-size URL; DENSITY_TV uses hdpi.
                switch (displayMetrics.densityDpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        result = mobileSmall.ldpi;
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        result = mobileSmall.mdpi;
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                    case DisplayMetrics.DENSITY_TV:
                        result = mobileSmall.hdpi;
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        result = mobileSmall.xhdpi;
                        break;
                    // 280 rounds up to xxhdpi, not down to xhdpi; 400 and 480 also
                    // use xxhdpi.
                    case DisplayMetrics.DENSITY_280:
                    case DisplayMetrics.DENSITY_400:
                    case DisplayMetrics.DENSITY_XXHIGH:
                        result = mobileSmall.xxhdpi;
                        break;
                    case DisplayMetrics.DENSITY_560:
                    case DisplayMetrics.DENSITY_XXXHIGH:
                        result = mobileSmall.xxxhdpi;
                        break;
                    default:
                        result = mobileSmall.original;
                }
            }
        }
        return result;
    }

    public String getOriginalUrl() {
        return mobileSmall.original;
    }

    public String getWebRetinaUrl() {
        return web != null ? web.retina : null;
    }

    public String getFullNormalUrl() {
        return full != null ? full.normal : null;
    }

    /* ~Object methods~ */

    @Override
    public String toString() {
        // Gives the hdpi URL for logging, or the default Object text when there is no mobile
        // group.
        return mobileSmall != null ? mobileSmall.hdpi : super.toString();
    }

    /* ~Helper classes~ */

    static class MobileSmall {
        private String ldpi;
        private String mdpi;
        private String hdpi;
        private String xhdpi;
        private String xxhdpi;
        private String xxxhdpi;
        private String original;
    }

    static class Web {
        private String retina;
    }

    static class Full {
        private String normal;
    }
}
