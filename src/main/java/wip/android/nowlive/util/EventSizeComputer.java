package wip.android.nowlive.util;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Event image sizes in pixels, from the current display metrics.
 */
public final class EventSizeComputer {

    /**
     * A thumb side is two fifths of the shorter screen side, so about two and a half thumbs fit
     * across a phone in portrait.
     */
    private static final float THUMB_FRACTION = 0.4f;

    private EventSizeComputer() {
    }

    public static int getEventThumbSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return (int) (Math.min(metrics.widthPixels, metrics.heightPixels) * THUMB_FRACTION);
    }

    /**
     * Full screen width at 16:9.
     */
    public static Point getFeaturedEventImageSize() {
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        return new Point(width, width * 9 / 16);
    }
}
