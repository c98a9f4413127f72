/*
 * Tests the event details screen, opened from the home screen through the EventsScreenTest
 * helpers: startHome loads the lists, shown scrolls a row into view, and openDetails builds the
 * activity from the intent the click started. The first test covers an upcoming paid event: its
 * texts and price hint, the list of other events, the calendar reminder with and without a
 * calendar app, and a new fetch of the event after the clock moves on. The second test covers a
 * live event's gallery and pager, closing the screen with a swipe, and a past event, which hides
 * its date and reminder and lists other videos.
 */
package wip.android.nowlive.ui.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wip.android.nowlive.ui.events.EventsScreenTest.count;
import static wip.android.nowlive.ui.events.EventsScreenTest.dialog;
import static wip.android.nowlive.ui.events.EventsScreenTest.installApp;
import static wip.android.nowlive.ui.events.EventsScreenTest.openDetails;
import static wip.android.nowlive.ui.events.EventsScreenTest.shown;
import static wip.android.nowlive.ui.events.EventsScreenTest.startHome;
import static wip.android.nowlive.ui.events.EventsScreenTest.text;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import wip.android.nowlive.R;
import wip.android.nowlive.AppTestCase;
import wip.android.nowlive.TestServer;
import wip.android.nowlive.db.DatabaseManager;

public class EventDetailsTest extends AppTestCase {

    @Test
    public void upcomingEventShowsDateReminderPriceAndRefreshes() throws Exception {
        EventsScreen screen = startHome();
        shown(screen.findViewById(R.id.featured_events_list), 1).performClick();
        EventDetailsActivity details = openDetails(screen);
        assertEquals("Championship Final", text(details, R.id.event_name));
        assertEquals("The season decider, live and in full.", text(details, R.id.event_description));
        // The date must read like "Saturday, June 14", and the view must be visible as well as
        // filled.
        assertTrue(text(details, R.id.event_date).matches("\\w+day, \\w+ \\d+") && details.findViewById(R.id.event_date).isShown());
        // A 12-hour time with AM or PM, such as "7:30 PM".
        assertTrue(text(details, R.id.event_time).matches("\\d+:\\d\\d [AP]M") && details.findViewById(R.id.event_time).isShown());
        assertTrue(text(details, R.id.buy_hint).contains("4.99"));
        // count gives 0 while the list or its adapter is missing, so this polls safely until the
        // five other events are bound.
        TestServer.waitFor(() -> count(details.findViewById(R.id.other_events_view).findViewById(R.id.events_list)) == 5);

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app: startActivity throws
        details.findViewById(R.id.tv_reminder).performClick();
        TestServer.waitFor(() -> dialog() != null);
        assertEquals(details.getString(R.string.txt_calendar_not_found), dialog().getContentView().getText().toString());
        // checkActivities stays on for the rest of the test, so the second click starts an
        // activity only because this registers a handler for ACTION_INSERT with the calendar event
        // MIME type.
        installApp(Intent.ACTION_INSERT, null, "vnd.android.cursor.item/event");
        details.findViewById(R.id.tv_reminder).performClick();
        Intent insert = shadowOf(details).getNextStartedActivity();
        assertEquals("Championship Final", insert.getStringExtra(CalendarContract.Events.TITLE));

        String fetch = "GET /events/ev_up_paid";
        // Fetches of this event are counted before the clock moves, so the wait below needs a new
        // request and is not met by earlier ones.
        long before = TestServer.get().getRequestLog().stream().filter(r -> r.startsWith(fetch)).count();
        // Runs every main-looper task posted for the next 61 seconds; the test expects one of them
        // to fetch the event again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TestServer.waitFor(() -> TestServer.get().getRequestLog().stream().filter(r -> r.startsWith(fetch)).count() > before);
    }

    @Test
    public void galleryVodsAndSwipeToDismiss() {
        EventsScreen screen = startHome();
        shown(screen.findViewById(R.id.featured_events_list), 0).performClick();
        EventDetailsActivity details = openDetails(screen);
        RecyclerView gallery = details.findViewById(R.id.gallery_list);
        // Both the bound rows and the stored event must show two gallery images.
        TestServer.waitFor(() -> gallery.getChildCount() == 2);
        assertEquals(2, DatabaseManager.getInstance().getEventById("ev_live_multi").getGalleryList().size());
        // The second image is clicked, so the pager must open on index 1.
        gallery.getChildAt(1).performClick();
        GalleryActivity pager = Robolectric.buildActivity(GalleryActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.viewpager)).getCurrentItem());

        View root = details.findViewById(R.id.root);
        // Each event shares the down time t. The finger moves 290 px to the right but only 5 px
        // down within 150 ms, so the gesture is a horizontal swipe that should close the screen.
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 105, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 300, 105, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 300, 105, 0));
        assertTrue(details.isFinishing());

        // Row 0 of the past list is the past event asserted below.
        shown(screen.findViewById(R.id.past_events_container).findViewById(R.id.events_list), 0).performClick();
        EventDetailsActivity past = openDetails(screen);
        assertEquals("Rock Legends Concert", text(past, R.id.event_name));
        assertTrue(!past.findViewById(R.id.event_date).isShown() && !past.findViewById(R.id.tv_reminder).isShown());
        assertEquals(2, count(past.findViewById(R.id.other_videos_list)));
    }
}
