/*
 * Sizes the video widgets inside a container frame and keeps a primary-marker view laid over
 * whichever video is primary. A static factory picks the PIP or grid subclass from the player's
 * current render mode. The constructor looks up the marker views in the root layout and computes
 * the full-screen width reference. renderViews and resizeViews first size the container from the
 * root layout, then hand the list to the subclass. The drag hooks do nothing here so subclasses
 * can override them, and cleanUp drops the layout references.
 */
package wip.android.nowlive.ui.videoplayer.renderers;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

import wip.android.nowlive.R;
import wip.android.nowlive.ui.videoplayer.PlayerManager;
import wip.android.nowlive.ui.widget.VideoViewWidget;
import wip.android.nowlive.util.VideoSizeCalculator;

/****
 * {@link VideosLayoutManager} handles laying out all {@link VideoViewWidget}s in the screen.
 */
public abstract class VideosLayoutManager {
    protected FrameLayout mRootLayout;
    protected FrameLayout mContainer;
    protected View mPrimaryMarker;
    protected FrameLayout mPrimaryMarkerContainer;
    protected VideoViewWidget mDragReplaceView;

    /**
     * Both PIP render modes get a PIPLayoutManager; every other mode falls through to the grid
     * layout.
     */
    public static VideosLayoutManager getLayoutManager(FrameLayout rootLayout,
                                                       FrameLayout container) {
        VideosLayoutManager layoutManager;
        PlayerManager.RenderMode renderMode = PlayerManager.getInstance().getRenderMode();
        switch (renderMode) {
            case MODE_PIP_SINGLE:
            case MODE_PIP_MULTIPLE:
                layoutManager = new PIPLayoutManager(rootLayout, container);
                break;
            default:
                layoutManager = new GridLayoutManager(rootLayout, container);
                break;
        }
        return layoutManager;
    }

    protected abstract void renderChildViews(
            List<VideoViewWidget> videos);

    protected abstract void resizeChildViews(
            List<VideoViewWidget> videos);

    /**
     * The root layout must contain the primary_marker and marker_container views. The width
     * reference is read once here, from the root layout's resources and display metrics.
     */
    public VideosLayoutManager(FrameLayout rootLayout, FrameLayout container) {
        mRootLayout = rootLayout;
        mContainer = container;
        mPrimaryMarker = mRootLayout.findViewById(R.id.primary_marker);
        mPrimaryMarkerContainer = (FrameLayout) mRootLayout.findViewById(R.id.marker_container);
        computeFullScreenWidthRef();
    }

    public void renderViews(List<VideoViewWidget> videos) {
        resizeVideosContainer();
        renderChildViews(videos);
    }

    /**
     * The stored root layout is replaced before sizing, so the container size comes from the new
     * root, while the full-screen width reference keeps its constructor value.
     */
    public void resizeViews(FrameLayout rootLayout, List<VideoViewWidget> videos) {
        mRootLayout = rootLayout;
        resizeVideosContainer();
        resizeChildViews(videos);
    }

    // called when a video drag begins.
    public boolean onStartDragging(VideoViewWidget draggingView, List<VideoViewWidget> videos) {
        // The base version accepts every drag by returning true.
        return true;
    }

    // called when a video drag occurs.
    @SuppressWarnings("UnusedParameters")
    public void onDrag(VideoViewWidget draggingView, List<VideoViewWidget> videos) {
    }

    // called when a video drag is stopped.
    @SuppressWarnings("UnusedParameters")
    public void onStopDragging(VideoViewWidget draggingView, List<VideoViewWidget> videos) {
    }

    /**
     * Only the root and container references are cleared. renderViews and resizeViews both
     * dereference mContainer, so the manager is not laid out again after this.
     */
    public void cleanUp() {
        mRootLayout = null;
        mContainer = null;
    }

    private void resizeVideosContainer() {
        Point containerSize = VideoSizeCalculator.computeVideoContainerSize(mRootLayout);
        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) mContainer.getLayoutParams();
        containerParams.width = containerSize.x;
        containerParams.height = containerSize.y;
        mContainer.setLayoutParams(containerParams);
        // The marker container receives the very same LayoutParams object as the video container,
        // so the marker overlay matches the container's size.
        mPrimaryMarkerContainer.setLayoutParams(containerParams);
    }

    /**
     * Only gravity is exchanged, and each view keeps its own width and height. For example, a view
     * at TOP|LEFT and one at BOTTOM|RIGHT trade corners, and then the marker follows the primary
     * one.
     */
    protected void swapLayoutParams(VideoViewWidget view1, VideoViewWidget view2) {
        FrameLayout.LayoutParams layoutParams1 = view1.getLayoutParams();
        FrameLayout.LayoutParams layoutParams2 = view2.getLayoutParams();
        int gravity1 = layoutParams1.gravity;
        layoutParams1.gravity = layoutParams2.gravity;
        layoutParams2.gravity = gravity1;
        view1.setLayoutParams(layoutParams1);
        view2.setLayoutParams(layoutParams2);
        onVideosSwapped(view1, view2);
    }

    /**
     * The marker takes the primary view's LayoutParams instance, so it sits at the same gravity
     * and size. If neither view is primary, the marker stays where it is.
     */
    public void onVideosSwapped(VideoViewWidget view1, VideoViewWidget view2) {
        if (view1.isPrimary()) {
            mPrimaryMarker.setLayoutParams(view1.getLayoutParams());
        } else if (view2.isPrimary()) {
            mPrimaryMarker.setLayoutParams(view2.getLayoutParams());
        }
    }

    public void markVideoAsPrimary(VideoViewWidget video) {
        // The marker is shown only for a video narrower than the full-screen reference when not in
        // single render mode; otherwise a marker that is showing is hidden.
        if (isShowPrimaryMarker(video.getLayoutParams().width)) {
            mPrimaryMarker.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = video.getLayoutParams();
            mPrimaryMarker.setLayoutParams(params);
        } else if (mPrimaryMarker.isShown()) {
            mPrimaryMarker.setVisibility(View.GONE);
        }
    }

    /*****
     * Screen width minus the full-width threshold; a video at least this wide is treated as
     * full screen and gets no primary marker.
     */
    private int mFullScreenWidthRef;

    private void computeFullScreenWidthRef() {
        Resources resources = mRootLayout.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int fullScreenDimen = (int) resources.getDimension(R.dimen.player_full_width_threshold);
        // Example: a 1080-pixel-wide display with a 60-pixel threshold gives 1020, so a 1080-wide
        // video gets no marker while a 540-wide one does.
        mFullScreenWidthRef = metrics.widthPixels - fullScreenDimen;
    }

    public boolean isShowPrimaryMarker(int videoWidth) {
        return videoWidth < mFullScreenWidthRef
                && !PlayerManager.getInstance().isSingleRenderMode();
    }
}
