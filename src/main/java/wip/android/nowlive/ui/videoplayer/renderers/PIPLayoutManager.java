/*
 * Lays videos out picture-in-picture: the first video in the list fills the container and the
 * others are small tiles stacked down its right edge. Only a tile can be dragged. Starting a drag
 * promotes that tile to list position 0 at once, moves the former full-screen video into the
 * tile's slot, and leaves a muted placeholder in the full-screen area. On release the placeholder
 * is removed, and the dragged view is animated up to the container size with zero translation; the
 * whole list is then rendered again. mResizeAnimation tracks that animation so a new drop or
 * cleanUp can cancel it.
 */
package wip.android.nowlive.ui.videoplayer.renderers;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.List;

import wip.android.nowlive.R;
import wip.android.nowlive.ui.widget.VideoViewWidget;
import wip.android.nowlive.util.VideoSizeCalculator;

public class PIPLayoutManager extends VideosLayoutManager {

    /**
     * Each tile is one quarter of the container in both width and height.
     */
    private static final int SIDE_VIEW_SIZE_RATIO = 4;
    private AnimatorSet mResizeAnimation;

    public PIPLayoutManager(FrameLayout rootView, FrameLayout videosContainer) {
        super(rootView, videosContainer);
    }

    @Override
    protected void renderChildViews(List<VideoViewWidget> videos) {
        resizeViews(videos);
    }

    @Override
    protected void resizeChildViews(List<VideoViewWidget> videos) {
        resizeViews(videos);
    }

    @SuppressLint("RtlHardcoded")
    private void resizeViews(List<VideoViewWidget> videos) {
        Point containerSize = VideoSizeCalculator.computeVideoContainerSize(mRootLayout);
        final int parentWidth = containerSize.x;
        final int parentHeight = containerSize.y;

        final int width = parentWidth / SIDE_VIEW_SIZE_RATIO;
        final int height = parentHeight / SIDE_VIEW_SIZE_RATIO;
        final int viewMargin = (int) mRootLayout.getResources().
                getDimension(R.dimen.video_padding);

        int childCount = videos.size();

        // An empty list returns before any view is touched.
        if (childCount == 0) {
            return;
        }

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
                // Tiles stack top to bottom with one margin above each. With a 1200x800 container
                // and a 16 px margin, tiles are 300x200, and the first two get top margins of 16
                // and 200 + 32 = 232.
                layoutParams.topMargin = (sideViewIndex * height) +
                        ((sideViewIndex + 1) * viewMargin);
                layoutParams.rightMargin = viewMargin;
                sideViewIndex++;

                video.setLayoutParams(layoutParams);
                // Raising each tile keeps it drawn above the full-screen video.
                video.bringToFront();
            }

            if (video.isPrimary()) {
                markVideoAsPrimary(video);
            }
        }
    }

    @Override
    public boolean onStartDragging(VideoViewWidget draggingView, List<VideoViewWidget> videos) {
        final int dragIndex = videos.indexOf(draggingView);
        // The full-screen video at position 0 cannot be dragged; returning false reports that no
        // drag started.
        if (dragIndex != 0) {
            if (mDragReplaceView == null) {
                mDragReplaceView = new VideoViewWidget(draggingView.getContext());
                mDragReplaceView.startDragging();
                mDragReplaceView.mute();

                VideoViewWidget fullScreenVideo = videos.get(0);

                // The placeholder copies the full-screen video's params, so it fills the main area
                // while the tile moves.
                mContainer.addView(mDragReplaceView, fullScreenVideo.getLayoutParams());

                // The list is swapped now rather than at release, so the dragged view already
                // counts as the full-screen video.
                videos.set(0, draggingView);
                videos.set(dragIndex, fullScreenVideo);

                final FrameLayout.LayoutParams dragParams = draggingView.getLayoutParams();

                final FrameLayout.LayoutParams fullScreenParams;
                // The FrameLayout.LayoutParams copy constructor exists only from API 19, so older
                // versions rebuild the tile's size, gravity and top and right margins by hand.
                // Either way the displaced video gets its own params object.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    fullScreenParams = new FrameLayout.LayoutParams(dragParams.width,
                            dragParams.height, dragParams.gravity);
                    fullScreenParams.topMargin = dragParams.topMargin;
                    fullScreenParams.rightMargin = dragParams.rightMargin;
                } else {
                    fullScreenParams = new FrameLayout.LayoutParams(dragParams);
                }

                fullScreenVideo.setLayoutParams(fullScreenParams);

                // A primary dragged tile hides the marker while it moves; a primary displaced
                // video takes the marker with it into the tile slot.
                if (draggingView.isPrimary()) {
                    mPrimaryMarker.setVisibility(View.GONE);
                } else if (fullScreenVideo.isPrimary()) {
                    mPrimaryMarker.setLayoutParams(fullScreenParams);
                }

                // Tiles are raised first and the dragged view last, so it draws above everything.
                for (int i = 1; i < videos.size(); i++) {
                    videos.get(i).bringToFront();
                }
                draggingView.bringToFront();
            }
            return true;
        }

        return false;
    }

    @Override
    public void onStopDragging(VideoViewWidget draggingView, List<VideoViewWidget> videos) {
        super.onStopDragging(draggingView, videos);
        mContainer.removeView(mDragReplaceView);
        mDragReplaceView = null;

        resizeDraggedView(draggingView, videos);
    }

    private void resizeFinished(List<VideoViewWidget> videos) {
        renderViews(videos);
        mResizeAnimation = null;
    }

    private void resizeDraggedView(final VideoViewWidget draggingView, final List<VideoViewWidget>
            videos) {
        // Targets come from the container's size at release time.
        final int targetHeight = mContainer.getHeight();
        final int targetWidth = mContainer.getWidth();

        ValueAnimator widthAnim = ValueAnimator.ofInt(draggingView.getMeasuredWidth(),
                targetWidth);
        widthAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                final int val = (Integer) valueAnimator.getAnimatedValue();
                final FrameLayout.LayoutParams layoutParams = draggingView.getLayoutParams();
                layoutParams.width = val;
                draggingView.setLayoutParams(layoutParams);
            }
        });

        ValueAnimator heightAnim = ValueAnimator.ofInt(draggingView.getMeasuredHeight(),
                targetHeight);
        heightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                final int val = (Integer) valueAnimator.getAnimatedValue();
                final FrameLayout.LayoutParams layoutParams = draggingView.getLayoutParams();
                layoutParams.height = val;
                draggingView.setLayoutParams(layoutParams);
            }
        });

        final ObjectAnimator transX = ObjectAnimator.ofFloat(draggingView, View.TRANSLATION_X,
                draggingView.getTranslationX(), 0.0f);
        final ObjectAnimator transY = ObjectAnimator.ofFloat(draggingView, View.TRANSLATION_Y,
                draggingView.getTranslationY(), 0.0f);

        // A resize still running from an earlier drop is cancelled before a new one replaces it.
        if (mResizeAnimation != null) {
            mResizeAnimation.cancel();
        }

        mResizeAnimation = new AnimatorSet();
        mResizeAnimation.setInterpolator(new DecelerateInterpolator());
        mResizeAnimation.playTogether(widthAnim, heightAnim, transX, transY);
        // All four animators run together for 500 ms with deceleration.
        mResizeAnimation.setDuration(500L).start();
        mResizeAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Translations are forced to exactly zero before the final render lays out the
                // list.
                draggingView.setTranslationX(0.0f);
                draggingView.setTranslationY(0.0f);
                resizeFinished(videos);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled animation only clears the field and skips the re-render.
                mResizeAnimation = null;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    @Override
    public void cleanUp() {
        // Any running resize animation is cancelled and dropped before the base class cleans up.
        if (mResizeAnimation != null) {
            mResizeAnimation.cancel();
            mResizeAnimation = null;
        }
        super.cleanUp();
    }
}
