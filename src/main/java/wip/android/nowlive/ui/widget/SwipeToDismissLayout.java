package wip.android.nowlive.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Layout that follows a horizontal drag and reports a dismiss when it is released more than a
 * third of its width away. Only horizontal drags beyond the touch threshold are taken from the
 * children. A disabled layout does not react.
 */
public class SwipeToDismissLayout extends FrameLayout {

    public interface OnDismissListener {
        void onDismiss();
    }

    private static final float DISMISS_WIDTH_FRACTION = 1 / 3f;

    private OnDismissListener mOnDismissListener;
    private int mDragTouchThreshold;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;

    public SwipeToDismissLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragTouchThreshold = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDragTouchThreshold(int dragTouchThreshold) {
        mDragTouchThreshold = dragTouchThreshold;
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    /**
     * Raw coordinates are used, because the layout itself moves with the drag.
     */
    private boolean isHorizontalDrag(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getRawX();
            mDownY = ev.getRawY();
            mDragging = false;
        } else if (!mDragging) {
            float dx = Math.abs(ev.getRawX() - mDownX);
            mDragging = dx > mDragTouchThreshold && dx > Math.abs(ev.getRawY() - mDownY);
        }
        return mDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isEnabled() && isHorizontalDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return super.onTouchEvent(ev);
        }
        boolean dragging = isHorizontalDrag(ev);
        float dx = ev.getRawX() - mDownX;
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (dragging && action == MotionEvent.ACTION_UP && mOnDismissListener != null
                    && Math.abs(dx) > getWidth() * DISMISS_WIDTH_FRACTION) {
                mOnDismissListener.onDismiss();
            } else {
                animate().translationX(0);
            }
        } else if (dragging) {
            setTranslationX(dx);
        }
        return true;
    }
}
