/*
 * Arranges up to four videos in a two-by-two grid and lets the user drag one video over another's
 * cell to trade places. Rendering and resizing share one cell size and give each list position a
 * fixed gravity, while a lone video fills the container instead. A drag leaves a placeholder in
 * the dragged video's starting cell, and cells are traded with that placeholder under the moving
 * view. On release the dragged view takes the placeholder's cell and the list is reordered from
 * the gravities, so list order matches screen position again.
 */
package wip.android.nowlive.ui.videoplayer.renderers;

import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wip.android.nowlive.ui.widget.VideoViewWidget;
import wip.android.nowlive.util.Rect;
import wip.android.nowlive.util.VideoSizeCalculator;

public class GridLayoutManager extends VideosLayoutManager {

    private static final int INVALID_VIDEO_IDX = -1;
    private static final int FIRST_VIDEO_IDX = 0;
    private static final int SECOND_VIDEO_IDX = 1;
    private static final int THIRD_VIDEO_IDX = 2;
    private static final int FOURTH_VIDEO_IDX = 3;
    /**
     * List index whose cell the placeholder last took, so onDrag swaps once per newly entered
     * cell; INVALID_VIDEO_IDX outside a drag.
     */
    private int mSwappedIdx = INVALID_VIDEO_IDX;

    public GridLayoutManager(FrameLayout rootLayout, FrameLayout videosContainer) {
        super(rootLayout, videosContainer);
    }

    @Override
    protected void renderChildViews(List<VideoViewWidget> videos) {
        final int viewCount = videos.size();
        // An empty list falls through both branches and leaves the layout unchanged.
        if (viewCount > 1) {
            renderMultipleVideos(videos);
        } else if (viewCount == 1) {
            renderOneVideo(videos);
        }
    }

    @Override
    protected void resizeChildViews(List<VideoViewWidget> videos) {
        final int viewCount = videos.size();
        if (viewCount > 1) {
            resizeMultipleViews(videos);
        } else if (viewCount == 1) {
            // A single video gets fresh full-container params here as well, so its gravity is
            // reset to CENTER.
            renderOneVideo(videos);
        }
    }

    private void renderOneVideo(List<VideoViewWidget> videos) {
        final Point containerSize = VideoSizeCalculator.computeVideoContainerSize(mRootLayout);
        final VideoViewWidget video = videos.get(FIRST_VIDEO_IDX);

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(containerSize.x,
                containerSize.y);
        params.gravity = Gravity.CENTER;

        video.setLayoutParams(params);
        mPrimaryMarker.setVisibility(View.GONE);

        mRootLayout.invalidate();
    }

    private void renderMultipleVideos(List<VideoViewWidget> videos) {
        final int viewCount = videos.size();
        final Point containerSize = VideoSizeCalculator.computeVideoContainerSize(mRootLayout);
        // Every cell gets the same size; only gravity places each cell in the container.
        final Point child = VideoSizeCalculator.computeChildViewSize(containerSize.x,
                containerSize.y);

        final int width = child.x;
        final int height = child.y;

        for (int index = 0; index < viewCount; index++) {
            VideoViewWidget view = videos.get(index);
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.gravity = getGravity(index, viewCount);

            // The second argument is true for even indexes 0 and 2 and false for odd ones.
            view.setLayoutParams(params, index % 2 == 0);

            if (view.isPrimary()) {
                // The marker takes the primary video's own params, so it sits over that cell.
                mPrimaryMarker.setLayoutParams(params);
                mPrimaryMarker.setVisibility(View.VISIBLE);
            }
        }
        mRootLayout.invalidate();
    }

    /**
     * Must stay in step with getIndexForGravity, because resetIndexes turns these gravities back
     * into list indexes.
     */
    private int getGravity(int index, int viewCount) {
        int gravity;
        // With two videos the gravities are LEFT|CENTER_VERTICAL and RIGHT|CENTER_VERTICAL; with
        // three, LEFT, RIGHT and BOTTOM|CENTER_HORIZONTAL; with four, LEFT, RIGHT, BOTTOM|LEFT and
        // BOTTOM|RIGHT. A fifth or later video gets CENTER, which getIndexForGravity does not map.
        switch (index) {
            case FIRST_VIDEO_IDX:
                gravity = Gravity.LEFT;
                if (viewCount == 2) {
                    gravity |= Gravity.CENTER_VERTICAL;
                }
                break;
            case SECOND_VIDEO_IDX:
                gravity = Gravity.RIGHT;
                if (viewCount == 2) {
                    gravity |= Gravity.CENTER_VERTICAL;
                }
                break;
            case THIRD_VIDEO_IDX:
                gravity = Gravity.BOTTOM;
                gravity |= viewCount <= 3 ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT;
                break;
            case FOURTH_VIDEO_IDX:
                gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
            default:
                gravity = Gravity.CENTER;
                break;
        }
        return gravity;
    }

    private void resizeMultipleViews(List<VideoViewWidget> videos) {
        final int viewCount = videos.size();
        final Point containerSize = VideoSizeCalculator.computeVideoContainerSize(mRootLayout);
        final Point child = VideoSizeCalculator.computeChildViewSize(containerSize.x,
                containerSize.y);

        final int width = child.x;
        final int height = child.y;

        for (int i = 0; i < viewCount; i++) {
            VideoViewWidget view = videos.get(i);
            // Editing the existing params keeps each view's gravity, including one changed by a
            // drag; only width and height follow the container.
            final FrameLayout.LayoutParams params = view.getLayoutParams();
            params.width = width;
            params.height = height;

            view.setLayoutParams(params, i % 2 == 0);

            if (view.isPrimary()) {
                // Resizing leaves the marker's visibility as the last render or drag set it.
                mPrimaryMarker.setLayoutParams(params);
            }
        }
        mRootLayout.invalidate();
    }

    @Override
    public boolean onStartDragging(VideoViewWidget draggingView, List<VideoViewWidget> videos) {
        // A start while a placeholder exists is ignored, so one drag creates only one placeholder.
        if (mDragReplaceView == null) {
            mDragReplaceView = new VideoViewWidget(draggingView.getContext());

            if (!draggingView.isPrimary()) {
                // The placeholder is unmuted only when the dragged video is primary.
                mDragReplaceView.mute();
            } else {
                mDragReplaceView.unmute();
            }

            mDragReplaceView.startDragging();

            // Using the dragged view's params puts the placeholder in the cell the drag started
            // from.
            mContainer.addView(mDragReplaceView, draggingView.getLayoutParams());

            mSwappedIdx = videos.indexOf(draggingView);
            draggingView.bringToFront();
        }
        return true;
    }

    @Override
    public void onStopDragging(VideoViewWidget draggingView, List<VideoViewWidget> videos) {
        super.onStopDragging(draggingView, videos);

        if (mDragReplaceView != null) {
            // Clearing translation snaps the view back to its layout position before it takes the
            // placeholder's cell.
            draggingView.setTranslationX(0.0f);
            draggingView.setTranslationY(0.0f);

            // The placeholder's params describe whichever cell it holds after any swaps, so the
            // dropped view lands there.
            draggingView.setLayoutParams(mDragReplaceView.getLayoutParams());

            mContainer.removeView(mDragReplaceView);
            mDragReplaceView = null;

            mContainer.invalidate();

            resetIndexes(videos);
        }
    }

    @Override
    public void onDrag(VideoViewWidget draggingView, List<VideoViewWidget> videos) {

        if (mDragReplaceView != null) {
            final Rect dragRect = new Rect(draggingView);
            final Rect replaceRect = new Rect(mDragReplaceView);

            // A new cell is looked for only after the dragged view's center leaves the
            // placeholder; the first other video it covers by center is taken.
            if (!dragRect.centerIntersects(replaceRect)) {
                for (VideoViewWidget video : videos) {
                    if (video != draggingView) {
                        final Rect videoRect = new Rect(video);
                        if (dragRect.centerIntersects(videoRect)) {
                            final int viewIndex = videos.indexOf(video);
                            // Skipping a repeat for the same index stops two cells from trading
                            // back and forth on every move event over one video.
                            if (mSwappedIdx != viewIndex) {
                                mSwappedIdx = viewIndex;
                                swapLayoutParams(video, mDragReplaceView);
                            }
                            break;
                        }
                    }
                }
            } else {
                // Pointing at the dragged view's own index, which no other video has, makes the
                // next cell entered count as new.
                mSwappedIdx = videos.indexOf(draggingView);
            }
        }
    }

    private void resetIndexes(List<VideoViewWidget> playingVideos) {
        // Example: if video 0 ends with BOTTOM|RIGHT and video 3 with LEFT, the map holds 3 to
        // video 0 and 0 to video 3, and the list swaps them. When two views share a gravity, the
        // later one wins that slot.
        mSwappedIdx = INVALID_VIDEO_IDX;
        final Iterator<VideoViewWidget> it = playingVideos.iterator();
        final Map<Integer, VideoViewWidget> indexes = new HashMap<>();
        while (it.hasNext()) {
            final VideoViewWidget video = it.next();
            final int index = getIndexForGravity(video.getLayoutParams().gravity);
            if (index != INVALID_VIDEO_IDX) {
                indexes.put(index, video);
            }
        }

        for (Integer i : indexes.keySet()) {
            playingVideos.set(i, indexes.get(i));
        }
    }

    /**
     * Accepts both the two-video forms with CENTER_VERTICAL and the three- and four-video forms,
     * covering each gravity getGravity produces for indexes 0 to 3.
     */
    private int getIndexForGravity(int gravity) {
        int index = INVALID_VIDEO_IDX;
        switch (gravity) {
            case (Gravity.LEFT | Gravity.CENTER_VERTICAL):
            case Gravity.LEFT:
                index = FIRST_VIDEO_IDX;
                break;
            case (Gravity.RIGHT | Gravity.CENTER_VERTICAL):
            case Gravity.RIGHT:
                index = SECOND_VIDEO_IDX;
                break;
            case (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM):
            case (Gravity.LEFT | Gravity.BOTTOM):
                index = THIRD_VIDEO_IDX;
                break;
            case (Gravity.RIGHT | Gravity.BOTTOM):
                index = FOURTH_VIDEO_IDX;
                break;
        }
        return index;
    }
}
