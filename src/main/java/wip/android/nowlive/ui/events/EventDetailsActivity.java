/*
 * Shows one event: it loads the event from the local database first, then fetches fresh details
 * from the REST API, stores them and rebuilds the screen. For events reporting an upcoming date,
 * and when the refresh resource flag is set, each successful fetch posts another fetch a minute
 * later through a handler. buildUI fills the texts, the buy button and hint, the gallery, the
 * other-events row and the player URLs, and attaches the player fragment. Purchases go from login
 * (request 0) to a detail refetch, then card selection (request 1), then a buy call whose response
 * runs through the same path as a detail fetch. The event and title fields and the PlayerManager
 * instance are shared by all of these steps; onDestroy stops the polling and, when finishing,
 * clears the player.
 */
package wip.android.nowlive.ui.events;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import retrofit.client.Response;

import wip.android.nowlive.NowLiveApplication;
import wip.android.nowlive.R;
import wip.android.nowlive.adapters.GalleryItemAdapter;
import wip.android.nowlive.adapters.VodDetailsListAdapter;
import wip.android.nowlive.base.BaseToolbarActivity;
import wip.android.nowlive.data.Channel;
import wip.android.nowlive.data.Event;
import wip.android.nowlive.data.EventsManager;
import wip.android.nowlive.data.Feed;
import wip.android.nowlive.data.GalleryImage;
import wip.android.nowlive.data.Vod;
import wip.android.nowlive.db.DatabaseManager;
import wip.android.nowlive.player.UrlWrapper;
import wip.android.nowlive.rest.RestCallback;
import wip.android.nowlive.rest.RestClient;
import wip.android.nowlive.rest.RestError;
import wip.android.nowlive.rest.model.GalleryResponse;
import wip.android.nowlive.rest.model.SingleEventResponse;
import wip.android.nowlive.rest.model.User;
import wip.android.nowlive.trackers.WoopraTrackerUtils;
import wip.android.nowlive.ui.account.CardListActivity;
import wip.android.nowlive.ui.account.LoginActivity;
import wip.android.nowlive.ui.videoplayer.AdsManager;
import wip.android.nowlive.ui.videoplayer.PlayerManager;
import wip.android.nowlive.ui.widget.EventsCategoryView;
import wip.android.nowlive.ui.widget.SwipeToDismissLayout;
import wip.android.nowlive.util.DateTimeUtil;
import wip.android.nowlive.util.EventSizeComputer;
import wip.android.nowlive.util.InfoDialog;
import wip.android.nowlive.util.Log;
import wip.android.nowlive.util.NowLiveConstants;
import wip.android.nowlive.util.NowlivePrefsManager;
import wip.android.nowlive.util.PlaybackTracker;
import wip.android.nowlive.util.QueryParamsBuilder;

public class EventDetailsActivity extends BaseToolbarActivity implements View.OnClickListener,
																		 VodDetailsListAdapter.OnVodSelectedListener, SwipeToDismissLayout.OnDismissListener {


	/**
	 * Delay in milliseconds between detail fetches: 60000 ms is one minute.
	 */
	private static final int REFRESH_INTERVAL = 60000;
	/**
	 * Extra keys are prefixed with the class name so they can't clash with extras added by other
	 * screens.
	 */
	private static final String KEY_EVENT_ID = EventDetailsActivity.class.getName() + "#KEY_EVENT_ID";
	private static final String KEY_SKIP_FETCH_DETAILS = EventDetailsActivity.class.getName() + "#KEY_SKIP_FETCH_DETAILS";
	private static final String TAG = EventDetailsActivity.class.getSimpleName();
	private static final String INFO_DIALOG_TAG = EventDetailsActivity.class.getName() + "#INFO_DIALOG_TAG";

	private TextView mTxtName, mTxtDate, mTxtTime, mTxtDescription, mTxtBuyHint;
	private Button mBtnBuy;
	private View mGalleryContainer;
	private TextView mTvReminder;
	private ProgressBar mProgressBar;
	// set after a login started from the purchase flow, so the card list opens once the details are reloaded
	private boolean isPurchaseLaunched = false;

	/**
	 * Found or created in buildUI, so it stays null until a non-null event has been built;
	 * loadVideo checks for that.
	 */
	private EventDetailsPlayer mPlayerFrag;
	/**
	 * The event shown: the cached database copy first, then each fetched response replaces it. It
	 * is null when neither source has it.
	 */
	private Event mEvent;
	/**
	 * Name of the last non-null event. It is kept when the event is cleared, so tracking on buy
	 * and dismiss still has a title.
	 */
	private String mEventTitle;
	/**
	 * Created in makePurchase and dismissed by the purchase callbacks or by onDestroy.
	 */
	private ProgressDialog mProgressDialog;
	private PlaybackTracker mPlaybackTracker;
	
	/**
	 * Read from resources; when false, no periodic refresh is ever scheduled.
	 */
	private boolean mIsRefreshEvent;

	/**
	 * Process-wide instance from getInstance. It holds the URLs that buildUI rebuilds and that the
	 * player fragment plays.
	 */
	private PlayerManager mPlayerManager;


	/**
	 * Without the skip flag, onPostSetContentView always fetches the details at once.
	 */
	public static Intent newIntent(@NonNull final String eventId, @NonNull final Context context) {
		final Intent intent = new Intent(context, EventDetailsActivity.class);
		intent.putExtra(KEY_EVENT_ID, eventId);
		return intent;
	}

	/**
	 * With skipFetchDetails true and the event already in the database, no immediate fetch happens
	 * and only the delayed refresh is posted. If the event isn't cached, the flag has no effect
	 * and a fetch is made.
	 */
	public static Intent newIntent(@NonNull final String eventId, final boolean skipFetchDetails, @NonNull final Context context) {
		final Intent intent = new Intent(context, EventDetailsActivity.class);
		intent.putExtra(KEY_EVENT_ID, eventId);
		intent.putExtra(KEY_SKIP_FETCH_DETAILS, skipFetchDetails);
		return intent;
	}


	@Override
	public int getLayoutResId() {
		return R.layout.activity_event_details;
	}

	/**
	 * Player state and ads are reset before the views are bound, so playback and ads from an
	 * earlier screen don't carry into this one.
	 */
	@Override
	public void onPostSetContentView() {


		mPlayerManager = PlayerManager.getInstance();
		mPlayerManager.cleanUp();
		AdsManager.getInstance().destroy();

		mTxtName = (TextView) findViewById(R.id.event_name);
		mTxtDate = (TextView) findViewById(R.id.event_date);
		mTxtTime = (TextView) findViewById(R.id.event_time);
		mTxtDescription = (TextView) findViewById(R.id.event_description);
		mTxtBuyHint = (TextView) findViewById(R.id.buy_hint);
		mBtnBuy = (Button) findViewById(R.id.btn_buy);
		mTvReminder = (TextView) findViewById(R.id.tv_reminder);
		final TextView tvEventUnavailable = (TextView) findViewById(R.id.tv_event_unavailable);
		mProgressBar = (ProgressBar) findViewById(R.id.progress);

		final SwipeToDismissLayout swipeLayout = (SwipeToDismissLayout) findViewById(R.id.root);
		swipeLayout.setEnabled(getResources().getBoolean(R.bool.swipe_to_dismiss_details));
		swipeLayout.setDragTouchThreshold(EventSizeComputer.getEventThumbSize());
		swipeLayout.setOnDismissListener(this);

		mIsRefreshEvent = getResources().getBoolean(R.bool.refresh_event);
		// When no cached event exists and the device is offline, only the unavailable message is
		// shown. Nothing is built, fetched or scheduled. When online, buildUI just logs and the
		// fetch fills the screen later.
		mEvent = getEventFromDb();
		if (mEvent != null) {
			setCurrentEvent(mEvent);
			WoopraTrackerUtils.trackEvent("mobile_event_pv", "title", mEventTitle);
		} else if (!((NowLiveApplication)getApplication()).isOnline()) {
			tvEventUnavailable.setVisibility(View.VISIBLE);
			return;
		}
		buildUI();
		if ((mEvent != null) && getIntent().getBooleanExtra(KEY_SKIP_FETCH_DETAILS, false)) {
			scheduleRefresh();
		} else {
			fetchEventDetails();
		}
	}

	/**
	 * Responses can arrive after the activity is gone, so both paths check isDestroyed before
	 * touching views. On failure the cached content stays on screen and no further refresh is
	 * scheduled.
	 */
	private RestCallback<SingleEventResponse> mEventDetailsCallback = new RestCallback<SingleEventResponse>() {
		@Override
		public void failure(RestError restError) {
			if (!isDestroyed()) {
				mProgressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void success(SingleEventResponse singleEventResponse, Response response) {
			if (!isDestroyed()) {
				getEventFromResponse(singleEventResponse);
				mProgressBar.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * The spinner appears only when nothing is cached, so a periodic refresh doesn't cover content
	 * already visible. A missing event id is still sent as null.
	 */
	private void fetchEventDetails() {

		if (mEvent == null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}

		final String eventId = getEventId();
		final String authToken = NowlivePrefsManager.getAuthToken(getApplicationContext());
		RestClient.getApiService().getEventDetails(eventId, authToken, mEventDetailsCallback);
	}


	/**
	 * Shared by the detail fetch and the purchase callback. A non-null event is persisted, shown
	 * and followed by the next scheduled refresh, which keeps the polling chain going. A null
	 * event clears the current one and shows an error dialog with finishParent set to true.
	 */
	private void getEventFromResponse(final SingleEventResponse singleEventResponse) {
		final Event event = singleEventResponse.getResult().getEvent();
		if (event != null) {
			DatabaseManager.getInstance().updateEvent(event, getApplicationContext());
			// This must run before setCurrentEvent, because it compares the new event with the old
			// one still held in mEvent.
			if (eventCategoryChanged(mEvent, event)) {
				EventsManager.getInstance().scheduleDbRefresh();
			}
			setCurrentEvent(event);
			buildUI();
			scheduleRefresh();
		} else {
			setCurrentEvent(null);
			Log.e(TAG, "Something went wrong when getting event from SingleEventResponse");
			showMessage(getString(R.string.txt_rest_api_error),true);
		}
	}

	/**
	 * The event is also handed to PlayerManager. The title is left unchanged when the event is
	 * null.
	 */
	private void setCurrentEvent(final Event event) {
		mEvent = event;
		PlayerManager.getInstance().setCurrentEvent(mEvent);
		if (mEvent != null) {
			mEventTitle = mEvent.getName();
		}
	}

	/**
	 * Returns false when there is no previous event, for example on a first load from the network.
	 * It calls equals on the old event's category.
	 */
	private boolean eventCategoryChanged(Event oldEvent, Event newEvent) {
		return (oldEvent != null) && !oldEvent.getCategory().equals(newEvent.getCategory());
	}


	/**
	 * Posts a single delayed run. Each successful fetch calls this again, so polling continues
	 * only while the event still reports an upcoming date.
	 */
	private void scheduleRefresh() {
		if (mIsRefreshEvent && (mEvent != null) && mEvent.isUpcomingDate()) {
			mUpdater.postDelayed(mFetchDetailsTask, REFRESH_INTERVAL);
		}
	}


	/**
	 * Returns null when the intent lacks the id extra. getEventFromDb then returns null too.
	 */
	private String getEventId() {
		final Intent intent = getIntent();
		String eventId = null;
		if ((intent != null) && intent.hasExtra(KEY_EVENT_ID)) {
			eventId = intent.getStringExtra(KEY_EVENT_ID);
		} else {
			Log.e(TAG, "Please use static method for creating the intent, and add event id as extra parameter!");
		}
		return eventId;
	}


	/**
	 * Called again after every successful fetch, so each step has to tolerate being repeated on
	 * the same views.
	 */
	private void buildUI() {
		if ((mEvent != null) && !isDestroyed()) {
			mTxtName.setText(mEvent.getName());
			mTxtDescription.setText(mEvent.getText());
			if (Event.Category.UPCOMING.equals(mEvent.getCategory())) {
				mTxtDate.setText(DateTimeUtil.formatEventDetailsDate(mEvent));
				mTxtTime.setText(DateTimeUtil.formatEventDetailsTime(mEvent));
				mTxtDate.setVisibility(View.VISIBLE);
				mTxtTime.setVisibility(View.VISIBLE);
			} else {
				mTxtDate.setVisibility(View.GONE);
				mTxtTime.setVisibility(View.GONE);
			}

			if (eventIsPurchaseable()) {
				showPurchaseInfo();
				// After a login started from the buy button, the refetched event opens the card
				// list once. Resetting the flag keeps later refreshes from opening it again.
				if (isPurchaseLaunched){
					launchCardList();
					isPurchaseLaunched = false;
				}
			} else {
				hidePurchaseInfo();
			}

			fetchGallery();
			setupOtherEventsList();

			// init playing urls; a refetched event (e.g. just bought) builds them anew, so its
			// first playable feed becomes primary
			mPlayerManager.clearUrls();
			buildFeedsList();
			buildVodList();

			// init reminder
			if (Event.Category.UPCOMING.equals(mEvent.getCategory())) {
				mTvReminder.setVisibility(View.VISIBLE);
				mTvReminder.setOnClickListener(this);
			} else {
				mTvReminder.setVisibility(View.GONE);
			}


			// An existing fragment in the container, for example from an earlier build, is reused
			// so repeated builds never add a second player.
			mPlayerFrag = (EventDetailsPlayer) getFragmentManager().findFragmentById(R.id.video_container);
			if (mPlayerFrag == null) {
				mPlayerFrag = new EventDetailsPlayer();
				mPlayerFrag.updateEvent(mEvent);
				getFragmentManager().beginTransaction().add(R.id.video_container, mPlayerFrag).commit();
			} else {
				mPlayerFrag.updateEvent(mEvent);
			}
		} else {
			Log.e(TAG, "Event null");
		}
	}


	/**
	 * Channels and their feeds are walked in sorted order, and the first URL added becomes
	 * primary. For example, for an unpaid event whose only channel has a full feed and a preview
	 * feed, just the preview is added, and it becomes primary.
	 */
	private void buildFeedsList() {
		final List<Channel> channelList = mEvent.getSortedChannelList();
		if ((channelList != null) && !channelList.isEmpty()) {
			for (final Channel channel : channelList) {
				final List<Feed> feeds = channel.getSortedFeeds();
				if ((feeds != null) && !feeds.isEmpty()) {
					for (int i = 0, count = feeds.size(); i < count; i++) {
						final Feed feed = feeds.get(i);
						if (!eventIsPurchaseable() || feed.isPreview()) {
							mPlayerManager.addUrl(feed.getUrl(), !mPlayerManager.hasPrimaryUrl());
						}
					}
				}
			}
		}
	}


	/**
	 * VOD URLs are added after the feeds, so a VOD becomes primary only when no feed URL was
	 * added. The adapter list is shown only when the event has VODs.
	 */
	private void buildVodList() {
		if (mEvent.isPlayVods()) {
			final Collection<Vod> vodList = mEvent.getVodList();
			if (!vodList.isEmpty()) {
				for (final Vod vod : vodList) {
					mPlayerManager.addUrl(vod.getUrl(), !mPlayerManager.hasPrimaryUrl());
				}
				setupVodList(vodList);
			}
		}
	}


	/**
	 * The hint text is formatted with the price value and rendered as HTML.
	 */
	private void showPurchaseInfo() {
		mBtnBuy.setOnClickListener(this);
		mBtnBuy.setVisibility(View.VISIBLE);

		// set txt to Buy hint
		final int hintResId = mPlayerManager.hasPrimaryUrl() ? R.string.txt_buy_hint_with_preview : R.string.txt_buy_hint_no_preview;
		final String priceValue = mEvent.getPrice().getValue();
		final String buyHint = getString(hintResId, priceValue);
		mTxtBuyHint.setText(Html.fromHtml(buyHint));
		mTxtBuyHint.setVisibility(View.VISIBLE);
	}


	private void hidePurchaseInfo() {
		mBtnBuy.setVisibility(View.GONE);
		mTxtBuyHint.setVisibility(View.GONE);
	}


	/**
	 * The row is made visible only when the database returns other events for this id. It is never
	 * hidden again here.
	 */
	private void setupOtherEventsList() {
		final List<Event> otherEvents = DatabaseManager.getInstance().getOtherEvents(mEvent.getId());
		// if there is any other event
		if (!otherEvents.isEmpty()) {
			final EventsCategoryView otherEventsView = (EventsCategoryView) findViewById(R.id.other_events_view);
			otherEventsView.setTitle(R.string.txt_other_events);
			otherEventsView.loadEventsList(otherEvents);
			otherEventsView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * This runs on every build, so each refresh also refetches the gallery.
	 */
	private void fetchGallery() {
		final String token = NowlivePrefsManager.getAuthToken(getApplicationContext());
		RestClient.getApiService().galleryList(mEvent.getId(), token, mGalleryResponseCallback);

	}



	/**
	 * On failure, falls back to the images stored with the event. On success, saves the images and
	 * shows them in the finally block even if saving throws. An empty server list shows nothing
	 * and doesn't fall back to the stored images.
	 */
	private RestCallback<GalleryResponse> mGalleryResponseCallback = new RestCallback<GalleryResponse>() {
		@Override
		public void failure(final RestError restError) {
			if (!isDestroyed()) {
				final Collection<GalleryImage> images = mEvent.getGalleryList();
				if (!images.isEmpty()) {
					final ArrayList<GalleryImage> galleryImageList = new ArrayList<>();
					galleryImageList.addAll(images);
					setupGalleryList(galleryImageList);
				}
			}
		}

		@Override
		public void success(final GalleryResponse galleryResponse, final Response response) {
			if (!isDestroyed()) {
				final ArrayList<GalleryImage> images = galleryResponse.getResult().getImages();
				if (!images.isEmpty()) {
					try {
						DatabaseManager.getInstance().saveGalleryList(images, mEvent, getApplicationContext());
					} catch (SQLException e) {
						Log.e(TAG, "Failure saving gallery list "+e.getSQLState(), e);
					} finally {
						setupGalleryList(images);
					}
				}
			}
		}
	};


	/**
	 * The height animation runs only while the container isn't shown, so on later calls only the
	 * adapter is replaced. isShown is also false when an ancestor is hidden.
	 */
	private void setupGalleryList(ArrayList<GalleryImage> images) {

		if (mGalleryContainer == null) {
			mGalleryContainer = findViewById(R.id.image_gallery_container);
		}
		if (!mGalleryContainer.isShown()) {
			final int containerHeight = (int) getResources().getDimension(R.dimen.gallery_container_height);

			// Animates the height from 0 to the dimension value over 400 ms, so the gallery slides
			// open.
			final ValueAnimator heightAnim = ValueAnimator.ofInt(0, containerHeight);
			heightAnim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(final Animator animation) {
					// The container is made visible at the start of the animation, so it appears
					// as its height grows from zero.
					mGalleryContainer.setVisibility(View.VISIBLE);
				}
			});
			heightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(final ValueAnimator valueAnimator) {
					final int val = (int) valueAnimator.getAnimatedValue();
					final ViewGroup.LayoutParams layoutParams = mGalleryContainer.getLayoutParams();
					layoutParams.height = val;
					mGalleryContainer.setLayoutParams(layoutParams);
				}
			});
			heightAnim.setDuration(400);
			heightAnim.start();
		}

        final RecyclerView galleryListView = (RecyclerView) findViewById(R.id.gallery_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        galleryListView.setLayoutManager(layoutManager);
        final GalleryItemAdapter adapter = new GalleryItemAdapter(images);
        galleryListView.setAdapter(adapter);
    }

	/**
	 * A new adapter is created on each call. This screen receives VOD taps through onVodSelected.
	 */
	private void setupVodList(final Collection<Vod> vodList) {
        findViewById(R.id.other_videos_container).setVisibility(View.VISIBLE);

        final RecyclerView otherVideosListView = (RecyclerView) findViewById(R.id.other_videos_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        otherVideosListView.setLayoutManager(layoutManager);
        final VodDetailsListAdapter adapter = new VodDetailsListAdapter(vodList);
		adapter.setOnVodSelectedListener(this);
        otherVideosListView.setAdapter(adapter);
    }


	@Override
	public void onClick(final View v) {
		final int id = v.getId();
		switch (id) {
            case R.id.tv_reminder:
				WoopraTrackerUtils.trackEventScreenEvent("mobile_event_reminder", mEvent.getName());
				launchReminderIntent();
				break;
			case R.id.btn_buy:
				WoopraTrackerUtils.trackEventScreenEvent("mobile_event_purchase", mEventTitle);
				launchPurchaseFlow();
				break;
		}
	}



	/**
	 * Ignored while an ad is playing. Otherwise the playing URLs are cleared before the selected
	 * VOD is set as primary, so only that video plays.
	 */
	@Override
	public void onVodSelected(UrlWrapper videoUrl){
		if (!mPlayerManager.isPlayingAd()) {
			WoopraTrackerUtils.trackEventScreenEvent("mobile_event_other_vid_portrait", mEvent.getName());
			mPlayerManager.clearPlayingUrls();
			mPlayerManager.setPrimaryUrl(videoUrl);
			loadVideo();
		}
	}


	 /**
	  * Does nothing until buildUI has created or found the player fragment.
	  */
	 private void loadVideo() {
		if(mPlayerFrag!=null){
			mPlayerFrag.playUrl(mPlayerManager.getPrimaryUrl());
		}
	 }


	private Event getEventFromDb() {
		final String eventId = getEventId();
		return !TextUtils.isEmpty(eventId) ? DatabaseManager.getInstance().getEventById(eventId) : null;

	}


	/**
	 * A user missing from the stored preferences goes to login with request code 0. The result
	 * resumes the flow in onActivityResult.
	 */
	private void launchPurchaseFlow() {
        // check if user is logged in
		final User user = NowlivePrefsManager.getUserInfo(getApplicationContext());
		if(user == null) {
            final Intent intent = new Intent(this, LoginActivity.class);
            intent.setAction(NowLiveConstants.ActivityIntentConstants.ACTION_MAKE_PURCHASE);
            startActivityForResult(intent, 0);
        } else {
            launchCardList();
        }
	}


	/**
	 * Request 0 is login and request 1 is card selection. After a login the details are refetched
	 * with the new auth token, and isPurchaseLaunched makes buildUI open the card list. A card
	 * result without a card id does nothing; the discount code may be empty.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 0 && (resultCode == RESULT_OK)){
			 // user has just logged in
			isPurchaseLaunched = true;
			fetchEventDetails();
    	} else if (requestCode == 1 && (resultCode == RESULT_OK)) {
    		// user just selected a card/discount code
			final String cardId = data.getStringExtra(NowLiveConstants.ActivityIntentConstants.INTENT_EXTRA_CARD_ID);
			final String discountCode = data.getStringExtra(NowLiveConstants.ActivityIntentConstants.INTENT_EXTRA_DISCOUNT_CODE);
			if (!TextUtils.isEmpty(cardId)) {
				makePurchase(cardId, discountCode);
			}
		}
	}

	/**
	 * Request code 1 routes the selected card back to onActivityResult.
	 */
	private void launchCardList() {
		final Intent intent = new Intent(this, CardListActivity.class);
		intent.setAction(NowLiveConstants.ActivityIntentConstants.ACTION_SELECT_PAYMENT);
		intent.putExtra(NowLiveConstants.ActivityIntentConstants.INTENT_EXTRA_EVENT_ID, mEvent.getId());
		startActivityForResult(intent, 1);
	}


	/**
	 * Success reuses getEventFromResponse. When the returned event reports itself available,
	 * buildUI hides the buy UI and adds all feeds instead of only the previews.
	 */
	private RestCallback<SingleEventResponse> mPurchaseEventCallback = new RestCallback<SingleEventResponse>() {
		@Override
		public void failure(RestError restError) {
			if (!isDestroyed()) {
				hideProgressDialog();
				showMessage(restError.getMessage(), false);
			}
		}

		@Override
		public void success(SingleEventResponse singleEventResponse, Response response){
			if (!isDestroyed()) {
				hideProgressDialog();
				getEventFromResponse(singleEventResponse);
			}
		}
	};


	/**
	 * The dialog can't be cancelled, so the screen stays blocked until a purchase callback or
	 * onDestroy dismisses it.
	 */
	private void makePurchase(final String cardId, final String discountCode) {
		mProgressDialog = ProgressDialog.show(this, null,  getString(R.string.txt_buy_progress));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);

		final String userId = NowlivePrefsManager.getUserId(getApplicationContext());
		final String authToken = NowlivePrefsManager.getAuthToken(getApplicationContext());
        final String eventId = mEvent.getId();
		final Map<String, String> params = QueryParamsBuilder.buildEventBuyParams(eventId, cardId, userId, discountCode);
		RestClient.getApiService().buyEvent(eventId, authToken, params, mPurchaseEventCallback);
 	}


	private void hideProgressDialog() {
		if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}


	 /**
	  * finishParent is true in this class only for the missing-event error after a fetch.
	  */
	 private void showMessage(final String message, boolean finishParent) {
		 final InfoDialog infoDialog = InfoDialog.newInstance(message, finishParent);
		 infoDialog.show(getFragmentManager(), INFO_DIALOG_TAG);
	 }


	/**
	 * For example, a set price with available false is purchasable. A null price is never
	 * purchasable, whatever the availability.
	 */
	private boolean eventIsPurchaseable() {
		// since the event has not been marked as purchased and if there is any price for the event we consider it purchaseable
		return (mEvent.getPrice() != null) && !mEvent.isAvailable();
	}


	/**
	 * Opens a calendar insert screen with the event's start and end times in milliseconds and its
	 * name. When no app handles it, a message is shown instead.
	 */
	private void launchReminderIntent(){
		final Intent intent = new Intent(Intent.ACTION_INSERT)
				.setType("vnd.android.cursor.item/event")
				.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, mEvent.getStartDate().getTime())
				.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, mEvent.getEndDate().getTime())
				.putExtra(CalendarContract.Events.TITLE, mEvent.getName());
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			showMessage(getString(R.string.txt_calendar_not_found), false);
		}
	}

	@Override
	public void onDismiss() {
		WoopraTrackerUtils.trackEventScreenEvent("mobile_event_dismiss", mEventTitle);
		finish();
	}

	/**
	 * The pending refresh is removed so the runnable can't fetch for a destroyed screen. Player
	 * and ad cleanup runs only when finishing, so a recreated activity keeps the PlayerManager
	 * state.
	 */
	@Override
    protected void onDestroy() {
        super.onDestroy();
		mUpdater.removeCallbacks(mFetchDetailsTask);
		// The purchase callbacks skip a destroyed screen, so its progress dialog closes here.
		hideProgressDialog();
		// clear any playing url
		if (isFinishing()) {
			PlayerManager.getInstance().setCurrentEvent(null);
			if (mPlaybackTracker != null) {
				mPlaybackTracker.onPlaybackStopped();
			}
			mPlayerManager.cleanUp();
			AdsManager.getInstance().destroy();
		}
	}

	/**
	 * A handler created with no arguments uses the looper of the thread that builds the activity,
	 * so delayed fetches run on that thread.
	 */
	private Handler mUpdater = new Handler();
	
	/**
	 * The same instance is posted by scheduleRefresh and removed in onDestroy; removeCallbacks
	 * needs that exact object.
	 */
	private Runnable mFetchDetailsTask = new Runnable() {
		@Override
		public void run() {
			fetchEventDetails();
		}
	};

}
