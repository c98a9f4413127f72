/*
 * Tests MainActivity, whose single grid holds the featured strip and then a header and rows for
 * each of the live, upcoming and past sections. The test checks the section layout, then the event
 * id passed to the details screen, both from the served data and from an adapter built directly
 * without past events. It then opens the Help page from the drawer and checks WebViewActivity
 * after recreation and through two presses of back.
 */
package wip.android.nowlive.ui.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wip.android.nowlive.ui.events.EventsScreenTest.clickRow;
import static wip.android.nowlive.ui.events.EventsScreenTest.count;
import static wip.android.nowlive.ui.events.EventsScreenTest.shown;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import wip.android.nowlive.BuildInfo;
import wip.android.nowlive.R;
import wip.android.nowlive.AppTestCase;
import wip.android.nowlive.TestServer;
import wip.android.nowlive.adapters.EventListAdapter;
import wip.android.nowlive.db.DatabaseManager;
import wip.android.nowlive.ui.WebViewActivity;

public class MainActivityTest extends AppTestCase {

    @Test
    public void gridShowsSectionsAndDrawerOpensWebPages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = main.findViewById(R.id.events_list);
        // featured row, then the live, upcoming and past headers with their events
        TestServer.waitFor(() -> count(grid) == 8);
        assertEquals(2, count(shown(grid, 0).findViewById(R.id.recycler)));
        String[] headers = {"Live events", "Upcoming events", "Previous events"};
        for (int i = 0; i < 3; i++) {
            // Headers sit at 1 + 2i, which gives positions 1, 3 and 5, because each of the first
            // two sections has one event; the past events fill positions 6 and 7.
            assertEquals(headers[i], ((TextView) shown(grid, 1 + 2 * i).findViewById(R.id.category_title)).getText());
        }
        shown(grid, 2).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        // The event id travels as an extra named after the details class plus "#KEY_EVENT_ID".
        assertEquals("ev_live_ad", details.getStringExtra(EventDetailsActivity.class.getName() + "#KEY_EVENT_ID"));
        // Live and upcoming events without past ones: the live row still opens the live event.
        EventListAdapter noPast = new EventListAdapter(Arrays.asList(DatabaseManager.getInstance().getEventById("ev_live_ad"),
                DatabaseManager.getInstance().getEventById("ev_up_free")), true);
        noPast.setupIndexes(1, 1, 0);
        grid.setAdapter(noPast);
        shown(grid, 2).performClick();
        details = shadowOf(main).getNextStartedActivity();
        assertEquals("ev_live_ad", details.getStringExtra(EventDetailsActivity.class.getName() + "#KEY_EVENT_ID"));

        // The FAQ URL comes from the fetched settings, so Help is clicked only after it is known.
        TestServer.waitFor(() -> BuildInfo.getInstance().getFaqUrl() != null);
        clickRow(main.findViewById(R.id.fragment_drawer), "Help");
        Intent page = shadowOf(main).getNextStartedActivity();
        // Turned (recreated): one page, the restored one.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().recreate().get();
        // After recreation, the container must hold a single WebView.
        assertEquals(1, ((ViewGroup) web.findViewById(R.id.container)).getChildCount());
        WebView view = web.findViewById(R.id.web_view);
        String faq = TestServer.get().getBaseUrl() + "/static/pages/faq.html";
        assertEquals(faq, view.getUrl());
        shadowOf(view).pushEntryToHistory(faq);
        shadowOf(view).pushEntryToHistory(faq + "#top");
        // The first back goes from the "#top" entry to the FAQ page. The second back has no
        // history left, so it finishes the screen.
        web.onBackPressed();
        assertEquals(faq, view.getUrl());
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }
}
