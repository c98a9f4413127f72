/*
 * Static helper that makes the first video fill the container and shows each later one as a
 * quarter-size tile down the right edge, with one margin between tiles. It builds the same layout
 * as PIPLayoutManager.resizeViews but does not mark the primary video. An empty list runs no
 * iterations and only invalidates. The class is marked deprecated and cannot be instantiated.
 */
package wip.android.nowlive.ui.videoplayer.renderers;

import android.graphics.Point;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.util.List;

import wip.android.nowlive.R;
import wip.android.nowlive.ui.widget.VideoViewWidget;
import wip.android.nowlive.util.VideoSizeCalculator;

@Deprecated
public class SplitViewRenderer {

    private static final int SIDE_VIEW_SIZE_RATIO = 4;

    private SplitViewRenderer() {
        //not called
    }

    public static void resizeViews(FrameLayout rootLayout, List<VideoViewWidget> videos) {

        Point containerSize = VideoSizeCalculator.computeVideoContainerSize(rootLayout);
        final int parentWidth = containerSize.x;
        final int parentHeight = containerSize.y;

        final int width = parentWidth / SIDE_VIEW_SIZE_RATIO;
        final int height = parentHeight / SIDE_VIEW_SIZE_RATIO;
        final int viewMargin = (int) rootLayout.getResources().getDimension(R.dimen.video_padding);

        int childCount = videos.size();
        int sideViewIndex = 0;
        for (int i = 0; i < childCount; i++) {
            VideoViewWidget video = videos.get(i);
            if (i == 0) {

                FrameLayout.LayoutParams layoutParams =
                        new FrameLayout.LayoutParams(parentWidth, parentHeight);
                layoutParams.gravity = Gravity.CENTER;

                video.setLayoutParams(layoutParams);

            } else {
                FrameLayout.LayoutParams layoutParams =
                        new FrameLayout.LayoutParams(width, height);
                layoutParams.gravity = Gravity.RIGHT;
                // Example: with 400 px tile height and an 8 px margin, the first tile's top margin
                // is 8 and the second's is 400 + 16 = 416.
                layoutParams.topMargin = (sideViewIndex * height) + ((sideViewIndex + 1) * viewMargin);
                layoutParams.rightMargin = viewMargin;
                sideViewIndex++;

                video.setLayoutParams(layoutParams);
                // Raising each tile keeps it drawn above the full-size first video.
                video.bringToFront();
            }
        }
        rootLayout.invalidate();
    }


}
