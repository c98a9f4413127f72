/*
 * ORMLite-mapped channel stored in the channels table and linked to its Event through the event_id
 * column. Feeds and schedule entries are foreign collections that point back through their channel
 * field. setupDbFields copies the URL from the unpersisted image into the imageUrl column and
 * passes on to each feed; Event.setupDbFields calls it before saving. The sorted feed list and
 * schedule list are copies built on first access and cached.
 */
package wip.android.nowlive.data;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import wip.android.nowlive.util.FindBugsSuppressWarnings;

@DatabaseTable(tableName = "channels")
@FindBugsSuppressWarnings({"UWF_UNWRITTEN_FIELD", "URF_UNREAD_FIELD"})
public class Channel {

  @DatabaseField(id = true)
  private String _id;

  @DatabaseField
  private int order;

  @DatabaseField
  private String name;

  @DatabaseField
  private String imageUrl;

  @DatabaseField
  private String tagline;

  // Not persisted; only the URL it resolves is stored in imageUrl.
  private Image image;

  @ForeignCollectionField(foreignFieldName = "channel")
  private Collection<Feed> feeds = new ArrayList<>();

  @ForeignCollectionField(foreignFieldName = "channel")
  private Collection<Schedule> schedule = new ArrayList<>();
  // Built on first access and never rebuilt, so later changes to feeds or schedule are not
  // reflected.
  private List<Feed> mSortedFeeds;
  private List<Schedule> mScheduleList;

  // foreignAutoRefresh makes ORMLite load the full Event when a channel is read.
  @DatabaseField(columnName = "event_id", foreign = true, foreignAutoRefresh = true)
  private Event event;

  // A null image leaves imageUrl as it was, so calling this on a loaded channel keeps the stored
  // URL.
  public void setupDbFields(Context context) {
    if(image != null) {
      imageUrl = image.getUrl(context);
    }

    if(feeds != null) {
      for (Feed feed: feeds) {
        feed.setupDbFields(context);
      }
    }
  }

  public void setEvent(Event event) {
    this.event = event;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append('<');
    sb.append(name).append(", order: ");
    sb.append(order).append(", ");

    if(feeds != null) {
      // Example output with one feed and no schedule: <Main, order: 2, 1F :: <feed>, :F 0 :: :S>.
      sb.append(feeds.size() + "F :: ");
      for (Feed feed: feeds) {
        sb.append(feed).append(", ");
      }
      sb.append(":F ");
    }

    if(schedule != null) {
      sb.append(schedule.size() + " :: ");
      for (Schedule scheduleItem : schedule) {
        sb.append(scheduleItem).append(", ");
      }
    }
    sb.append(":S");
    sb.append('>');
    return sb.toString();
  }

  public String getId() {
    return _id;
  }

  public int getOrder() {
    return order;
  }

  public String getName() {
    return name;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getTagline() {
    return tagline;
  }

  public Collection<Feed> getFeeds() {
    return feeds;
  }

  public List<Feed> getSortedFeeds() {
    // Sorted by Feed.SortByOrder; returns null only when feeds is null.
    if(mSortedFeeds == null && feeds != null) {
      mSortedFeeds = new ArrayList<>();
      mSortedFeeds.addAll(feeds);
      Collections.sort(mSortedFeeds, new Feed.SortByOrder());
    }
    return mSortedFeeds;
  }

  public Collection<Schedule> getSchedules() {
    return schedule;
  }

  public List<Schedule> getScheduleList() {
    if (mScheduleList == null && schedule != null) {
      // Unsorted copy in the collection's iteration order.
      mScheduleList = new ArrayList<>(schedule.size());
      mScheduleList.addAll(schedule);
    }
    return mScheduleList;
  }

  public boolean hasSchedule() {
    return (schedule != null && !schedule.isEmpty());
  }

  public static class SortByOrder implements Comparator<Channel>, Serializable {
    @Override
    public int compare(Channel lhs, Channel rhs) {
      // Nulls sort first; otherwise ascending order, e.g. orders 3 and 1 give 2, so the channel
      // with order 1 comes first.
      return lhs == null && rhs == null ? 0 : (lhs == null ? -1 : (rhs == null ? 1 : lhs.order - rhs.order));
    }
  }

}
