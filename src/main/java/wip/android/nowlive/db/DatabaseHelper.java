/*
 * Opens the app's SQLite database through ORMLite and keeps its schema in step with the entity
 * classes. The database is first built with one table per entity, seven in all, and an older file
 * is brought forward by a series of ALTER TABLE steps. DAOs are created on first request and
 * cached in fields until close() clears them, so a getter called after close() builds a fresh one.
 * clearTables() empties the tables that hang off events, while the events and gallery tables keep
 * their rows.
 */
package wip.android.nowlive.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import wip.android.nowlive.R;
import wip.android.nowlive.data.Channel;
import wip.android.nowlive.data.Event;
import wip.android.nowlive.data.Feed;
import wip.android.nowlive.data.GalleryImage;
import wip.android.nowlive.data.Schedule;
import wip.android.nowlive.data.Social;
import wip.android.nowlive.data.Vod;
import wip.android.nowlive.util.Log;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

  private static final String TAG = DatabaseHelper.class.getSimpleName();

  private static final String DATABASE_NAME = "nowlive.db";

  /**
   * Raising this makes onUpgrade run for existing installs; each new value needs a matching step
   * there.
   */
  private static final int DATABASE_VERSION = 3;

  private Dao<Event, String> eventsDao = null;
  
  private Dao<Social, Integer> socialDao = null;

  private Dao<Vod, String> vodDao = null;

  private Dao<Channel, String> channelDao = null;

  private Dao<Feed, String> feedsDao = null;

  private Dao<Schedule, Integer> scheduleDao = null;
  
  private Dao<GalleryImage, String> galleryDao = null;

  public DatabaseHelper(Context context) {
    // The last argument is a raw resource with ORMLite table config that the superclass reads
    // instead of scanning annotations at runtime.
    super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
  }

  @Override
  public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
    Log.d(TAG, "onCreate : ");
    // All creates share one try, so an SQLException on one table skips the tables after it and is
    // logged rather than thrown.
    try {
      TableUtils.createTable(connectionSource, Event.class);
      TableUtils.createTable(connectionSource, Social.class);
      TableUtils.createTable(connectionSource, Vod.class);
      TableUtils.createTable(connectionSource, Channel.class);
      TableUtils.createTable(connectionSource, Feed.class);
      TableUtils.createTable(connectionSource, Schedule.class);
      TableUtils.createTable(connectionSource, GalleryImage.class);
    } catch (SQLException e) {
      Log.e(TAG, "Cannot create database " + e.getMessage(), e);
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    Log.d(TAG, "onUpgrade : from " + oldVersion + " to " + newVersion);
    // Steps are cumulative, not else-if: an install at version 1 runs both steps in order, one at
    // version 2 runs only the version 3 step, and one at version 3 runs none.
    if (oldVersion < 2) {
      updateToVersion2(db);
    }
    if (oldVersion < 3) {
      updateToVersion3(db);
    }
  }

  /**
   * Column names here must equal those ORMLite maps for Event, since onCreate builds fresh tables
   * from the entity classes while upgraded tables only gain these columns.
   */
  private void updateToVersion2(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE 'events' ADD COLUMN mDetailsUrl TEXT;");
    db.execSQL("ALTER TABLE 'events' ADD COLUMN mImageThumbId INTEGER;");
  }

  private void updateToVersion3(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE 'events' ADD COLUMN mPreLive BOOLEAN;");
    
    db.execSQL("ALTER TABLE 'feed' ADD COLUMN dash_url TEXT;");

    db.execSQL("ALTER TABLE 'vods' ADD COLUMN dash_url TEXT;");
  }

  public Dao<Event, String> getEventsDao() throws SQLException {
    // First call builds the DAO through getDao; later calls reuse the field until close() resets
    // it.
    if (eventsDao == null) {
      eventsDao = getDao(Event.class);
    }
    return eventsDao;
  }
  
  public Dao<Social, Integer> getSocialDao() throws SQLException {
    if (socialDao == null) {
      socialDao = getDao(Social.class);
    }
    return socialDao;
  }

  public Dao<Vod, String> getVodDao() throws SQLException {
    if (vodDao == null) {
      vodDao = getDao(Vod.class);
    }
    return vodDao;
  }

  public Dao<Channel, String> getChannelDao() throws SQLException {
    if (channelDao == null) {
      channelDao = getDao(Channel.class);
    }
    return channelDao;
  }

  public Dao<Schedule, Integer> getScheduleDao() throws SQLException {
    if (scheduleDao == null) {
      scheduleDao = getDao(Schedule.class);
    }
    return scheduleDao;
  }

  public Dao<Feed, String> getFeedsDao() throws SQLException {
    if (feedsDao == null) {
      feedsDao = getDao(Feed.class);
    }
    return feedsDao;
  }
  
  public Dao<GalleryImage, String> getGalleryDao() throws SQLException {
    if (galleryDao == null) {
      galleryDao = getDao(GalleryImage.class);
    }
    return galleryDao;
  }
  
  /**
   * Event and GalleryImage rows are left in place, so callers decide separately which events to
   * keep.
   */
  public void clearTables() throws SQLException {
    TableUtils.clearTable(getConnectionSource(), Social.class);
    TableUtils.clearTable(getConnectionSource(), Vod.class);
    TableUtils.clearTable(getConnectionSource(), Channel.class);
    TableUtils.clearTable(getConnectionSource(), Feed.class);
    TableUtils.clearTable(getConnectionSource(), Schedule.class);
  }

  @Override
  public void close() {
    // Nulling the cached DAOs after the superclass closes makes the next getter call request a new
    // DAO.
    super.close();
    eventsDao = null;
    socialDao = null;
    vodDao = null;
    channelDao = null;
    feedsDao = null;
    scheduleDao = null;
    galleryDao = null;
  }
}
