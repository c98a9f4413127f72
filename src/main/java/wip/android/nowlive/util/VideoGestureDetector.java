/*
 * Turns the touch events of a video widget into drag and tap callbacks on one listener.
 * ACTION_DOWN records the touch point and the view's position. ACTION_MOVE, outside single-render
 * mode, moves the view once the finger passes a threshold and the listener agrees to a drag.
 * ACTION_UP either ends the drag or counts taps. Single and double taps are reported after the
 * double-tap timeout through a shared Handler, so a further tap can cancel a pending report.
 * onTouch must receive a gesture's events in order, because each step relies on the state the
 * previous one left.
 */
package wip.android.nowlive.util;

import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import wip.android.nowlive.BuildInfo;
import wip.android.nowlive.R;
import wip.android.nowlive.ui.videoplayer.PlayerManager;
import wip.android.nowlive.ui.widget.VideoViewWidget;

/**
 * Used to keep track of a user's touch of a {@link VideoViewWidget} and keeps track of drags of the
 * {@link VideoViewWidget}. Allows another class to register a {@link VideoGestureListener} which
 * will be notified of the {@link VideoViewWidget} touches and drags.
 */
public class VideoGestureDetector {

    private VideoGestureListener mListener;

    /**
     * Number of quick taps in the current sequence; it resets to 1 when the gap since the last tap
     * reaches the double-tap timeout.
     */
    private int mNumberOfTaps = 0;
    private long mLastTapTimeMs = 0;
    private long mTouchDownMs = 0;
    private PointF mDownPt = new PointF();
    private PointF mStartPt = new PointF();
    /**
     * Holds the pending single- or double-tap reports; clearing it with a null token drops all of
     * them at once.
     */
    Handler mHandler = new Handler();
    /**
     * Distance in pixels the finger must move, on either axis, before a drag can start.
     */
    private final float mMoveThreshold;
    private boolean mIsDrag;

    public VideoGestureDetector(VideoGestureListener listener) {
        mListener = listener;
        mMoveThreshold = BuildInfo.sApplication.getResources().getDimension(R.dimen.touch_move_threshold);
    }

    public boolean onTouch(final VideoViewWidget view, MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mTouchDownMs = System.currentTimeMillis();
                mDownPt.x = event.getX();
                mDownPt.y = event.getY();
                // mStartPt is the view's position in its parent, while mDownPt is in the view's
                // own coordinates.
                mStartPt = new PointF(view.getX(), view.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                if (!PlayerManager.getInstance().isSingleRenderMode()) {
                    // Event coordinates are relative to the view, and the view moves under the
                    // finger, so mv is the change since the last applied move. For example, down
                    // at x 50 with the view at 200, then a move to x 80 gives mv 30; the view goes
                    // to 230, and the finger is back at 50 within it.
                    PointF mv = new PointF(event.getX() - mDownPt.x, event.getY() - mDownPt.y);
                    // Either axis passing the threshold starts a drag, so a purely horizontal or
                    // vertical move starts one too. Once dragging, every move applies.
                    if (mIsDrag || (Math.abs(mv.x) > mMoveThreshold
                            || Math.abs(mv.y) > mMoveThreshold)) {
                        if (!mIsDrag) {
                            if (mListener != null) {
                                // The listener may refuse, in which case nothing moves and the
                                // threshold test runs again on the next move.
                                if (mListener.onStartVideoDrag(view)) {
                                    mIsDrag = true;
                                }
                            }
                        }
                        if (mIsDrag) {
                            view.setX((int) (mStartPt.x + mv.x));
                            view.setY((int) (mStartPt.y + mv.y));
                            // The new position becomes the base for the next move, because mv is
                            // only the latest change.
                            mStartPt = new PointF(view.getX(), view.getY());
                            if (mListener != null) mListener.onDragVideo(view);
                        }
                    }

                }
                break;
            case MotionEvent.ACTION_UP:

                if (mIsDrag) {
                    stopDragging(view);
                } else {
                    // Cancels any pending single or double report, so the tap counted below
                    // replaces it.
                    mHandler.removeCallbacksAndMessages(null);
                    // A press held longer than the tap timeout ends the tap sequence instead of
                    // counting as a tap.
                    if (System.currentTimeMillis() - mTouchDownMs
                            > ViewConfiguration.getTapTimeout()) {
                        //its a move, ignore
                        mNumberOfTaps = 0;
                        mLastTapTimeMs = 0;
                    } else {
                        if (mNumberOfTaps > 0
                                && (System.currentTimeMillis() - mLastTapTimeMs)
                                < ViewConfiguration.getDoubleTapTimeout()) {
                            mNumberOfTaps += 1;
                        } else {
                            mNumberOfTaps = 1;
                        }
                        mLastTapTimeMs = System.currentTimeMillis();
                        // A third tap is reported at once, since its pending double report was
                        // cleared above; a fourth quick tap reports nothing.
                        if (mNumberOfTaps == 3) {
                            Log.d("PlayerFragment", "onTouch : triple");
                            if (mListener != null) mListener.onTripleTap(view);
                        } else if (mNumberOfTaps == 2) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("PlayerFragment", "onTouch : double");
                                    if (mListener != null) mListener.onDoubleTap(view);
                                }
                            }, ViewConfiguration.getDoubleTapTimeout());
                        } else if (mNumberOfTaps == 1) {
                            // Delayed by the double-tap timeout too, so that a second tap within
                            // it replaces this with onDoubleTap.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("PlayerFragment", "onTouch : single");
                                    if (mListener != null) mListener.onSingleTap(view);
                                }
                            }, ViewConfiguration.getDoubleTapTimeout());
                        }
                    }
                }
                break;
            default:
                // ACTION_CANCEL and any other action end an active drag, so the listener still
                // gets onStopVideoDrag.
                if (mIsDrag) {
                    stopDragging(view);
                }
        }
        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }

    private void stopDragging(VideoViewWidget view) {
        mIsDrag = false;
        if (mListener != null) {
            Log.d("TripleGestureDetector", "onTouch : onStopVideoDrag");
            mListener.onStopVideoDrag(view);
        }
    }

    public boolean isDrag() {
        return mIsDrag;
    }

    /**
     * Interface definition of a callback to be invoked upon an action on a {@link VideoViewWidget}.
     */
    public interface VideoGestureListener {
        boolean onStartVideoDrag(VideoViewWidget view);
        void onDragVideo(VideoViewWidget view);
        void onStopVideoDrag(VideoViewWidget view);
        void onSingleTap(VideoViewWidget view);
        void onDoubleTap(VideoViewWidget view);
        void onTripleTap(VideoViewWidget view);
    }
}
