/*
 * ORMLite entity for the events table, filled from JSON by Gson and then flattened for storage.
 * setupDbFields must run after parsing and before saving: it copies nested images, price, ad and
 * raw date strings into persisted columns, and points each vod and channel back to this event. The
 * live, upcoming or past category comes from the stored dates on the first getCategory call and is
 * cached; SortByCategory orders events by it. Price and pre-roll getters rebuild their values from
 * columns when the JSON objects are absent, as on events loaded from the database.
 */
package wip.android.nowlive.data;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import wip.android.nowlive.player.UrlWrapper;
import wip.android.nowlive.util.DateTimeUtil;
import wip.android.nowlive.util.FindBugsSuppressWarnings;
import wip.android.nowlive.util.Log;

@DatabaseTable(tableName = "events")
@FindBugsSuppressWarnings({"UWF_UNWRITTEN_FIELD", "URF_UNREAD_FIELD"})
public class Event {

  // These constants match the column names set in the annotations below; the featured one is also
  // the JSON key.
  public static final String FIELD_NAME_ID = "_id";
  public static final String FIELD_NAME_NAME = "name";
  public static final String FIELD_NAME_TEXT = "text";
  public static final String FIELD_NAME_IS_MY_EVENT = "mIsMyEvent";
  public static final String FEATURED_FIELD_NAME = "featured";

  // Order values drive SortByCategory: live 0, upcoming 1, past 2, so live events sort first.
  public enum Category {
    LIVE(0), UPCOMING(1), PAST(2);

    int order;

    Category(int order) {
      this.order = order;
    }

    public int getOrder() {
      return order;
    }
  }

  // Views value set by setViewsFromReport when a report has no entry for this event's name.
  private static final String NO_VIEWS = "0";
  private static final String FEED_TYPE_VOD = "vod";

  @SerializedName("_id")
  @DatabaseField(columnName = FIELD_NAME_ID, id = true)
  private String _id;

  @DatabaseField
  private String inAppId;

  @DatabaseField
  private String inAppValue;

  @DatabaseField
  private String preRoll;

  @DatabaseField
  private String midRoll;

  @DatabaseField
  private String endRoll;

  // Dates are stored as strings in this pattern, with milliseconds and a zone suffix.
  @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSSz")
  private Date startDate;

  @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSSz")
  private Date endDate;

  @DatabaseField
  @SerializedName("timezone")
  private String timezone;

  @DatabaseField
  private int timezoneOffset;

  @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSSz")
  private Date upcomingDate;

  @SerializedName("available")
  @DatabaseField
  private boolean available;

  @SerializedName("deleted")
  @DatabaseField
  private boolean deleted;

  @SerializedName(FEATURED_FIELD_NAME)
  @DatabaseField
  private boolean featured;

  @SerializedName("feedType")
  @DatabaseField
  private String feedType;

  // Stored only, not read from JSON; the one-argument setupDbFields keeps its current value.
  @DatabaseField
  private boolean mIsMyEvent;

  // When true, computeCategory treats the event as live before its start, unless it has already
  // ended.
  @SerializedName("pre_live")
  @DatabaseField
  private boolean mPreLive;

  @SerializedName("name")
  @DatabaseField(columnName = FIELD_NAME_NAME)
  private String name;

  @SerializedName("text")
  @DatabaseField(columnName = FIELD_NAME_TEXT)
  private String text;

  // In each image pair, the Image object comes from JSON and is not persisted, and the URL string
  // is the stored column that setupDbFields fills.
  @DatabaseField
  private String imageBgUrl;
  @SerializedName("image_bg")
  private Image imageBg;

  @DatabaseField
  private String imageLogoUrl;
  @SerializedName("image_logo")
  private Image imageLogo;

  @DatabaseField
  private String imageThumbUrl;
  @SerializedName("image_thumb")
  private Image imageThumb;

  @DatabaseField
  private String imageFeaturedUrl;
  @SerializedName("image_featured")
  private Image imageFeatured;

  @SerializedName("views")
  @DatabaseField
  private int views;

  @SerializedName("published")
  @DatabaseField
  private boolean published;

  @DatabaseField
  private String mDetailsUrl;

  @ForeignCollectionField(foreignFieldName = "event")
  private Collection<Social> social = new ArrayList<Social>();

  @SerializedName("vod")
  @ForeignCollectionField(foreignFieldName = "event")
  private Collection<Vod> vodList = new ArrayList<Vod>();

  @SerializedName("channels")
  @ForeignCollectionField(foreignFieldName = "event")
  private Collection<Channel> channelList = new ArrayList<>();
  // Sorted copy of channelList, built on first access and cached.
  private List<Channel> mSortedChannelList;

  @ForeignCollectionField(foreignFieldName = "event")
  private Collection<GalleryImage> galleryList = new ArrayList<>();
  // Not persisted; ad, price and the raw date strings are JSON-side holders whose values
  // setupDbFields copies into columns.
  private Ad ad;
  private Price price;
  // Cached computeCategory result, not persisted, so each instance computes it once and keeps it
  // even as time passes.
  private Category mCategory;
  private String start_date;
  private String end_date;
  private String upcoming_date;
  // Stays -1 until setImageThumbId is called.
  @DatabaseField
  private int mImageThumbId = -1;

  // Set only by setViewsFromReport and not persisted.
  private String mLorbelixViews;

  public boolean isFeatured() {
    return featured;
  }

  public boolean isAvailable() {
    return available;
  }

  public String getImageBg() {
    return imageBgUrl;
  }

  public String getImageLogo() {
    return imageLogoUrl;
  }

  public String getImageThumb() { return imageThumbUrl; }

  public String getImageFeatured() {
    return imageFeaturedUrl;
  }

  // Keeps the stored my-event flag; use the two-argument form to change it.
  public void setupDbFields(Context context) {
    setupDbFields(context, mIsMyEvent);
  }

  public void setupDbFields(Context context, boolean myEvent) {
    mIsMyEvent = myEvent;

    if(imageBg != null) {
      imageBgUrl = imageBg.getUrl(context);
    }

    if(imageLogo != null) {
      imageLogoUrl = imageLogo.getUrl(context);
    }

    // The thumbnail uses the web retina URL, not the context-dependent URL used for the other
    // images.
    if(imageThumb != null) {
      imageThumbUrl = imageThumb.getWebRetinaUrl();
    }

    if(imageFeatured != null) {
      imageFeaturedUrl = imageFeatured.getUrl(context);
    }

    // Price, ad and date values are copied only when present, so running this on a loaded event,
    // where the holders are null, keeps the stored columns.
    if(price != null) {
      inAppId = price.inapp_id;
      inAppValue = price.value;
    }

    if(ad != null) {
      preRoll = ad.preroll;
      midRoll = ad.midroll;
      endRoll = ad.endroll;
    }

    if(start_date != null) {
      startDate = DateTimeUtil.parseEventDate(start_date);
    }

    if(end_date != null) {
      endDate = DateTimeUtil.parseEventDate(end_date);
    }

    if(upcoming_date != null) {
      upcomingDate = DateTimeUtil.parseEventDate(upcoming_date);
    }

    for(Social socialItem : social) {
      socialItem.setupFields();
    }

    // Sets the back reference on each child so the foreign column linking it to this event is
    // filled when it is saved.
    for (Vod vodItem : vodList) {
      vodItem.setupDbFields(context);
      vodItem.setEvent(this);
    }

    for (Channel channel : channelList) {
      channel.setupDbFields(context);
      channel.setEvent(this);
    }
  }

  public Collection<Social> getSocialList() {
    return social;
  }

  public Collection<Vod> getVodList() {
    return vodList;
  }

  public Collection<Channel> getChannelList() {
    return channelList;
  }

  public List<Channel> getSortedChannelList() {
    if(mSortedChannelList == null && channelList != null) {
      mSortedChannelList = new ArrayList<>();
      mSortedChannelList.addAll(channelList);
      // Nulls first, then ascending channel order.
      Collections.sort(mSortedChannelList, new Channel.SortByOrder());
    }
    return mSortedChannelList;
  }

  public Collection<GalleryImage> getGalleryList() {
    return galleryList;
  }

  private Category computeCategory() {
    Category category;
    // Example: start 10:00, end 12:00; now 11:00 gives LIVE, now 13:00 gives PAST, and now 09:00
    // gives UPCOMING unless mPreLive is set.
    Date now = Calendar.getInstance().getTime();
    if(endDate != null && startDate != null) {
      // This check runs first, so an ended event is PAST even when mPreLive is true.
      if(endDate.before(now)) {
        category = Category.PAST;
      } else if(mPreLive || (startDate.before(now) && endDate.after(now))) {
        category = Category.LIVE;
      } else {
        category = Category.UPCOMING;
      }
    } else {
      // A missing start or end date is logged and treated as past.
      Log.e("Event", "event dates null: " + startDate + ", " + endDate);
      category = Category.PAST;
    }
    return category;
  }

  public boolean isUpcomingDate() {
    boolean result;
    if (startDate == null) {
      result = false;
      Log.e("Event", "Start date null!");
    } else {
      Date now = Calendar.getInstance().getTime();
      // The comparison is strict, so now equal to the start time is not upcoming.
      result = now.before(startDate);
    }

    return result;
  }

  public String getFeedType() {
    return feedType;
  }

  public Category getCategory() {
    // Computed at most once per instance.
    if(mCategory == null) {
      mCategory = computeCategory();
    }
    return mCategory;
  }

  public Price getPrice() {
    // Loaded events have no price object, so one is rebuilt from the stored columns; it stays null
    // when both columns are empty.
    if(price == null) {
      createPrice();
    }
    return price;
  }

  public String getId() {
    return _id;
  }

  public Date getStartDate() {
    // Returns copies, so callers cannot change the stored dates.
    return startDate != null ? new Date(startDate.getTime()) : null;
  }

  public Date getEndDate() {
    return endDate != null ? new Date(endDate.getTime()) : null;
  }

  public String getTimezone() {
    return timezone;
  }

  public int getTimezoneOffset() {
    return timezoneOffset;
  }

  private void createPrice() {
    // Creates a price when at least one of the id or the value is non-empty.
    if(!(TextUtils.isEmpty(inAppId) && TextUtils.isEmpty(inAppValue))) {
      price = new Price();
      price.inapp_id = inAppId;
      price.value = inAppValue;
    }
  }

  public String getName() {
    return name;
  }

  public String getText() {
    return text;
  }

  public String getLorbelixViews() {
    return mLorbelixViews;
  }

  public void setViewsFromReport(Map<String, String> map) {
    // A null or empty report keeps the previous count; a non-empty report without this event's
    // name sets "0". The lookup is by event name, not id.
    if(map != null && !map.isEmpty()) {
      if(map.containsKey(name)) {
        mLorbelixViews = map.get(name);
      } else {
        mLorbelixViews = NO_VIEWS;
      }
    }
  }

  public static class SortByCategory implements Comparator<Event>, Serializable {
    @Override
    public int compare(Event lhs, Event rhs) {
      int result;
      if (lhs == null && rhs == null) {
        result = 0;
      } else if (lhs == null) {
        result = -1;
      } else if (rhs == null) {
        result = 1;
      } else {
        Category lhsCateg = lhs.getCategory();
        Category rhsCateg = rhs.getCategory();

        // Example: LIVE (0) against PAST (2) gives -2, so live sorts first; null events sort
        // before all others.
        result = lhsCateg.getOrder() - rhsCateg.getOrder();
      }
      return result;
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[ ");

    sb.append(name).append(", ");
    sb.append(_id).append(", ");
    sb.append(isFeatured());

    sb.append("]");
    return sb.toString();
  }

  public boolean isMultiChannel() {
    return channelList.size() > 1;
  }

  public boolean isPlayVods() {
    // True only for feed type "vod" with at least one vod entry.
    return FEED_TYPE_VOD.equals(feedType) && !vodList.isEmpty();
  }

  public boolean isUrlFromVodList(UrlWrapper url) {
    boolean result = false;
    if(url != null) {
      for (Vod vod: vodList) {
        // Compares the given wrapper with each vod's URL using equals, stopping at the first
        // match.
        if(url.equals(vod.getUrl())) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  public boolean hasSchedule() {
    boolean result = false;
    for (Channel channel: channelList) {
      if(channel.hasSchedule()) {
        result = true;
        break;
      }
    }
    return result;
  }

  public boolean hasMultipleFeeds() {
    boolean result = false;
    if (!channelList.isEmpty()) {
      // Looks only at the first channel in iteration order, not the sorted list.
      Collection<Feed> feeds = channelList.iterator().next().getFeeds();
      result = feeds.size() > 1;
    }
    return result;
  }

  public String getPreRoll() {
    // Falls back to the parsed ad when setupDbFields has not copied it yet, and keeps the value
    // for later calls.
    if (preRoll == null && ad != null) {
      preRoll = ad.preroll;
    }
    return preRoll;
  }

  public void setIsMyEvent(boolean isMyEvent) {
    mIsMyEvent = isMyEvent;
  }

  public void setDetailsUrl(String detailsUrl) {
    mDetailsUrl = detailsUrl;
  }

  public String getDetailsUrl() {
    return mDetailsUrl;
  }

  public void setImageThumbId(int imageThumbId) {
    mImageThumbId = imageThumbId;
  }

  public int getImageThumbId() {
    return mImageThumbId;
  }

  public void setId(String id) {
    this._id = id;
  }

  // Gson holder for ad URLs; Event reads its fields directly.
  public static class Ad {
    private String preroll;
    private String midroll;
    private String endroll;

    public String getPreroll() {
      return preroll;
    }

    public String getMidroll() {
      return midroll;
    }

    public String getEndroll() {
      return endroll;
    }

    @Override
    public String toString() {
      return preroll;
    }
  }

  // Holder for in-app purchase data, built by Gson or by createPrice from the stored columns.
  public static class Price {
    private String value;
    private String inapp_id;

    public String getValue() {
      return value;
    }

    public String getInappId() {
      return inapp_id;
    }
  }

}
