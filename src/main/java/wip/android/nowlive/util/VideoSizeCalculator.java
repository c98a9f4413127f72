package wip.android.nowlive.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import wip.android.nowlive.BuildInfo;

/**
 * Used to determine the general size of a {@link VideoViewWidget}'s SurfaceView, assuming a 16:9
 * aspect ratio.
 */
public class VideoSizeCalculator {

    /**
     * 9/16; WIDTH_RATIO_16_9 is its inverse.
     */
    public static final float HEIGHT_RATIO_16_9 = 0.5625f; // 16:9 aspect ratio
    public static final float WIDTH_RATIO_16_9 = 1.77777778f;
    private static Point sLandFullScreenSize;

    /**
     * This method will compute the maximum size that a VideoViewWidget's surface can possibly
     * fill within it's parent ViewGroup. The size is returned as a (width, height) point that can
     * be passed into a layout during a layout pass.
     */
    public static Point computeVideoContainerSize(ViewGroup rootLayout) {
        // Maximum possible size...assuming 16:9 aspect ratio
        int width = rootLayout.getWidth();
        int height = rootLayout.getHeight();
        return computeVideoContainerSize(width, height);
    }

    /**
     * Used to determine the maximum possible size that a child View should be when layout out
     * two Views side by side horizontally. Assumes a 16:9 aspect ratio.
     */
    public static Point computeChildViewSize(int parentWidth, int parentHeight) {
        // Maximum possible size...assuming 16:9 aspect ratio
        int newWidth = parentWidth / 2; // two views side by side horizontally
        // Half the parent width, capped at half its height; e.g. 1920x1080 gives 960x540, under
        // the 540 cap.
        int newHeight = (int) (newWidth * HEIGHT_RATIO_16_9);
        int halfHeight = parentHeight / 2;
        if (newHeight > halfHeight) {
            newHeight = halfHeight;
            newWidth = (int) (newHeight * WIDTH_RATIO_16_9);
        }
        return new Point(newWidth, newHeight);
    }

    public static Point computeVideoContainerSize(int parentWidth, int parentHeight) {
        // Maximum possible size...assuming 16:9 aspect ratio
        int newWidth = parentWidth;
        int newHeight = (int) (newWidth * HEIGHT_RATIO_16_9);

        // Fits 16:9 inside the parent; e.g. 1000x400 gives height 562, too tall, so 400 high and
        // 711 wide.
        if (newHeight > parentHeight) {
            newHeight = parentHeight;
            newWidth = (int) (newHeight * WIDTH_RATIO_16_9);
        }
        return new Point(newWidth, newHeight);
    }

    public static Point getLandFullScreenSize() {
        // Computed once and cached; later display or configuration changes don't update it.
        computeFullScreenSizeIfNotSet();
        return sLandFullScreenSize;
    }

    private static void computeFullScreenSizeIfNotSet() {
        if (sLandFullScreenSize == null) {
            sLandFullScreenSize = new Point();
            Resources resources = BuildInfo.sApplication.getResources();
            DisplayMetrics displaymetrics = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();
            int width = displaymetrics.widthPixels;
            int height = displaymetrics.heightPixels;
            // Dimensions are swapped in portrait so the result is always for landscape; other
            // orientations use the metrics as they are.
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = displaymetrics.heightPixels;
                height = displaymetrics.widthPixels;
            }
            sLandFullScreenSize = computeVideoContainerSize(width, height);
        }
    }
}
