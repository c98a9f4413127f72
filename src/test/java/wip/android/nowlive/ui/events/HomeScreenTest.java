package wip.android.nowlive.ui.events;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wip.android.nowlive.NowLiveApplication;
import wip.android.nowlive.R;
import wip.android.nowlive.TestServer;

/** The app started as Android starts it shows the server's events on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    @After
    public void tearDown() {
        ((NowLiveApplication) RuntimeEnvironment.getApplication()).cleanup();
    }

    private static int rows(View screen, int containerId) {
        View container = screen.findViewById(containerId);
        RecyclerView list = container.findViewById(R.id.events_list);
        return container.getVisibility() == View.VISIBLE && list.getAdapter() != null
                ? list.getAdapter().getItemCount() : 0;
    }

    @Test
    public void homeShowsLiveUpcomingPastAndFeaturedEvents() {
        EventsScreen screen = Robolectric.buildActivity(EventsScreen.class).setup().get();
        View root = screen.getWindow().getDecorView();
        TestServer.waitFor(() -> rows(root, R.id.past_events_container) > 0);
        assertEquals(1, rows(root, R.id.live_events_container));
        assertEquals(1, rows(root, R.id.upcoming_events_container));
        assertEquals(2, rows(root, R.id.past_events_container));
        RecyclerView featured = root.findViewById(R.id.featured_events_list);
        assertEquals(View.VISIBLE, featured.getVisibility());
        assertEquals(2, featured.getAdapter().getItemCount());
    }
}
