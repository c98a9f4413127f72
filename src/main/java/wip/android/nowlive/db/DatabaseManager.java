/*
 * Keeps one process-wide wrapper around DatabaseHelper for reading and writing events and the data
 * nested under them. initInstance must run before getInstance returns anything but null, and
 * releaseInstance hands the helper back and drops the instance. A full refresh clears the child
 * tables, deletes every event not flagged as the user's own, then writes each incoming event
 * followed by its socials, vods and channels, and each channel's feeds and schedules. The user's
 * own events are marked by the mIsMyEvent column, which saveMyEvents rewrites. Most methods log an
 * SQLException and return an empty list, null or nothing.
 */
package wip.android.nowlive.db;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import wip.android.nowlive.data.Channel;
import wip.android.nowlive.data.Event;
import wip.android.nowlive.data.Feed;
import wip.android.nowlive.data.GalleryImage;
import wip.android.nowlive.data.Schedule;
import wip.android.nowlive.data.Social;
import wip.android.nowlive.data.Vod;
import wip.android.nowlive.util.Log;

/**
 * Singleton pattern.
 */
public class DatabaseManager {
  
  private static final String TAG = DatabaseManager.class.getSimpleName();
  
  /**
   * While false, log() discards every message, so these debug lines cost only string building.
   */
  private static final boolean DBG = false;
  
  /**
   * Placed on both sides of the search text so LIKE matches it anywhere in a column.
   */
  private static final char WILDCARD = '%';
  
  private DatabaseHelper mDatabaseHelper;

  /**
   * Null until initInstance and again after releaseInstance.
   */
  private static DatabaseManager sInstance;

  /**
   * Returns null before initInstance or after releaseInstance, so callers depend on that order.
   */
  public static DatabaseManager getInstance() {
    return sInstance;
  }

  /**
   * Later calls are ignored while an instance exists, including their context.
   */
  public static void initInstance(Context context) {
    if (sInstance == null) {
      sInstance = new DatabaseManager(context);
    }
  }

  private DatabaseManager(Context context) {
    // OpenHelperManager counts helper users; releaseHelper pairs with this call.
    mDatabaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
  }
  
  /**
   * The my-event ids are read before deleteAllExceptIds runs, because that flag lives in the
   * events table itself and saveEventsList needs the ids to set it again. Example: stored A (mine)
   * and B, incoming B and C: B is deleted, A is kept, then B and C are written unflagged; A keeps
   * its row, but its child rows are gone unless A is also in the list.
   */
  public void refreshEvents(List<Event> events, Context context) {
    try {
      mDatabaseHelper.clearTables();
      // delete all events except my events
      List<String> myEventsIds = getMyEventsIds();
      deleteAllExceptIds(myEventsIds);
      saveEventsList(events, context, myEventsIds);
    } catch (SQLException ex) {
      Log.e(TAG, "Failure saving events: " + ex.getMessage(), ex);
    }
  }

  /**
   * Each event row is written before its children. An SQLException ends the loop, and events
   * already written stay saved.
   */
  private void saveEventsList(List<Event> events, Context context, List<String> myEventIds) {
    try {
      Dao<Event, String> eventsDao = mDatabaseHelper.getEventsDao();
      for (Event event : events) {
        // The incoming copy carries no stored flag, so it is worked out from the ids kept from the
        // database and passed to setupDbFields.
        boolean isMyEvent = myEventIds.contains(event.getId());
        event.setupDbFields(context, isMyEvent);
        Dao.CreateOrUpdateStatus status = eventsDao.createOrUpdate(event);
        addSocialList(event);
        addVodList(event);
        addChannelList(event);
        log("created or updated event: " + status.getNumLinesChanged());
      }
    } catch (SQLException ex) {
      Log.e(TAG, "Failure saving events: " + ex.getMessage(), ex);
    }
  }

  /**
   * Clearing first makes the result exactly the given ids. Example: flagged A and B, called with B
   * and C, leaves B and C flagged, and C only if its row exists.
   */
  public void saveMyEvents(List<String> myEventsIds) {
    // delete before update
    clearMyEvents();
    try {
      log("saveMyEvents : " + myEventsIds);
      updateMyEventFlag(myEventsIds, true);
    } catch (SQLException ex) {
      Log.e(TAG, "Failure saving my events: " + ex.getMessage(), ex);
    }
  }

  /**
   * Null or empty ids skip the query; otherwise one UPDATE sets mIsMyEvent on every row whose _id
   * is in the list.
   */
  private void updateMyEventFlag(List<String> myEventsIds, boolean isMyEvent) throws SQLException {
    if (myEventsIds != null && !myEventsIds.isEmpty()) {
      Dao<Event, String> eventsDao = mDatabaseHelper.getEventsDao();
      UpdateBuilder<Event, String> updateBuilder = eventsDao.updateBuilder();
      updateBuilder.where().in("_id", myEventsIds);
      updateBuilder.updateColumnValue("mIsMyEvent", isMyEvent);
      int res = updateBuilder.update();
      log("updateMyEventFlag : "+ res + " to " + isMyEvent);
    }
  }

  /**
   * Remove my event flag from all events
   */
  public void clearMyEvents() {
    try {
      List<String> myEventsIds = getMyEventsIds();
      log("clearMyEvents : " + myEventsIds);
      updateMyEventFlag(myEventsIds, false);
    } catch (SQLException ex) {
      Log.e(TAG, "Failure deleting my events: " + ex.getMessage(), ex);
    }
  }

  /**
   * Never returns null: an empty list comes back when nothing is flagged or the query failed.
   */
  private List<String> getMyEventsIds() {
    List<String> ids = new ArrayList<>();
    List<Event> myEvents = getMyEvents();
    if (myEvents != null && !myEvents.isEmpty()) {
      for (Event event : myEvents) {
        ids.add(event.getId());
      }
    }
    return ids;
  }

  /**
   * Failures are logged here rather than passed up, so refreshEvents goes on to save the new list.
   */
  private void deleteAllExceptIds(List<String> excludedIds) {
    try {
      Dao<Event, String> eventsDao = mDatabaseHelper.getEventsDao();
      DeleteBuilder<Event, String> deleteBuilder = eventsDao.deleteBuilder();
      deleteBuilder.where().notIn("_id", excludedIds);
      int deleted = deleteBuilder.delete();
      Log.i(TAG, "Deleted " + deleted + " events");
    } catch (SQLException ex) {
      Log.e(TAG, "Failure deleting my events: " + ex.getMessage(), ex);
    }
  }

  /**
   * Gives an empty list if the query throws.
   */
  public List<Event> getMyEvents() {
    List<Event> eventsList = new ArrayList<>();
    try {
      Dao<Event, String> eventsDao = mDatabaseHelper.getEventsDao();
      eventsList = eventsDao.queryForEq("mIsMyEvent", true);
    } catch (SQLException e) {
      Log.e(TAG, "Failure getting events: " + e.getMessage(), e);
    }
    log("getMyEvents : " + eventsList);
    return eventsList;
  }

  /**
   * Each social is pointed at its event before being written; a null collection writes nothing.
   */
  private void addSocialList(Event event) throws SQLException {
    Collection<Social> socials = event.getSocialList();
    if (socials != null) {
      Iterator<Social> it = socials.iterator();
      Dao<Social, Integer> socialsDao = mDatabaseHelper.getSocialDao();
      while (it.hasNext()) {
        Social social = it.next();
        social.setEvent(event);
        socialsDao.createOrUpdate(social);
      }
    }
  }

  /**
   * Vods are written as they arrive; no link to the event is set here.
   */
  private void addVodList(Event event) throws SQLException {
    Collection<Vod> vods = event.getVodList();
    if (vods != null) {
      Iterator<Vod> it = vods.iterator();
      Dao<Vod, String> vodsDao = mDatabaseHelper.getVodDao();
      while (it.hasNext()) {
        Vod vod = it.next();
        vodsDao.createOrUpdate(vod);
      }
    }
  }

  /**
   * A channel row is written before its feeds and schedules, which are then each pointed at it.
   */
  private void addChannelList(Event event) throws SQLException {
    Collection<Channel> channels = event.getChannelList();
    if (channels != null) {
      Iterator<Channel> it = channels.iterator();
      Dao<Channel, String> channelsDao = mDatabaseHelper.getChannelDao();
      while (it.hasNext()) {
        Channel channel = it.next();
        channelsDao.createOrUpdate(channel);
        addFeedsList(channel);
        addScheduleList(channel);
      }
    }
  }

  private void addFeedsList(Channel channel) throws SQLException {
    Collection<Feed> feeds = channel.getFeeds();
    if (feeds != null) {
      Iterator<Feed> it = feeds.iterator();
      Dao<Feed, String> feedsDao = mDatabaseHelper.getFeedsDao();
      while (it.hasNext()) {
        Feed feed = it.next();
        feed.setChannel(channel);
        feedsDao.createOrUpdate(feed);
      }
    }
  }

  private void addScheduleList(Channel channel) throws SQLException {
    Collection<Schedule> schedules = channel.getSchedules();
    if (schedules != null) {
      Iterator<Schedule> it = schedules.iterator();
      Dao<Schedule, Integer> schedulesDao = mDatabaseHelper.getScheduleDao();
      while (it.hasNext()) {
        Schedule schedule = it.next();
        // Each schedule is passed through setup() and linked to its channel before createOrUpdate.
        schedule.setup();
        schedule.setChannel(channel);
        schedulesDao.createOrUpdate(schedule);
      }
    }
  }

  public List<Event> getAllEvents() {
    List<Event> eventsList = new ArrayList<>();
    try {
      Dao<Event, String> eventsDao = mDatabaseHelper.getEventsDao();
      eventsList = eventsDao.queryForAll();
    } catch (SQLException e) {
      Log.e(TAG, "Failure getting events: " + e.getMessage(), e);
    }
    return eventsList;
  }

  public List<Event> filterByFeaturedFlag(boolean isFeatured) {
    List<Event> eventsList = new ArrayList<>();
    try {
      Dao<Event, String> eventsDao = mDatabaseHelper.getEventsDao();
      eventsList = eventsDao.queryForEq("featured", isFeatured);
    } catch (SQLException e) {
      Log.e(TAG, "Failure getting featured events: " + e.getMessage(), e);
    }
    return eventsList;
  }
  
  /**
   * A null or empty id returns null without a query; null also comes back when no row has that id
   * or the query fails.
   */
  public Event getEventById(String id) {
    Event event = null;
    if (!TextUtils.isEmpty(id)) {
      try {
        Dao<Event, String> eventsDao = mDatabaseHelper.getEventsDao();
        event = eventsDao.queryForId(id);
      } catch (SQLException e) {
        Log.e(TAG, "Failure getting event for id: " + id, e);
      }
    }
    return event;
  }
  
  public Channel getChannelById(String channelId) {
    Channel channel = null;
    if (!TextUtils.isEmpty(channelId)) {
      try {
        Dao<Channel, String> channelsDao = mDatabaseHelper.getChannelDao();
        channel = channelsDao.queryForId(channelId);
      } catch (SQLException e) {
        Log.e(TAG, "Failure getting event for id: " + channelId, e);
      }
    }
    return channel;
  }
  
  /**
   * Returns null for an empty id or on failure, otherwise every event whose _id differs from the
   * given one.
   */
  public List<Event> getOtherEvents(String id) {
    List<Event> list = null;
    if (!TextUtils.isEmpty(id)) {
      try {
        Dao<Event, String> eventsDao = mDatabaseHelper.getEventsDao();
        QueryBuilder<Event, String> qb = eventsDao.queryBuilder();
        qb.where().ne("_id", id);
        PreparedQuery<Event> preparedQuery = qb.prepare();
        list = eventsDao.query(preparedQuery);
      } catch (SQLException e) {
        Log.e(TAG, "Failure filtering out id: " + id, e);
      }
    }
    return list;
  }

  /**
   * Unlike the other writers this throws SQLException to the caller; images written before the
   * failure remain.
   */
  public void saveGalleryList(List<GalleryImage> images, Event event, Context context) throws SQLException {
    Dao<GalleryImage, String> galleryDao = mDatabaseHelper.getGalleryDao();
    for (GalleryImage image : images) {
      image.setupDbFields(context);
      image.setEvent(event);
      Dao.CreateOrUpdateStatus status = galleryDao.createOrUpdate(image);
      log("saveGalleryList : " + status.getNumLinesChanged());
    }
  }

  private void log(String message) {
    if (DBG) {
      Log.d(TAG, message);
    }
  }

  /**
   * The null check makes a second call a no-op, so the helper count is not released twice.
   */
  private void releaseHelper() {
    if (mDatabaseHelper != null) {
      OpenHelperManager.releaseHelper();
      mDatabaseHelper = null;
    }
  }

  /**
   * Unlike saveEventsList, the child rows are written before the event row here. As there, the
   * stored my-event flag is set on the incoming copy, since the whole row is written.
   */
  public void updateEvent(Event event, Context context) {
    if (event != null) {
      try {
        Dao<Event, String> eventsDao = mDatabaseHelper.getEventsDao();
        event.setupDbFields(context, getMyEventsIds().contains(event.getId()));
        addSocialList(event);
        addVodList(event);
        addChannelList(event);
        eventsDao.createOrUpdate(event);
      } catch (SQLException e) {
        Log.e(TAG, "Failure updating event " + event.getName(), e);
      }
    }
  }
  
  /**
   * Matches events whose name or text contains the query, e.g. "live" becomes "%live%"; returns
   * null if the query fails.
   */
  public List<Event> filterEventsByText(String query) {
    List<Event> list = null;
    try {
      Dao<Event, String> eventsDao = mDatabaseHelper.getEventsDao();
      QueryBuilder<Event, String> qb = eventsDao.queryBuilder();
      Where<Event, String> where = qb.where();
      
      String queryArg = getEventQueryArg(query);
      where.like("name", queryArg)
        .or()
        .like("text", queryArg);
      
      PreparedQuery<Event> preparedQuery = qb.prepare();
      list = eventsDao.query(preparedQuery);
    } catch (SQLException e) {
      Log.e(TAG, "Failure filtering events " , e);
    }
    return list;
  }

  private String getEventQueryArg(String query) {
    StringBuilder sb = new StringBuilder();
    sb.append(WILDCARD).append(query).append(WILDCARD);
    return sb.toString();
  }

  /**
   * After this, getInstance returns null until initInstance runs again.
   */
  public static void releaseInstance() {
    if (sInstance != null) {
      sInstance.releaseHelper();
      sInstance = null;
    }
  }

}
