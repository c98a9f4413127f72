/*
 * Hosts the video player for one event, whose id arrives as an intent extra and is looked up in
 * the local database, and keeps the screen on while it runs. If an ad is playing, the activity
 * only registers as an ad listener and waits; otherwise, or once the ad ends or its download
 * fails, it sets up the drawers and requests the event's social items. The left drawer comes from
 * PlayerDrawerFactory, while the right social drawer is created only after a fetch returns at
 * least one item. Sliding either drawer shifts the player fragment, and the back key closes an
 * open drawer before resetting PlayerManager to a single primary URL.
 */
package wip.android.nowlive.ui.videoplayer;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import retrofit.client.Response;

import wip.android.nowlive.R;
import wip.android.nowlive.data.Event;
import wip.android.nowlive.db.DatabaseManager;
import wip.android.nowlive.player.UrlWrapper;
import wip.android.nowlive.rest.RestCallback;
import wip.android.nowlive.rest.RestClient;
import wip.android.nowlive.rest.RestError;
import wip.android.nowlive.rest.model.SocialResponse;
import wip.android.nowlive.trackers.WoopraTrackerUtils;
import wip.android.nowlive.util.Log;
import wip.android.nowlive.util.NowlivePrefsManager;
import wip.android.nowlive.xml.model.Ad;

public class PlayerActivity extends AppCompatActivity implements View.OnClickListener,
    PlayerDrawerCallbacks, NowLiveMediaPlayerController.PlayerControllerVisibilityListener,
    AdsManager.AdPlaybackListener, AdsDownloader.AdDownloadCallback {

  /**
   * Prefixed with the class name so the key cannot collide with extras that other components put
   * on the same intent.
   */
  public static final String EXTRA_KEY_EVENT_ID = PlayerActivity.class.getName() + "#EXTRA_KEY_EVENT_ID";
  private Event mEvent;
  private PlayerFragment mPlayerFrag;
  private PlayerDrawerFragment mLeftDrawerFragment;
  private SocialDrawerFragment mSocialDrawerFragment;
  private NowLiveMediaPlayerController mController;
  private DrawerLayout mDrawerLayout;
  private View mLeftDrawerToggle;
  private View mRightDrawerToggle;
  private ProgressBar mProgressBar;
  private PlayerManager mPlayerManager;
  /**
   * Set before each socialList request and cleared in both callbacks, so that at most one request
   * is in flight.
   */
  private boolean mIsSocialFetchInProgress;
  /**
   * Backs isDestroyed below API 17, where the framework method is not available.
   */
  private boolean mDestroyed;

  private DrawerLayout.SimpleDrawerListener mSimpleDrawerListener = new DrawerLayout.SimpleDrawerListener() {
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
      // The shift is the visible part of the drawer: a 300 px wide drawer at offset 0.5 moves the
      // player by 150 px.
      int slidePixels = (int) (drawerView.getWidth() * slideOffset);
      switch(drawerView.getId()) {
      case R.id.left_drawer_container:
        // The left drawer pushes the player right and the right drawer pushes it left, so the
        // video stays beside the drawer instead of under it.
        mPlayerFrag.moveRight(slidePixels);
        break;
      case R.id.right_drawer_container:
        mPlayerFrag.moveLeft(slidePixels);
        break;
      }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
      super.onDrawerOpened(drawerView);
      switch(drawerView.getId()) {
      case R.id.right_drawer_container:
        // If the social fragment exists, refresh its items.
        if(hasSocialFragment()) {
          // Each opening triggers a refresh, and overlapping opens are absorbed by the in-progress
          // flag.
          fetchSocialItems();
        }
        break;
      }
    }
  };

  private RestCallback<SocialResponse> mSocialResponseCallback = new RestCallback<SocialResponse>() {
    @Override
    public void failure(RestError restError) {
      mIsSocialFetchInProgress = false;
      Log.e(PlayerActivity.class.getSimpleName(), "Failure getting social list: " + restError.getMessage());
    }

    @Override
    public void success(SocialResponse socialResponse, Response response) {
      // The response can arrive after the activity is gone, so no fragment is touched in that
      // case.
      if(!isDestroyed()) {
        // Set this to false first or fetchSocialItems()
        // might never fetch again.
        mIsSocialFetchInProgress = false;
        SocialResponse.Result result = socialResponse.getResult();
        // With zero items no drawer is created, and the right toggle gets no click listener, while
        // an existing fragment keeps its previous list.
        if(result.getCount() > 0) {
          if(mSocialDrawerFragment == null) {
            mSocialDrawerFragment = SocialDrawerFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                .add(R.id.right_drawer_container, mSocialDrawerFragment).commitAllowingStateLoss();
            // The toggle is wired only once a social fragment exists, which keeps the right-drawer
            // case in onClick from reaching a null field.
            mRightDrawerToggle.setOnClickListener(PlayerActivity.this);
          } else {
            mSocialDrawerFragment.refreshItemsList(result.getItems());
          }
        }
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.activity_player);
    mPlayerManager = PlayerManager.getInstance();
    // The player fragment is looked up with the framework fragment manager, while the drawers are
    // added through the support manager.
    mPlayerFrag = (PlayerFragment) getFragmentManager().findFragmentById(R.id.now_live_videos);
    mController = (NowLiveMediaPlayerController) findViewById(R.id.media_controller);
    // Controller show and hide events drive the visibility of both drawer toggles.
    mController.setVisibilityListener(this);
    mPlayerFrag.attachMediaController(mController);
    mLeftDrawerToggle = findViewById(R.id.btn_open_left_drawer);
    mRightDrawerToggle = findViewById(R.id.btn_open_right_drawer);
    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    mDrawerLayout.setScrimColor(Color.TRANSPARENT);
    // Drawer fragments restored in super.onCreate were attached before the layout existed.
    if(mLeftDrawerFragment != null) {
      mLeftDrawerFragment.setup(R.id.left_drawer_container, mDrawerLayout);
    }
    if(mSocialDrawerFragment != null) {
      mSocialDrawerFragment.setup(R.id.right_drawer_container, mDrawerLayout);
      mRightDrawerToggle.setOnClickListener(this);
    }
    mProgressBar = (ProgressBar) findViewById(R.id.progress);
    // If the id is missing or unknown, mEvent stays null and nothing starts: no tracking, no ads,
    // no drawers and no social fetch, all of which need the event.
    String eventId = getIntent().getStringExtra(EXTRA_KEY_EVENT_ID);
    mEvent = DatabaseManager.getInstance().getEventById(eventId);

    if(mEvent != null) {
      WoopraTrackerUtils.trackEvent("mobile_watch_pv", "title", mEvent.getName());

      // While an ad plays, drawer setup and the social fetch are deferred until
      // adPlaybackComplete.
      if(PlayerManager.getInstance().isPlayingAd()) {
        playWithAds();
      } else {
        playWithoutAds();
      }
    }
  }

  private void playWithAds() {
    AdsManager.getInstance().addOnAdPlaybackListener(this);
  }

  private void playWithoutAds() {
    // Unregistering first stops a later ad completion from running the drawer setup and fetch a
    // second time.
    AdsManager.getInstance().removeOnAdPlaybackListener(this);

    setupDrawers();
    fetchSocialItems();
  }

  private void setupDrawers() {
    mDrawerLayout.setDrawerListener(mSimpleDrawerListener);

    // A drawer fragment restored with the activity (adopted in onAttachFragment) is kept, so no
    // second one is added to its container.
    if(mLeftDrawerFragment == null) {
      mLeftDrawerFragment = PlayerDrawerFactory.createPlayerDrawerFragment(mEvent);
      if(mLeftDrawerFragment != null) {
        getSupportFragmentManager().beginTransaction().add(R.id.left_drawer_container,
            mLeftDrawerFragment).commitAllowingStateLoss();
      }
    }

    // The render-mode switch buttons are offered only when a left drawer exists.
    if(mLeftDrawerFragment != null) {
      mLeftDrawerToggle.setOnClickListener(this);
      mController.toggleRenderModeSwitchButtons(true);
    } else {
      mController.toggleRenderModeSwitchButtons(false);
    }
  }

  private void fetchSocialItems() {
    // If there is already a fetch in progress, ignore this call.
    if(!mIsSocialFetchInProgress) {
      mIsSocialFetchInProgress = true;
      String authToken = NowlivePrefsManager.getAuthToken(this);
      // The auth token comes from preferences, and the reply is handled by
      // mSocialResponseCallback.
      RestClient.getApiService().socialList(mEvent.getId(), authToken, mSocialResponseCallback);
    }
  }

  /**
   * This also runs for drawer fragments the system recreates, when the fields are still null.
   * Those are adopted, and setup runs again on every attach; for restored ones onCreate runs it
   * once more when the drawer layout exists.
   */
  @Override
  public void onAttachFragment(Fragment fragment) {
    super.onAttachFragment(fragment);
    if(fragment instanceof PlayerDrawerFragment) {
      if(mLeftDrawerFragment == null) {
        mLeftDrawerFragment = (PlayerDrawerFragment) fragment;
      }
      // On restore this runs during super.onCreate, when mDrawerLayout is still null, which is why
      // onCreate calls setup again.
      mLeftDrawerFragment.setup(R.id.left_drawer_container, mDrawerLayout);
    }

    if(fragment instanceof SocialDrawerFragment) {
      if(mSocialDrawerFragment == null) {
        mSocialDrawerFragment = (SocialDrawerFragment) fragment;
      }
      mSocialDrawerFragment.setup(R.id.right_drawer_container, mDrawerLayout);
    }
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    switch(id) {
      case R.id.btn_open_left_drawer:
        // This listener is set only after a left drawer fragment exists, so the field is non-null
        // here.
        mLeftDrawerFragment.openDrawer();
        break;
      case R.id.btn_open_right_drawer:
        mSocialDrawerFragment.openDrawer();
        break;
    }
  }

  @Override
  public void onVideoSelected(UrlWrapper url) {
    mPlayerFrag.onUrlSelected(url);
  }

  @Override
  public void onBackPressed() {
    if(mLeftDrawerFragment != null && mLeftDrawerFragment.isDrawerOpen()) {
      mLeftDrawerFragment.closeDrawer();
    } else if(mSocialDrawerFragment != null && mSocialDrawerFragment.isDrawerOpen()) {
      mSocialDrawerFragment.closeDrawer();
    } else {
      // super.onBackPressed is not called; the player is collapsed to the primary URL in single
      // render mode, and full-screen mode is toggled.
      mPlayerManager.clearPlayingUrls();
      mPlayerManager.addPlayingUrl(mPlayerManager.getPrimaryUrl());
      mPlayerManager.setSingleRenderMode();

      // This activity may have been added as an ad playback listener, so unregister it here.
      AdsManager.getInstance().removeOnAdPlaybackListener(this);

      mPlayerManager.toggleFullScreenMode();
    }
  }

  @Override
  public void onControlsVisibilityChange(boolean visible) {
    int visibility = visible ? View.VISIBLE : View.GONE;
    // A toggle is shown only for a drawer that exists, so a missing drawer never exposes its
    // button.
    if(mLeftDrawerFragment != null) {
      mLeftDrawerToggle.setVisibility(visibility);
    }
    if (hasSocialFragment()) {
      mRightDrawerToggle.setVisibility(visibility);
    }
  }

  private boolean hasSocialFragment() {
    return mSocialDrawerFragment != null;
  }

  @Override
  public void adPlaybackComplete() {
    // Resume video playback after ad playback completes.
    playWithoutAds();
  }

  @Override
  public void adDownloadFailure() {
    // If the ad fetch fails, continue to play the video.
    mProgressBar.setVisibility(View.GONE);
    playWithoutAds();
  }

  @Override
  public void adDownloadSuccess(Ad ad) {
    mProgressBar.setVisibility(View.GONE);
    // The ad is stored on AdsManager before the activity registers to hear when its playback
    // completes.
    AdsManager.getInstance().setCurrentAd(ad);
    playWithAds();
  }

  @Override
  public void onDragStarted() {
    // Forwarded so the player fragment can ignore the touch that started a drawer drag.
    mPlayerFrag.onDragStarted();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mDestroyed = true;
    // A recreated activity registers itself again, so this one always leaves the ad listeners.
    AdsManager.getInstance().removeOnAdPlaybackListener(this);
    // Single render mode is reset only when the activity is really finishing, not when it is
    // destroyed for recreation.
    if(isFinishing()) {
      PlayerManager.getInstance().setSingleRenderMode();
    }
  }

  @Override
  public boolean isDestroyed() {
    // API 17 and above use the framework flag; older versions fall back to mDestroyed, which is
    // set in onDestroy.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return super.isDestroyed();
    }
    return mDestroyed;
  }
}
