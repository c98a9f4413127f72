/*
 * Static helpers that place videos in a grid. A single video is centred at full container size.
 * Several videos share one cell size from VideoSizeCalculator, and each list position up to four
 * gets a fixed gravity. Rendering creates new layout params, while resizing only updates width and
 * height on the params already set, so it relies on an earlier render for the gravities. The class
 * is marked deprecated and cannot be instantiated.
 */
package wip.android.nowlive.ui.videoplayer.renderers;

import android.graphics.Point;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.util.List;

import wip.android.nowlive.ui.widget.VideoViewWidget;
import wip.android.nowlive.util.VideoSizeCalculator;

@Deprecated
public class GridViewRenderer {

    /**
     * Private so the class serves only as a holder of static methods.
     */
    private GridViewRenderer() {
        //not called
    }

    public static void renderViews(FrameLayout rootLayout, List<VideoViewWidget> videos) {
        int viewCount = videos.size();
        switch (viewCount) {
            case 1:
                renderOneVideo(rootLayout, videos);
                break;
            // Any count other than one, zero included, takes the multi-video path; for an empty
            // list its loop does nothing and only the invalidate runs.
            default:
                renderMultipleVideos(rootLayout, videos);
                break;
        }
    }

    public static void resizeViews(FrameLayout rootLayout, List<VideoViewWidget> videos) {
        int viewCount = videos.size();
        switch (viewCount) {
            case 1:
                // A single video gets fresh params here as well, so its gravity is reset to
                // CENTER.
                renderOneVideo(rootLayout, videos);
                break;
            default:
                resizeMultipleViews(rootLayout, videos);
                break;
        }
    }

    private static void renderOneVideo(FrameLayout rootLayout, List<VideoViewWidget> videos) {
        Point containerSize = VideoSizeCalculator.computeVideoContainerSize(rootLayout);
        final int parentWidth = containerSize.x;
        final int parentHeight = containerSize.y;

        final VideoViewWidget video = videos.get(0);

        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(parentWidth, parentHeight);

        params.gravity = Gravity.CENTER;

        video.setLayoutParams(params);

        rootLayout.invalidate();
    }

    private static void renderMultipleVideos(FrameLayout rootLayout, List<VideoViewWidget> videos) {

        int viewCount = videos.size();

        Point containerSize = VideoSizeCalculator.computeVideoContainerSize(rootLayout);
        Point child = VideoSizeCalculator.computeChildViewSize(containerSize.x, containerSize.y);

        final int width = child.x;
        final int height = child.y;

        for (int i = 0; i < viewCount; i++) {
            final VideoViewWidget view = videos.get(i);
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.gravity = getGravity(i, viewCount);

            view.setLayoutParams(params);
        }
        rootLayout.invalidate();
    }

    private static int getGravity(int index, int viewCount) {
        int gravity;
        // Positions 0 and 1 form the top row, centred vertically when exactly two videos exist.
        // Position 2 sits bottom centre for three videos and bottom left for four, and position 3
        // sits bottom right. Anything beyond goes to the centre.
        switch (index) {
            case 0:
                gravity = Gravity.LEFT;
                if (viewCount == 2) {
                    gravity |= Gravity.CENTER_VERTICAL;
                }
                break;
            case 1:
                gravity = Gravity.RIGHT;
                if (viewCount == 2) {
                    gravity |= Gravity.CENTER_VERTICAL;
                }
                break;
            case 2:
                gravity = Gravity.BOTTOM;
                gravity |= viewCount <= 3 ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT;
                break;
            case 3:
                gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
            default:
                gravity = Gravity.CENTER;
                break;
        }
        return gravity;
    }

    private static void resizeMultipleViews(FrameLayout rootLayout, List<VideoViewWidget> videos) {

        final int viewCount = videos.size();

        Point containerSize = VideoSizeCalculator.computeVideoContainerSize(rootLayout);
        Point child = VideoSizeCalculator.computeChildViewSize(containerSize.x, containerSize.y);

        final int width = child.x;
        final int height = child.y;

        for (int i = 0; i < viewCount; i++) {
            final VideoViewWidget view = videos.get(i);
            // Editing the existing params keeps each view's gravity and margins; only the size
            // changes.
            FrameLayout.LayoutParams params = view.getLayoutParams();
            params.width = width;
            params.height = height;

            view.setLayoutParams(params);
        }
        rootLayout.invalidate();
    }
}
