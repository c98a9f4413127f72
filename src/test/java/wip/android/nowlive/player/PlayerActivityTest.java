/*
 * Exercises PlayerActivity through PlayerHelper: a test opens an event's details screen, carries
 * its playing preview to full screen, and then works the drawers, render modes, taps, drags and
 * playback errors. It checks the VideoViewWidgets in R.id.videos_container and the state of the
 * PlayerManager singleton. Streams are registered with addMedia before a screen opens, so the
 * shadow media player knows their durations and can advance their positions. After each test,
 * leave closes every opened screen and clears PlayerManager's primary video and full-screen flag,
 * because the singleton outlives the screens.
 */
package wip.android.nowlive.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wip.android.nowlive.player.PlayerHelper.*;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import wip.android.nowlive.R;
import wip.android.nowlive.AppTestCase;
import wip.android.nowlive.TestServer;
import wip.android.nowlive.adapters.SocialItemAdapter;
import wip.android.nowlive.rest.model.SocialItem;
import wip.android.nowlive.ui.videoplayer.PlayerActivity;
import wip.android.nowlive.ui.videoplayer.PlayerManager;
import wip.android.nowlive.ui.widget.VideoViewWidget;
import wip.android.nowlive.util.NowlivePrefsManager;
import wip.android.nowlive.util.Rect;

/** The full-screen player: drawers, render modes, taps, dragging a video in, playback errors. */
public class PlayerActivityTest extends AppTestCase {

    @After
    public void leaveScreens() {
        // PlayerManager is shared by all tests, so every test ends by closing its screens and
        // resetting the manager.
        leave();
    }

    /** The festival event in full screen with its controls shown. */
    private static ActivityController<PlayerActivity> festival() {
        // All four festival streams are registered up front, because the drawers and render modes
        // may play any of them.
        for (String name : new String[] {"main_wide.mp4", "main_close.mp4", "side_wide.mp4", "side_crowd.mp4"}) {
            addMedia(name, 600000);
        }
        ActivityController<PlayerActivity> player = fullScreen("ev_live_multi", "main_wide.mp4");
        // Tapping the primary video shows the player controls, which the tests click next.
        tap(primary());
        return player;
    }

    /**
     * The toggle is clicked and frames are drawn so the drawer's slide animation finishes before
     * the container is returned and searched.
     */
    private static View openDrawer(View root, int toggle, int drawer) {
        root.findViewById(toggle).performClick();
        frames(root);
        return root.findViewById(drawer);
    }

    /**
     * Children are listed in container order, and each one is cast, so the container must hold
     * only VideoViewWidgets.
     */
    private static List<VideoViewWidget> videos(View root) {
        ViewGroup container = root.findViewById(R.id.videos_container);
        List<VideoViewWidget> videos = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            videos.add((VideoViewWidget) container.getChildAt(i));
        }
        return videos;
    }

    @Test
    public void drawersPlayTheChosenRowAndShareSocialItems() {
        PlayerActivity player = festival().get();
        View root = player.getWindow().getDecorView();
        View left = openDrawer(root, R.id.btn_open_left_drawer, R.id.left_drawer_container);
        assertTrue(find(left, "Today").isShown() && find(left, "Schedule").isShown());
        ((View) find(left, "Close").getParent()).performClick();
        TestServer.waitFor(() -> plays("main_close.mp4"));
        assertEquals(1, videos(root).size());

        // Back closes the open drawer without finishing the screen; the frames let it slide shut
        // before the right drawer opens.
        player.onBackPressed();
        frames(root);
        View right = openDrawer(root, R.id.btn_open_right_drawer, R.id.right_drawer_container);
        // Social items arrive from the server, so the wait lasts until the "musicfan" item is laid
        // out.
        TestServer.waitFor(() -> find(right, "musicfan") != null);
        find(right, "Share").performClick();
        Intent share = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share starts an ACTION_SEND intent whose text begins with the item's text.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("What a start to the festival!"));

        // New items replace the list: a share tapped before the next layout shares nothing.
        View shareButton = find(right, "Share");
        ((SocialItemAdapter) ((RecyclerView) right.findViewById(R.id.recycler)).getAdapter()).addItems(
                Collections.singletonList(new Gson().fromJson("{\"text\":\"Encore!\"}", SocialItem.class)));
        // The button was captured before addItems replaced the list and before a new layout, so
        // clicking it starts no activity.
        shareButton.performClick();
        assertNull(shadowOf(player).getNextStartedActivity());
    }

    @Test
    public void turnedScreenKeepsOneOfEachDrawerWithItsItemsAndRows() {
        ActivityController<PlayerActivity> player = festival();
        View right = openDrawer(player.get().getWindow().getDecorView(), R.id.btn_open_right_drawer, R.id.right_drawer_container);
        TestServer.waitFor(() -> find(right, "musicfan") != null);
        // The social drawer's view made anew shows the items it was given.
        FragmentManager fragments = player.get().getSupportFragmentManager();
        Fragment social = fragments.findFragmentById(R.id.right_drawer_container);
        // Detaching and attaching rebuilds the fragment's view; the new view's adapter still holds
        // the two items it loaded.
        fragments.beginTransaction().detach(social).commitNow();
        fragments.beginTransaction().attach(social).commitNow();
        assertEquals(2, ((RecyclerView) social.getView().findViewById(R.id.recycler)).getAdapter().getItemCount());

        // recreate stands for turning the device. Afterwards the left drawer container must hold
        // exactly one child, so the drawer fragment is not added twice.
        player.recreate();
        View root = player.get().getWindow().getDecorView();
        // A condition that is already true makes waitFor run the main looper once, for one 20 ms
        // step.
        TestServer.waitFor(() -> true);
        assertEquals(1, ((ViewGroup) root.findViewById(R.id.left_drawer_container)).getChildCount());
        tap(primary());
        View left = openDrawer(root, R.id.btn_open_left_drawer, R.id.left_drawer_container);
        assertTrue(find(left, "Past days").isShown());
        ((View) find(left, "Close").getParent()).performClick();
        TestServer.waitFor(() -> plays("main_close.mp4"));
    }

    @Test
    public void aModeChangeWithNothingPlayingAndVideoRects() {
        PlayerManager manager = PlayerManager.getInstance();
        // cleanUp empties the manager, so the grid mode is set with no URLs playing and the switch
        // back to single mode has nothing to move.
        manager.cleanUp();
        manager.setRenderMode(PlayerManager.RenderMode.MODE_GRID_MULTIPLE);
        assertFalse(manager.hasPlayingUrls());
        manager.setSingleRenderMode();

        // Rects in screen coordinates: overlapping views intersect, a small view's center lies in a large one.
        View large = new View(RuntimeEnvironment.getApplication());
        large.layout(0, 0, 100, 100);
        View overlapping = new View(RuntimeEnvironment.getApplication());
        overlapping.layout(50, 50, 150, 150);
        View small = new View(RuntimeEnvironment.getApplication());
        small.layout(0, 50, 20, 70);
        // Large covers 0–100 and overlapping covers 50–150 on both axes, so they share the square
        // 50–100. Small's center is (10, 60), which lies inside large.
        assertTrue(new Rect(large).intersects(new Rect(overlapping)));
        assertTrue(new Rect(small).centerIntersects(new Rect(large)));
    }

    @Test
    public void renderModesChosenVideosAndTaps() throws Exception {
        PlayerActivity player = festival().get();
        View root = player.getWindow().getDecorView();
        // The grid shows all four festival streams; the first two are laid out with gravity LEFT
        // and RIGHT.
        find(root, "Grid").performClick();
        TestServer.waitFor(() -> videos(root).size() == 4);
        assertEquals(Gravity.LEFT, videos(root).get(0).getLayoutParams().gravity);
        assertEquals(Gravity.RIGHT, videos(root).get(1).getLayoutParams().gravity);

        VideoViewWidget second = videos(root).get(1);
        // One tap makes the second video primary and takes primary from the first.
        tap(second);
        assertTrue(second.isPrimary() && !videos(root).get(0).isPrimary());
        find(root, "Picture in picture").performClick();
        assertEquals(PlayerManager.RenderMode.MODE_PIP_MULTIPLE, PlayerManager.getInstance().getRenderMode());

        VideoViewWidget third = videos(root).get(2);
        // Three quick taps on the third video remove it from the player, leaving three.
        tap(third, 3);
        assertEquals(3, videos(root).size());
        assertFalse(videos(root).contains(third));
        View left = openDrawer(root, R.id.btn_open_left_drawer, R.id.left_drawer_container);
        ((ViewGroup) left.findViewById(R.id.recycler)).getChildAt(4).performClick();
        TestServer.waitFor(() -> videos(root).size() == 4);
        assertEquals(third.getUrl(), videos(root).get(3).getUrl());
        player.onBackPressed();
        frames(root);
        // A double tap on the second video leaves it alone on screen playing main_close, and the
        // mode becomes MODE_PIP_SINGLE.
        tap(second, 2);
        assertEquals(1, videos(root).size());
        assertTrue(plays("main_close.mp4"));
        assertEquals(PlayerManager.RenderMode.MODE_PIP_SINGLE, PlayerManager.getInstance().getRenderMode());

        // A double tap at an everyday pace, 150 ms apart, is no single tap first.
        find(root, "Grid").performClick();
        TestServer.waitFor(() -> videos(root).size() == 4);
        VideoViewWidget last = videos(root).get(3);
        // The gesture detector times taps by the wall clock, so this real pause starts a new tap
        // sequence, as tap does.
        Thread.sleep(400);
        press(last);
        // After 150 ms the first press has not yet counted as a single tap, so the video is not
        // primary.
        idle(150);
        assertFalse(last.isPrimary());
        press(last);
        // The second press completes a double tap, which leaves the last video alone on screen as
        // primary.
        idle(400);
        assertEquals(1, videos(root).size());
        assertTrue(last.isPrimary());
    }

    @Test
    public void longPressOnDrawerRowDragsAVideoOntoThePlayer() {
        // The player limit is two, so the drag ends with two videos on screen.
        NowlivePrefsManager.saveMaxPlayers(2);
        View root = festival().get().getWindow().getDecorView();
        View left = openDrawer(root, R.id.btn_open_left_drawer, R.id.left_drawer_container);
        // A long press on the Crowd row starts a drag and is handled; a second video is already in
        // the container.
        assertTrue(((View) find(left, "Crowd").getParent()).performLongClick());
        assertEquals(2, videos(root).size());
        // Every video receives DRAG_STARTED for all videos first, then DRAG_ENDED, the order in
        // which a drag delivers its events.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENDED}) {
            for (VideoViewWidget video : videos(root)) {
                video.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).build());
            }
        }
        // The wait lasts until the new video's position moves, and then checks its stream and that
        // the manager counts it as playing.
        TestServer.waitFor(() -> videos(root).get(1).getCurrentPosition() > 0);
        assertEquals(media("side_crowd.mp4"), videos(root).get(1).getUrl().getUrl());
        assertTrue(PlayerManager.getInstance().urlIsPlaying(videos(root).get(1).getUrl()));
        // A long press on the Close row is not handled, and the count stays at two.
        assertFalse(((View) find(left, "Close").getParent()).performLongClick());
        assertEquals(2, videos(root).size());
    }

    @Test
    public void decoderFailureLowersThePlayerLimitOtherErrorsRetryThenOfferReplay() {
        View root = festival().get().getWindow().getDecorView();
        // Registering side_crowd again replaces its info with one that reports an error 500 ms in.
        // side_wide throws an IOException when its source is set.
        addMedia("side_crowd.mp4", 600000).scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_SYSTEM);
        ShadowMediaPlayer.addException(DataSource.toDataSource(media("side_wide.mp4")), new IOException("unreachable"));
        find(root, "Grid").performClick();
        TestServer.waitFor(() -> videos(root).size() == 3);
        // The side_crowd failure lowers the stored limit from four players to three, and the
        // message names both numbers.
        assertEquals(3, NowlivePrefsManager.getMaxPlayers());
        assertNotNull(find(root, "4 videos were playing, but this device can play only 3 at a time."));

        // side_wide, which cannot be reached, stays as the third video, showing the error text and
        // the replay button.
        VideoViewWidget failed = videos(root).get(2);
        assertEquals(media("side_wide.mp4"), failed.getUrl().getUrl());
        assertTrue(find(failed, "This video cannot be played.").isShown());
        assertTrue(failed.findViewById(R.id.btn_replay).isShown());
    }

    @Test
    public void pastDaysAndOneChannelDrawers() {
        addMedia("rock_1.mp4", 600000);
        addMedia("rock_2.mp4", 600000);
        // A past paid event with one channel, opened in full screen on rock_1.
        View root = fullScreen("ev_past_paid", "rock_1.mp4").get().getWindow().getDecorView();
        tap(primary());
        View left = openDrawer(root, R.id.btn_open_left_drawer, R.id.left_drawer_container);
        // This event's drawer hides "Past days", and the Part two row switches to rock_2.
        assertFalse(find(left, "Past days").isShown());
        ((View) find(left, "Part two").getParent()).performClick();
        TestServer.waitFor(() -> plays("rock_2.mp4"));
        // The first event's screens are closed before the second opens, so PlayerManager holds
        // nothing from them.
        leave();

        addMedia("ad.mp4", 1000);
        addMedia("marathon.mp4", 600000);
        addMedia("marathon_finish.mp4", 600000);
        // ad.mp4 is a 1 s pre-roll, so it ends soon after the screen is recreated.
        ActivityController<PlayerActivity> marathon = fullScreen("ev_live_ad", "ad.mp4");
        // Turned while the ad plays: only the new screen goes on when the ad ends.
        long socials = TestServer.requests("/events/ev_live_ad/social");
        marathon.recreate();
        root = marathon.get().getWindow().getDecorView();
        tap(primary());
        find(root, "Play").performClick(); // the turned screen starts paused
        TestServer.waitFor(() -> plays("marathon.mp4") && TestServer.requests("/events/ev_live_ad/social") > socials);
        // An extra 300 ms gives a second request time to appear if the old screen had also carried
        // on.
        idle(300);
        assertEquals(socials + 1, TestServer.requests("/events/ev_live_ad/social"));
        tap(primary());
        // For this event the controls show no toggle for the social drawer.
        assertFalse(root.findViewById(R.id.btn_open_right_drawer).isShown());
        left = openDrawer(root, R.id.btn_open_left_drawer, R.id.left_drawer_container);
        ((ViewGroup) left.findViewById(R.id.recycler)).getChildAt(1).performClick();
        TestServer.waitFor(() -> plays("marathon_finish.mp4"));
    }
}
