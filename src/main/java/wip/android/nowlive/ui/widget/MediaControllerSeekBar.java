/*
 * A SeekBar whose touch handling can be switched off, so it can still show progress while the user
 * is kept from seeking.
 */
package wip.android.nowlive.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class MediaControllerSeekBar extends SeekBar {

    private boolean mSeekEnabled = true;

    public MediaControllerSeekBar(Context context) {
        super(context);
    }

    public MediaControllerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaControllerSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MediaControllerSeekBar(Context context, AttributeSet attrs, int defStyleAttr,
                                  int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // When seeking is disabled, the event is reported as handled without reaching SeekBar, so
        // the thumb never moves. Otherwise SeekBar's normal handling decides.
        return !mSeekEnabled || super.onTouchEvent(event);
    }

    public void setSeekEnabled(boolean seekEnabled) {
        mSeekEnabled = seekEnabled;
    }
}
