/*
 * Exercises the app's core layer against the TestServer that AppTestCase starts: the settings
 * fetch and its reuse, event storage and the owned-event flag that login sets, REST error messages
 * and logout on a rejected token, VAST ads reached through a wrapper, and tracked events counted
 * by the views report. Each test starts asynchronous calls and then uses TestServer.waitFor to run
 * the main looper until the callback's effect shows. Request counts from TestServer.requests show
 * whether the server was contacted again. State carried between the steps of one test lives in the
 * app's singletons, which AppTestCase's tearDown cleans up after each test.
 */
package wip.android.nowlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import retrofit.client.Response;
import wip.android.nowlive.data.Event;
import wip.android.nowlive.data.Schedule;
import wip.android.nowlive.data.EventsManager;
import wip.android.nowlive.db.DatabaseManager;
import wip.android.nowlive.rest.RestCallback;
import wip.android.nowlive.rest.RestClient;
import wip.android.nowlive.rest.RestError;
import wip.android.nowlive.rest.model.EventsResponse;
import wip.android.nowlive.rest.model.LoginResponse;
import wip.android.nowlive.rest.model.UserResponse;
import wip.android.nowlive.trackers.WoopraJsonParser;
import wip.android.nowlive.trackers.WoopraReportFetcher;
import wip.android.nowlive.trackers.WoopraTrackerUtils;
import wip.android.nowlive.ui.videoplayer.AdsDownloader;
import wip.android.nowlive.util.NowlivePrefsManager;
import wip.android.nowlive.xml.AdsParser;
import wip.android.nowlive.xml.model.Ad;

/** The core layer against the stand-in server: settings, events storage, REST errors, ads, tracking. */
public class CoreLayerTest extends AppTestCase {

    /**
     * The Robolectric application, used as the context for the prefs calls and the views report
     * download.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Both outcomes go into the one reference, a parsed body on success and the RestError on
     * failure, so a test waits for non-null and then casts to the type it expects. Reusing a
     * reference keeps its earlier value until the next callback, which is why a second call must
     * wait on the expected type instead of on non-null.
     */
    private static <T> RestCallback<T> into(AtomicReference<Object> result) {
        return new RestCallback<T>() {
            @Override
            public void success(T t, Response response) {
                result.set(t);
            }

            @Override
            public void failure(RestError restError) {
                result.set(restError);
            }
        };
    }

    /**
     * The first half waits for the fetch that onCreate started. The second half calls setup again
     * and expects settingsFetched exactly once with no new GET /settings, so the settings just
     * fetched are reused instead of requested again.
     */
    @Test
    public void settingsAreFetchedThenReusedWithinTheMinute() {
        // NowLiveApplication.onCreate fetches the settings.
        TestServer.waitFor(() -> BuildInfo.getInstance().getTermsUrl() != null);
        assertTrue(BuildInfo.getInstance().getTermsUrl().endsWith("/static/pages/terms.html"));
        assertEquals("1.0.2", BuildInfo.getInstance().getDroidVersion());
        // A one-element array lets the anonymous callback count its calls.
        final int[] fetched = new int[1];
        // Request count taken before setup, so the assertion below can show that setup made no
        // request.
        long before = TestServer.requests("GET /settings");
        BuildInfo.setup(new BuildInfo.BuildInfoCallback() {
            @Override
            public void settingsFetched() {
                fetched[0]++;
            }

            @Override
            public void settingsError() {
            }
        });
        // The callback has already run by this point, with no looper time in between, so the
        // reused settings are delivered during setup itself.
        assertEquals(1, fetched[0]);
        assertEquals(before, TestServer.requests("GET /settings"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eventsAreStoredAndOwnedEventsKeepTheirFlag() throws Exception {
        // The flag is set by each success and reset before every later wait, so each wait sees a
        // new completion instead of an old one.
        final boolean[] done = new boolean[1];
        EventsManager.Callback callback = new EventsManager.Callback() {
            @Override
            public void onStartLoading() {
            }

            @Override
            public void success() {
                done[0] = true;
            }

            @Override
            public void failure() {
            }
        };
        // success fires once the server's list has been stored, so the database checks below wait
        // on done.
        EventsManager.getInstance().queryEvents(callback);
        TestServer.waitFor(() -> done[0]);
        DatabaseManager db = DatabaseManager.getInstance();
        // Jazz Night's channel comes without feeds; the events after it are stored too.
        assertEquals(6, db.getAllEvents().size());
        // Schedule days read back with their items: two, one without a name, and none.
        StringBuilder days = new StringBuilder();
        // Reads the schedule of the first channel in the event's sorted channel list.
        for (Schedule day : db.getEventById("ev_live_multi").getSortedChannelList().get(0).getScheduleList()) {
            days.append(day.getDay()).append(' ').append(day.getItemsList().size()).append(';');
        }
        assertEquals("Saturday 2;Sunday 1;Monday 0;", days.toString());

        AtomicReference<Object> login = new AtomicReference<>();
        RestClient.getApiService().login("demo@example.com", "demo1234", into(login));
        TestServer.waitFor(() -> login.get() != null);
        LoginResponse.Result result = ((LoginResponse) login.get()).getResult();
        // Reset before saving the login, because saveLoginData starts a new events query whose
        // success sets the flag again.
        done[0] = false;
        // Storing the user flags its events and makes the events manager query again.
        NowlivePrefsManager.saveLoginData(mContext, result.getUser(), result.getToken().getId());
        TestServer.waitFor(() -> done[0]);
        List<Event> mine = db.getMyEvents();
        assertEquals(1, mine.size());
        assertEquals("ev_past_paid", mine.get(0).getId());

        // Only the first match is checked: "jazz" finds ev_up_free first, and "building apps"
        // finds ev_past_free.
        assertEquals("ev_up_free", db.filterEventsByText("jazz").get(0).getId());
        assertEquals("ev_past_free", db.filterEventsByText("building apps").get(0).getId());

        // The server lists no events any more: only the user's own event stays stored.
        done[0] = false;
        // Reflection reaches the manager's private list callback, so an empty server answer can be
        // fed in directly without changing what the server returns.
        Field listed = EventsManager.class.getDeclaredField("mEventsListCallback");
        listed.setAccessible(true);
        ((RestCallback<EventsResponse>) listed.get(EventsManager.getInstance())).success(
                new Gson().fromJson("{\"result\":{\"count\":0,\"events\":[]}}", EventsResponse.class), null);
        TestServer.waitFor(() -> done[0]);
        // The owned event stays stored even though the empty list no longer names it, and it is
        // the only event left.
        assertEquals("ev_past_paid", db.getAllEvents().get(0).getId());
        assertEquals(1, db.getAllEvents().size());

        // Clearing the login drops the owned flag, so getMyEvents returns an empty list.
        NowlivePrefsManager.clearLoginData(mContext);
        assertTrue(db.getMyEvents().isEmpty());
    }

    @Test
    public void restErrorsCarryTheServerMessageAndABadTokenLogsOut() {
        AtomicReference<Object> login = new AtomicReference<>();
        // A wrong password comes back as a RestError that carries the server's message text.
        RestClient.getApiService().login("demo@example.com", "wrong", into(login));
        TestServer.waitFor(() -> login.get() != null);
        assertEquals("Wrong email or password", ((RestError) login.get()).getMessage());

        RestClient.getApiService().login("demo@example.com", "demo1234", into(login));
        // The reference still holds the RestError from the failed login, so this waits for a
        // LoginResponse instead of for non-null.
        TestServer.waitFor(() -> login.get() instanceof LoginResponse);
        // The real user is stored with a token the server rejects, so the next call fails on
        // authentication.
        NowlivePrefsManager.saveLoginData(mContext, ((LoginResponse) login.get()).getResult().getUser(), "stale");
        AtomicReference<Object> user = new AtomicReference<>();
        RestClient.getApiService().getUserInfo("user_demo", "stale", CoreLayerTest.<UserResponse>into(user));
        TestServer.waitFor(() -> user.get() != null);
        assertEquals("Invalid access_token", ((RestError) user.get()).getMessage());
        // The failure removed both the token and the user info, so the app counts as logged out.
        assertNull(NowlivePrefsManager.getAuthToken(mContext));
        assertNull(NowlivePrefsManager.getUserInfo(mContext));
    }

    @Test
    public void adsDownloaderFollowsTheWrapperAndMergesTracking() throws Exception {
        AtomicReference<Ad> result = new AtomicReference<>();
        // The downloader fetches wrapper.xml, follows it to its inline ad and merges both tracking
        // lists. Impressions hold the wrapper's and the inline ad's URLs, and firstQuartile and
        // complete hold two URLs each.
        new AdsDownloader(new AdsDownloader.AdDownloadCallback() {
            @Override
            public void adDownloadSuccess(Ad ad) {
                result.set(ad);
            }

            @Override
            public void adDownloadFailure() {
            }
        }).execute(TestServer.get().getBaseUrl() + "/static/vast/wrapper.xml");
        TestServer.waitFor(() -> result.get() != null);
        Ad ad = result.get();
        String base = TestServer.get().getBaseUrl();
        assertEquals(base + "/media/ad.mp4", ad.getMediaFile());
        assertEquals(base + "/static/pages/ad.html", ad.getClickThroughUrl());
        assertTrue(ad.getImpression().contains(base + "/ads/track?e=wrapper_impression"));
        assertTrue(ad.getImpression().contains(base + "/ads/track?e=impression"));
        assertEquals(2, ad.getFirstQuartile().size());
        assertEquals(2, ad.getComplete().size());

        // One parser, as for a wrapper chain: the second response gives its own media file.
        String vast = "<VAST><Ad><InLine><Creatives><Creative><Linear><MediaFiles><MediaFile type=\"video/mp4\""
                + " width=\"640\" height=\"360\">%s</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
        // One parser handles two documents in a row; the second result must give second.mp4, so a
        // media file found in the first parse does not carry over.
        AdsParser parser = new AdsParser();
        parser.parse(new ByteArrayInputStream(String.format(vast, "first.mp4").getBytes("UTF-8")));
        assertEquals("second.mp4", parser.parse(new ByteArrayInputStream(String.format(vast, "second.mp4").getBytes("UTF-8"))).getMediaFile());
    }

    @Test
    public void trackedEventsReachTheServerAndTheViewsReportCountsThem() {
        // The same event with the same title is sent twice, so the views report should count 2 for
        // the title.
        WoopraTrackerUtils.trackEvent("v_start", "title", "Core layer title");
        WoopraTrackerUtils.trackEvent("v_start", "title", "Core layer title");
        // Both checks sit in one wait because tracking is sent asynchronously: the report is
        // downloaded again on every pass until both track requests have arrived and the count
        // reads "2".
        TestServer.waitFor(() -> TestServer.requests("GET /woopra/track") >= 2
                && "2".equals(WoopraJsonParser.parseEventsViewsResult(
                        WoopraReportFetcher.downloadEventsViews(mContext)).get("Core layer title")));
    }
}
