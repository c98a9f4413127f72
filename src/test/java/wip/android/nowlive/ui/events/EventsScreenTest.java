/*
 * Tests the launcher screen, EventsScreen, and holds static helpers that EventDetailsTest and
 * MainActivityTest import. The helpers poll with TestServer.waitFor, find views and list rows by
 * their text, count adapter items, build the activity that a click started, register handler apps
 * in the shadow package manager, and clear BuildInfo's settings timestamp by reflection. The tests
 * cover the offline dialog and its retry, the update dialog, the home lists and featured strip,
 * the drawer pages (feedback mail, help pages with back navigation and tel/mailto links), search
 * with view counts, and My events before and after login. newerVersionShowsUpdateDialog changes a
 * server setting and restores it in its finally block.
 */
package wip.android.nowlive.ui.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import wip.android.nowlive.BuildInfo;
import wip.android.nowlive.R;
import wip.android.nowlive.AppTestCase;
import wip.android.nowlive.TestServer;
import wip.android.nowlive.db.DatabaseManager;
import wip.android.nowlive.rest.model.User;
import wip.android.nowlive.trackers.WoopraTrackerUtils;
import wip.android.nowlive.ui.account.LoginActivity;
import wip.android.nowlive.ui.search.EventsSearchActivity;
import wip.android.nowlive.util.NowlivePrefsManager;

public class EventsScreenTest extends AppTestCase {

    static MaterialDialog dialog() {
        // This is the latest dialog recorded by Robolectric, or null if none has been shown; it
        // throws ClassCastException if the latest dialog is not a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The first view under root showing exactly this text. */
    static View findText(View root, String text) {
        // The search is depth-first, checking a view before its children and the children in index
        // order. The match is exact, with no trimming. Only views that are attached count, so
        // RecyclerView rows scrolled out of view are not found.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list row that shows the text. */
    static View row(View list, String text) {
        View row = findText(list, text);
        // The loop climbs to the view whose parent is the RecyclerView, which is the item view.
        // The text must be showing inside a RecyclerView row: when findText gives null, the first
        // getParent call throws.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Clicks the list row that shows the text. */
    static void clickRow(View list, String text) {
        row(list, text).performClick();
        // The condition holds at once, so the click's caller goes on only after whatever waitFor
        // does before its first check.
        TestServer.waitFor(() -> true);
    }

    /** The row at the position, scrolled into view. */
    static View shown(RecyclerView list, int position) {
        // scrollToPosition only requests a scroll. The holder exists once layout has run, which is
        // why the wait comes before the lookup.
        list.scrollToPosition(position);
        TestServer.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static int count(View list) {
        // A null view or a missing adapter counts as 0, so waits can poll before the list exists.
        // A non-null view that is not a RecyclerView throws ClassCastException.
        RecyclerView.Adapter<?> adapter = list == null ? null : ((RecyclerView) list).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The launcher screen with its events loaded from the server. */
    static EventsScreen startHome() {
        EventsScreen screen = Robolectric.buildActivity(EventsScreen.class).setup().get();
        // The past list getting rows is taken as the sign that the events have arrived from the
        // server.
        TestServer.waitFor(() -> screen.findViewById(R.id.past_events_container) != null
                && count(screen.findViewById(R.id.past_events_container).findViewById(R.id.events_list)) > 0);
        return screen;
    }

    /** Opens the details screen that the activity has just started. */
    static EventDetailsActivity openDetails(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each call builds the activity
        // from the next intent that was started.
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        TestServer.waitFor(() -> true);
        return details;
    }

    static String text(Activity activity, int id) {
        // This throws if the id is missing or is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Registers an app that handles the intent filter's action and schemes. */
    static void installApp(String action, String scheme, String type) throws Exception {
        // The component is named after the action, so apps for different actions do not collide;
        // for example, ACTION_SENDTO gives "org.example.android.intent.action.SENDTO".
        ComponentName app = new ComponentName("org.example." + action, "org.example.Handler");
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents passed to startActivity only match filters that have CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        if (type != null) {
            filter.addDataType(type);
        }
        // A second call for the same action keeps one activity and adds another filter to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** Forgets the cached settings, so the next screen fetches them again. */
    static void expireSettings() throws Exception {
        // The field is private, hence setAccessible. Setting it to 0 on the singleton makes the
        // settings look stale.
        java.lang.reflect.Field stamp = BuildInfo.class.getDeclaredField("mFetchTimestamp");
        stamp.setAccessible(true);
        stamp.setLong(BuildInfo.getInstance(), 0);
    }

    @Test
    public void offlineShowsDialogAndFinishesWhenStillOffline() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, the screen treats the device as offline; the dialog exists right
        // after setup, with no wait.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        EventsScreen screen = Robolectric.buildActivity(EventsScreen.class).setup().get();
        assertEquals(screen.getString(R.string.internet_unavailable), dialog().getContentView().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming while still offline closes the screen.
        assertTrue(screen.isFinishing());

        // The new screen is also built while offline and shows the dialog again. The network
        // becomes a connected Wi-Fi only before the button is pressed, so that press retries and
        // loads the events.
        EventsScreen retried = Robolectric.buildActivity(EventsScreen.class).setup().get();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        TestServer.waitFor(() -> count(retried.findViewById(R.id.past_events_container).findViewById(R.id.events_list)) > 0);
        assertFalse(retried.isFinishing());
    }

    @Test
    public void newerVersionShowsUpdateDialog() throws Exception {
        // The version is set above the app's 1.0.2, and the cached settings are expired so the
        // screen fetches them again rather than reusing them.
        TestServer.get().setSetting("droidVersion", "9.9");
        expireSettings();
        try {
            EventsScreen screen = Robolectric.buildActivity(EventsScreen.class).setup().get();
            // The settings arrive asynchronously, so the dialog is awaited.
            TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null);
            assertEquals(screen.getString(R.string.update_available), dialog().getContentView().getText().toString());
            MaterialDialog first = dialog();
            first.getActionButton(DialogAction.POSITIVE).performClick();
            Intent store = shadowOf(screen).getNextStartedActivity();
            // The positive button opens the app's store page and closes the screen.
            assertEquals("market://details?id=wip.android.nowlive", store.getDataString());
            assertTrue(screen.isFinishing());

            EventsScreen other = Robolectric.buildActivity(EventsScreen.class).setup().get();
            // The dialog is compared by identity to wait for the second screen's own dialog rather
            // than the first one.
            TestServer.waitFor(() -> dialog() != first);
            dialog().getActionButton(DialogAction.NEGATIVE).performClick();
            assertTrue(other.isFinishing());
        } finally {
            // Puts back the normal version and expires the settings again, so later tests fetch
            // 1.0.2.
            TestServer.get().setSetting("droidVersion", "1.0.2");
            expireSettings();
        }
    }

    @Test
    public void homeShowsEventRowsAndOpensDetails() {
        EventsScreen screen = startHome();
        View live = screen.findViewById(R.id.live_events_container);
        View upcoming = screen.findViewById(R.id.upcoming_events_container);
        View past = screen.findViewById(R.id.past_events_container);
        // The counts are 1 live, 1 upcoming, 2 past and 2 featured events, as served by
        // TestServer.
        assertEquals(1, count(live.findViewById(R.id.events_list)));
        assertEquals(1, count(upcoming.findViewById(R.id.events_list)));
        assertEquals(2, count(past.findViewById(R.id.events_list)));
        assertEquals(2, count(screen.findViewById(R.id.featured_events_list)));
        assertEquals("Live events", ((TextView) live.findViewById(R.id.category_title)).getText().toString());

        ((RecyclerView) upcoming.findViewById(R.id.events_list)).getChildAt(0).performClick();
        assertEquals("Jazz Night", text(openDetails(screen), R.id.event_name));

        ((RecyclerView) screen.findViewById(R.id.featured_events_list)).getChildAt(0).performClick();
        assertEquals(EventDetailsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The list's view made anew for the same fragment shows the featured strip again.
        FragmentManager fm = screen.getSupportFragmentManager();
        // commitNow runs each step at once. Detaching destroys the fragment's view and attaching
        // builds a new one, which must fill the featured strip again.
        Fragment events = fm.findFragmentById(R.id.container);
        fm.beginTransaction().detach(events).commitNow();
        fm.beginTransaction().attach(events).commitNow();
        TestServer.waitFor(() -> count(screen.findViewById(R.id.featured_events_list)) == 2);
    }

    @Test
    public void drawerOpensPagesFeedbackAndVersion() throws Exception {
        EventsScreen screen = startHome();
        View drawer = screen.findViewById(R.id.fragment_drawer);
        // Drawer position 7 holds the version row. After it, the list is scrolled back to 0
        // because clickRow only sees rows that are attached.
        assertEquals("1.0.2", ((TextView) shown((RecyclerView) drawer, 7).findViewById(R.id.text_right)).getText());
        shown((RecyclerView) drawer, 0);

        // With no app for mailto, the screen shows the not-found message. After installApp, the
        // same click starts a mailto intent.
        clickRow(drawer, "Feedback");
        assertEquals(screen.getString(R.string.txt_email_app_not_found), dialog().getContentView().getText().toString());
        installApp(Intent.ACTION_SENDTO, "mailto", null);
        clickRow(drawer, "Feedback");
        assertEquals("mailto:support@eventsapp.example", shadowOf(screen).getNextStartedActivity().getDataString());

        clickRow(drawer, "Help");
        WebView web = screen.findViewById(R.id.web_view);
        // Help pages load from TestServer's base URL under /static/pages/.
        String base = TestServer.get().getBaseUrl() + "/static/pages/";
        assertEquals(base + "faq.html", web.getUrl());
        // With two history entries, back goes to the FAQ page instead of finishing the screen.
        shadowOf(web).pushEntryToHistory(base + "faq.html");
        shadowOf(web).pushEntryToHistory(base + "support.html"); // the page's Support link
        screen.onBackPressed();
        assertEquals(base + "faq.html", web.getUrl());
        assertFalse(screen.isFinishing());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // tel and mailto links are taken over by the client (it returns true) and start a dial or
        // mail intent instead of loading in the page.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:5550100"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@example.com"));
        assertEquals("mailto:help@example.com", shadowOf(screen).getNextStartedActivity().getDataString());

        clickRow(drawer, "Terms of service");
        assertEquals(base + "terms.html", ((WebView) screen.findViewById(R.id.web_view)).getUrl());
        clickRow(drawer, "Privacy policy");
        assertEquals(base + "privacy.html", ((WebView) screen.findViewById(R.id.web_view)).getUrl());
        clickRow(drawer, "Home");
        View past = screen.findViewById(R.id.past_events_container);
        // past is read once, before the wait, so the lambda keeps checking that same view object.
        // The null check covers Home not yet showing the lists when it was read.
        TestServer.waitFor(() -> past != null && count(past.findViewById(R.id.events_list)) == 2);
    }

    @Test
    public void searchFindsStoredEventsWithViewCounts() {
        // The playback is recorded by the server before search opens, so Jazz Night must show
        // exactly "1 views".
        WoopraTrackerUtils.trackEvent("v_start", "title", "Jazz Night"); // one playback in the report
        TestServer.waitFor(() -> TestServer.get().getTrackedEvents().toString().contains("title=Jazz Night"));
        EventsScreen screen = startHome();
        shadowOf(screen).clickMenuItem(R.id.action_search);
        EventsSearchActivity search = Robolectric.buildActivity(EventsSearchActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        TextView field = search.findViewById(R.id.search_src_text);
        View results = search.findViewById(R.id.results_list);

        field.setText("free"); // Jazz Night and Tech Talk say it in their text
        // Both conditions are polled together because the view counts can arrive after the rows.
        TestServer.waitFor(() -> count(results) == 2 && "1 views".equals(views(results, "Jazz Night")));
        // Tech Talk only needs some count in the same format.
        assertTrue(views(results, "Tech Talk").matches("\\d+ views"));
        field.setText("nothing like this");
        TestServer.waitFor(() -> search.findViewById(R.id.empty).isShown());
        field.setText("marathon"); // by name
        TestServer.waitFor(() -> count(results) == 1 && findText(results, "City Marathon Live") != null);
        assertFalse(search.findViewById(R.id.empty).isShown());

        // Choosing a result closes search and opens that event's details.
        clickRow(results, "City Marathon Live");
        assertTrue(search.isFinishing());
        assertEquals(EventDetailsActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myEventsShowsOwnedEventsOrAsksForLogin() {
        EventsScreen screen = startHome();
        View drawer = screen.findViewById(R.id.fragment_drawer);
        clickRow(drawer, "My events");
        // Without a login, My events sends the user to login.
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // logged in as the demo user, whose stored profile does not list the events yet
        User demo = new Gson().fromJson("{\"_id\":\"user_demo\",\"email\":\"demo@example.com\"}", User.class);
        // Saves the user and token, as after a login; the stored user has no events list yet.
        NowlivePrefsManager.saveLoginData(screen, demo, "demo-token");
        // The new user makes the home screen reload its events first.
        TestServer.waitFor(() -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // Going Home before the refreshed user arrives: it is stored all the same.
        row(drawer, "My events").performClick();
        // Running the transactions now makes each fragment switch finish before the next click.
        screen.getSupportFragmentManager().executePendingTransactions();
        row(drawer, "Home").performClick();
        screen.getSupportFragmentManager().executePendingTransactions();
        // The server's copy of the user, with its events list, must have been stored.
        TestServer.waitFor(() -> NowlivePrefsManager.getUserInfo(screen).getEvents() != null);

        clickRow(drawer, "My events");
        GridView grid = screen.findViewById(R.id.my_events_grid);
        TestServer.waitFor(() -> findText(grid, "Rock Legends Concert") != null);
        ((View) findText(grid, "Rock Legends Concert").getParent()).performClick();
        // Gallery fetches are counted before the details open, so the wait below measures only
        // this screen's fetches.
        long galleries = TestServer.requests("/events/ev_past_paid/gallery");
        assertEquals("Rock Legends Concert", text(openDetails(screen), R.id.event_name));
        // The refetched details (the second gallery fetch) keep the event among the user's own.
        TestServer.waitFor(() -> TestServer.requests("/events/ev_past_paid/gallery") == galleries + 2);
        // The user's own events in the database must still start with this event after the
        // refetch.
        assertEquals("ev_past_paid", DatabaseManager.getInstance().getMyEvents().get(0).getId());
    }

    /** The views count shown in the result row of the event. */
    static String views(View results, String name) {
        View row = findText(results, name);
        // The row found is the name TextView. The views count is looked up under its parent; the
        // result is null when the name is not showing.
        return row == null ? null : ((TextView) ((View) row.getParent()).findViewById(R.id.event_views)).getText().toString();
    }
}
