package wip.android.nowlive.util;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

import wip.android.nowlive.ui.videoplayer.PlayerManager;

/**
 * Used to listen to orientation changes via {@link OrientationEventListener}. The listener detects
 * when the device orientation no longer matches the initial orientation and toggles the full
 * screen mode of the {@link PlayerManager}.
 */

public class OrientationEventTracker extends OrientationEventListener {

    private boolean mSafeToNotify; // Set once the device reports the initial orientation, so that
                                   // only a real change away from it triggers a notification.
    private int mInitialOrientation;

    private static final String TAG = "OrientationEventTracker";
    private static final int SENSOR_PORT_VALUE = 180;
    private static final int PORT_VALUE = 0;
    private static final int LAND_VALUE = 90;
    private static final int SENSOR_LAND_VALUE = 270;

    private static final int THRESHOLD = 20;

    /**
     * orientation is a Configuration.ORIENTATION_* constant, not degrees; a value other than
     * LANDSCAPE or PORTRAIT never arms the tracker, so it never notifies.
     */
    public OrientationEventTracker(Context context, int orientation) {
        super(context);
        mInitialOrientation = orientation;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // The listener reports ORIENTATION_UNKNOWN (-1) when the device lies flat, so negative
        // readings are ignored.
        if (orientation < 0) return;
        // Arms only once the sensor agrees with the initial configuration, so a reading taken
        // before the device settles can't toggle full screen straight away.
        if (!mSafeToNotify && mInitialOrientation == Configuration.ORIENTATION_LANDSCAPE
                && isLandscape(orientation)) {
            mSafeToNotify = true;
        } else if (!mSafeToNotify && mInitialOrientation == Configuration.ORIENTATION_PORTRAIT
                && isPortrait(orientation)) {
            mSafeToNotify = true;
        }
        if (mSafeToNotify) {
            if (mInitialOrientation == Configuration.ORIENTATION_PORTRAIT &&
                    isLandscape(orientation)) {
                notifyOrientationChanged();
            } else if (mInitialOrientation == Configuration.ORIENTATION_LANDSCAPE &&
                    isPortrait(orientation)) {
                notifyOrientationChanged();
            }
        }
    }

    private void notifyOrientationChanged() {
        // Fires once: the listener disables itself and disarms, so re-enabling needs the initial
        // orientation reached again before another toggle.
        disable();
        mSafeToNotify = false;
        PlayerManager.getInstance().toggleFullScreenMode();
    }

    /**
     * Within THRESHOLD degrees of 90 or 270; e.g. 75 gives diff 15, landscape; 115 gives 25, not.
     */
    private boolean isLandscape(int orientation) {
        int diff = Math.abs(orientation - LAND_VALUE);
        int sensorDiff = Math.abs(orientation - SENSOR_LAND_VALUE);
        return diff <= THRESHOLD || sensorDiff <= THRESHOLD;
    }

    /**
     * Portrait is near 0 (on either side) or 180; e.g. 15, 355 and 190 all count.
     */
    private boolean isPortrait(int orientation) {
        int diff = Math.abs(orientation + PORT_VALUE);
        diff = Math.min(diff, 360 - diff);
        int sensorDiff = Math.abs(orientation - SENSOR_PORT_VALUE);
        return diff <= THRESHOLD || sensorDiff <= THRESHOLD;
    }
}
