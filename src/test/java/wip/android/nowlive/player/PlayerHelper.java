package wip.android.nowlive.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import wip.android.nowlive.TestServer;
import wip.android.nowlive.ui.events.EventDetailsActivity;
import wip.android.nowlive.ui.videoplayer.PlayerActivity;
import wip.android.nowlive.ui.videoplayer.PlayerManager;
import wip.android.nowlive.ui.widget.VideoViewWidget;

/** The player tests' host side: streams the decoder knows, screens, touches, frames, look-ups. */
final class PlayerHelper {
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    private PlayerHelper() {
    }

    static String media(String name) {
        return TestServer.get().getBaseUrl() + "/media/" + name;
    }

    /** Tells the host's decoder about a stream of the stand-in server (duration in ms). */
    static ShadowMediaPlayer.MediaInfo addMedia(String name, int durationMs) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media(name)), info);
        return info;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static VideoViewWidget primary() {
        return PlayerManager.getInstance().getPrimaryVideo();
    }

    /** The primary video plays the named stream and its position has moved. */
    static boolean plays(String name) {
        VideoViewWidget v = primary();
        return v != null && v.getUrl() != null && v.getUrl().getUrl().equals(media(name)) && v.getCurrentPosition() > 0;
    }

    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(0, controller);
        return controller;
    }

    static ActivityController<EventDetailsActivity> details(String eventId) {
        return open(EventDetailsActivity.class, EventDetailsActivity.newIntent(eventId, RuntimeEnvironment.getApplication()));
    }

    /** The event's details, its preview playing firstMedia, then the controller's full-screen control. */
    static ActivityController<PlayerActivity> fullScreen(String eventId, String firstMedia) {
        ActivityController<EventDetailsActivity> details = details(eventId);
        TestServer.waitFor(() -> plays(firstMedia));
        tap(primary());
        find(details.get().getWindow().getDecorView(), "Full screen").performClick();
        Intent intent = shadowOf(details.get()).getNextStartedActivity();
        details.pause().stop();
        ActivityController<PlayerActivity> player = open(PlayerActivity.class, intent);
        TestServer.waitFor(() -> true);
        return player;
    }

    /**
     * count quick taps in the middle of the view, after a pause that starts a new tap sequence (the
     * gesture detector times taps by the wall clock), then lets the gesture callbacks run.
     */
    static void tap(View v, int count) {
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        for (int i = 0; i < count; i++) {
            press(v);
        }
        idle(400);
    }

    /** One quick touch in the middle of the view. */
    static void press(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
    }

    static void tap(View v) {
        tap(v, 1);
    }

    /** Draws frames for half a second, as the screen does, so animations such as drawer slides run. */
    static void frames(View root) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            root.draw(canvas);
            idle(16);
        }
    }

    /** The first view under v whose text or content description is label, or null. */
    static View find(View v, String label) {
        if (label.equals(String.valueOf(v.getContentDescription()))
                || v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static boolean requested(String request) {
        return TestServer.get().getRequestLog().contains("GET " + request);
    }

    /** Leaves the screens opened so far, newest first, and drops what they left in PlayerManager. */
    static void leave() {
        for (ActivityController<?> controller : OPENED) {
            controller.get().finish();
            controller.close();
        }
        OPENED.clear();
        // A video a screen left behind (e.g. handed to a full screen the test did not open) goes too.
        PlayerManager.getInstance().setPrimaryVideo(null);
        if (PlayerManager.getInstance().isFullScreen()) {
            PlayerManager.getInstance().toggleFullScreenMode();
        }
    }
}
