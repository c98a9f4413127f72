/*
 * Exercises the preview player on EventDetailsActivity: a pre-roll ad with its VAST tracking
 * before the stream, immediate playback of feeds and recordings, an image for upcoming events,
 * handing the playing video to PlayerActivity and getting it back, full screen opened by
 * accelerometer readings, and v_start/v_end tracking with watch time. Each test registers its
 * streams, opens the details screen through PlayerHelper and waits on the server's request log or
 * tracked events. An accelerometer is added before each test, and leave closes the screens after
 * it.
 */
package wip.android.nowlive.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wip.android.nowlive.player.PlayerHelper.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import wip.android.nowlive.R;
import wip.android.nowlive.AppTestCase;
import wip.android.nowlive.TestServer;
import wip.android.nowlive.trackers.WoopraJsonParser;
import wip.android.nowlive.trackers.WoopraReportFetcher;
import wip.android.nowlive.ui.events.EventDetailsActivity;
import wip.android.nowlive.ui.videoplayer.PlayerActivity;
import wip.android.nowlive.ui.widget.VideoViewWidget;

/** The preview player on the event details screen, full screen from it, and playback analytics. */
public class PreviewPlayerTest extends AppTestCase {

    /** The device has the accelerometer that the screens' orientation trackers listen to. */
    @Before
    public void addAccelerometer() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // turnDevice sends its readings to this sensor, found as the default accelerometer.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @After
    public void leaveScreens() {
        leave();
    }

    @Test
    public void preRollAdPlaysFirstWithItsTrackingThenTheStream() {
        // The ad lasts 4 s, which sets the idle times below.
        addMedia("ad.mp4", 4000);
        addMedia("marathon.mp4", 600000);
        Activity activity = details("ev_live_ad").get();
        TestServer.waitFor(() -> plays("ad.mp4") && requested("/ads/track?e=impression"));
        // The preview fetched the wrapper and then the inline document it points to.
        assertTrue(requested("/static/vast/wrapper.xml") && requested("/static/vast/inline.xml"));

        View learnMore = activity.findViewById(R.id.tv_ad_click);
        // Learn more opens the ad's click-through page as the data of the started intent.
        learnMore.performClick();
        assertEquals(TestServer.get().getBaseUrl() + "/static/pages/ad.html",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Idling 4.5 s runs past the 4 s ad, so the quartile and complete trackers fire and the
        // stream starts.
        idle(4500);
        TestServer.waitFor(() -> plays("marathon.mp4") && requested("/ads/track?e=firstQuartile")
                && requested("/ads/track?e=midpoint") && requested("/ads/track?e=thirdQuartile")
                && requested("/ads/track?e=complete") && requested("/ads/track?e=wrapper_complete"));
        // The learn-more link is hidden once the stream takes over.
        assertEquals(View.GONE, learnMore.getVisibility());
    }

    @Test
    public void feedOrVodPlaysAtOnceWithoutAdAndUpcomingShowsImage() {
        addMedia("main_wide.mp4", 600000);
        addMedia("tech_talk.mp4", 600000);
        details("ev_live_multi");
        // A live event with feeds and a past event play at once, with no ad in between.
        TestServer.waitFor(() -> plays("main_wide.mp4"));
        leave();
        details("ev_past_free");
        TestServer.waitFor(() -> plays("tech_talk.mp4"));
        leave();

        // An upcoming event shows its image, and no video becomes primary.
        Activity upcoming = details("ev_up_free").get();
        TestServer.waitFor(() -> upcoming.findViewById(R.id.event_icon) != null
                && upcoming.findViewById(R.id.event_icon).isShown());
        assertNull(primary());
    }

    /**
     * x and y form the gravity vector: (0, 9.8) is upright and (9.8, 0) is on its side.
     */
    private static void turnDevice(float x, float y) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, 0}).build());
    }

    @Test
    public void fullScreenTakesTheVideoOverAndBackReturnsIt() {
        addMedia("main_wide.mp4", 600000);
        ActivityController<EventDetailsActivity> details = details("ev_live_multi");
        Activity activity = details.get();
        TestServer.waitFor(() -> plays("main_wide.mp4"));
        VideoViewWidget video = primary();
        tap(video);
        // The full-screen intent is captured, and details is paused and stopped as it would be
        // when another screen covers it.
        find(activity.getWindow().getDecorView(), "Full screen").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        details.pause().stop();
        ActivityController<PlayerActivity> player = open(PlayerActivity.class, intent);
        // The same widget is moved into the player's container and keeps playing.
        assertSame(player.get().findViewById(R.id.videos_container), video.getParent());
        assertTrue(plays("main_wide.mp4"));

        // Back finishes the player; details is then restarted, receives a cancelled result and
        // resumes, and the widget returns under video_container.
        player.get().onBackPressed();
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();
        details.restart();
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        details.resume();
        assertSame(activity.findViewById(R.id.video_container), ((View) video.getParent()).getParent());
        assertTrue(plays("main_wide.mp4"));

        // Going from upright to on its side opens full screen again.
        turnDevice(0, 9.8f);
        turnDevice(9.8f, 0);
        assertEquals(PlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A reading tilted slightly left of upright still counts as upright, so turning the device
     * afterwards opens full screen.
     */
    @Test
    public void turningAPhoneHeldUprightButTiltedLeftOpensFullScreen() {
        addMedia("main_wide.mp4", 600000);
        Activity activity = details("ev_live_multi").get();
        TestServer.waitFor(() -> plays("main_wide.mp4"));
        turnDevice(0.85f, 9.76f); // the listener reads 355 degrees
        turnDevice(9.8f, 0);
        assertEquals(PlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The last call of the event for the title that reached the tracking service, or null. */
    private static Map<String, String> tracked(String event, String title) {
        // Later matches replace earlier ones, so the most recent call wins.
        Map<String, String> last = null;
        for (Map<String, String> params : TestServer.get().getTrackedEvents()) {
            if (event.equals(params.get("event")) && title.equals(params.get("title"))) {
                last = params;
            }
        }
        return last;
    }

    /** Pauses the primary video from its controller; returns the interval of the title's v_end tracked after the first skipped calls. */
    private static int pauseForWatchTime(Activity activity, String title, int skipped) {
        // The tap shows the controls so Pause can be clicked; the wait lasts until the title's
        // latest v_end sits at or past index skipped, which ignores v_end calls from earlier
        // tests.
        tap(primary());
        find(activity.getWindow().getDecorView(), "Pause").performClick();
        TestServer.waitFor(() -> TestServer.get().getTrackedEvents().indexOf(tracked("v_end", title)) >= skipped);
        return Integer.parseInt(tracked("v_end", title).get("interval"));
    }

    @Test
    public void playbackSendsStartAndEndWithWatchTimeAndTheViewsReportCountsIt() {
        addMedia("tech_talk.mp4", 600000);
        // The number of events tracked so far, so that only a v_end sent in this test counts.
        int ends = TestServer.get().getTrackedEvents().size();
        Activity activity = details("ev_past_free").get();
        TestServer.waitFor(() -> plays("tech_talk.mp4") && tracked("v_start", "Tech Talk") != null);
        // Three seconds of play before the pause make the interval at least 3.
        idle(3000);
        assertTrue(pauseForWatchTime(activity, "Tech Talk", ends) >= 3);
        Map<String, String> views = WoopraJsonParser.parseEventsViewsResult(WoopraReportFetcher.downloadEventsViews(activity));
        assertTrue(Integer.parseInt(views.get("Tech Talk")) >= 1);
    }

    @Test
    public void theAdHandOverKeepsCountingAndStoppingTheStreamSendsOneEndForAll() {
        addMedia("ad.mp4", 4000);
        addMedia("marathon.mp4", 600000);
        int ends = TestServer.get().getTrackedEvents().size();
        Activity activity = details("ev_live_ad").get();
        TestServer.waitFor(() -> plays("ad.mp4") && tracked("v_start", "City Marathon Live") != null);
        // 4.5 s of ad and then 3 s of stream; an interval of at least 7 means one v_end covers the
        // ad and the stream together.
        idle(4500);
        TestServer.waitFor(() -> plays("marathon.mp4"));
        idle(3000);
        assertTrue(pauseForWatchTime(activity, "City Marathon Live", ends) >= 7);
    }
}
