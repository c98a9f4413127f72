/*
 * Holds what one ad response yields: the wrapper URI, the click-through URL, the chosen media file
 * and a list of tracking URLs for each event. It also defines the element, attribute and event
 * names that AdsParser matches against. Each list stays null until its first URL arrives, so list
 * getters can return null. The list setters append rather than replace. appendFrom folds another
 * Ad into this one, adding its list entries after the existing ones and taking its click-through
 * and media file when they are non-empty.
 */
package wip.android.nowlive.xml.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Ad {
    /**
     * Element names compared with the parser's tag names; matching is case-sensitive.
     */
    public static final String TAG_VAST_AD_URI = "VASTAdTagURI";
    public static final String TAG_ERROR = "Error";
    public static final String TAG_IMPRESSION = "Impression";
    public static final String TAG_CLICK_THROUGH = "ClickThrough";

    /**
     * MediaFiles closes the block in which the media file is chosen, and Tracking carries its
     * event name in its first attribute.
     */
    public static final String TAG_MEDIA_FILES = "MediaFiles";
    public static final String TAG_TRACKING = "Tracking";
    public static final String TAG_MEDIA_FILE = "MediaFile";

    /**
     * Attribute names on MediaFile elements; the parser reads type, height and width.
     */
    public static final String TYPE = "type";
    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";
    public static final String BITRATE = "bitrate";

    /**
     * Only this MIME type is scored when choosing a media file.
     */
    public static final String TYPE_MP4 = "video/mp4";
    public static final String TYPE_FLV = "video/x-flv";

    /**
     * Tracking event names, compared with the value of a Tracking element's first attribute.
     */
    public static final String ACCEPT_INVITATION = "acceptInvitation";
    public static final String FIRST_QUARTILE = "firstQuartile";
    public static final String MIDPOINT = "midpoint";
    public static final String THIRD_QUARTILE = "thirdQuartile";
    public static final String COMPLETE = "complete";
    public static final String PAUSE = "pause";
    public static final String RESUME = "resume";
    public static final String REWIND = "rewind";
    public static final String MUTE = "mute";
    public static final String UNMUTE = "unmute";
    public static final String FULLSCREEN = "fullscreen";
    public static final String CLOSE = "close";

    /**
     * Single values that each setter call overwrites, unlike the lists below.
     */
    private String mVastAdTagUri;
    private String mClickThroughUrl;
    private String mediaFile;
    /**
     * Each URL list is null, not empty, until its first entry, so callers must check for null.
     */
    private ArrayList<String> error;
    private ArrayList<String> impression;
    private ArrayList<String> acceptInvitation;
    private ArrayList<String> firstQuartile;
    private ArrayList<String> midpoint;
    private ArrayList<String> thirdQuartile;
    private ArrayList<String> complete;
    private ArrayList<String> pause;
    private ArrayList<String> resume;
    private ArrayList<String> rewind;
    private ArrayList<String> mute;
    private ArrayList<String> unmute;
    private ArrayList<String> fullscreen;
    private ArrayList<String> close;

    /**
     * Returns the live list, so changes made by the caller show up in this Ad.
     */
    public ArrayList<String> getFirstQuartile() {
        return firstQuartile;
    }

    /**
     * Appends one URL rather than replacing, and creates the list on first use. Duplicates and
     * empty strings are kept as given.
     */
    public void setFirstQuartile(String firstQuartile) {
        if (this.firstQuartile == null) {
            this.firstQuartile = new ArrayList<String>();
        }
        this.firstQuartile.add(firstQuartile);
    }

    /**
     * Adds every URL of the given list after the existing ones. A null or empty source leaves this
     * list untouched, still null if it was null.
     */
    private void addFirstQuartileUrls(List<String> newFirstQuartileUrls) {
        if (newFirstQuartileUrls == null || newFirstQuartileUrls.isEmpty()) {
            return;
        }

        if (this.firstQuartile == null) {
            this.firstQuartile = new ArrayList<String>();
        }
        this.firstQuartile.addAll(newFirstQuartileUrls);
    }

    public ArrayList<String> getMidpoint() {
        return midpoint;
    }

    public void setMidpoint(String midpoint) {
        if (this.midpoint == null) {
            this.midpoint = new ArrayList<String>();
        }
        this.midpoint.add(midpoint);
    }

    private void addMidpointUrls(List<String> newMidpointUrls) {
        if (newMidpointUrls == null || newMidpointUrls.isEmpty()) {
            return;
        }

        if (this.midpoint == null) {
            this.midpoint = new ArrayList<String>();
        }
        this.midpoint.addAll(newMidpointUrls);
    }

    public ArrayList<String> getThirdQuartile() {
        return thirdQuartile;
    }

    public void setThirdQuartile(String thirdQuartile) {
        if (this.thirdQuartile == null) {
            this.thirdQuartile = new ArrayList<String>();
        }
        this.thirdQuartile.add(thirdQuartile);
    }

    private void addThirdQuartileUrls(List<String> newThirdQuartileUrls) {
        if (newThirdQuartileUrls == null || newThirdQuartileUrls.isEmpty()) {
            return;
        }

        if (this.thirdQuartile == null) {
            this.thirdQuartile = new ArrayList<String>();
        }
        this.thirdQuartile.addAll(newThirdQuartileUrls);
    }

    public ArrayList<String> getComplete() {
        return complete;
    }

    public void setComplete(String complete) {
        if (this.complete == null) {
            this.complete = new ArrayList<String>();
        }
        this.complete.add(complete);
    }

    private void addCompleteUrls(List<String> newCompleteUrls) {
        if (newCompleteUrls == null || newCompleteUrls.isEmpty()) {
            return;
        }

        if (this.complete == null) {
            this.complete = new ArrayList<String>();
        }
        this.complete.addAll(newCompleteUrls);
    }

    public ArrayList<String> getMute() {
        return mute;
    }

    /**
     * As with the other list setters, repeated calls build the list in call order, one call per
     * Tracking element.
     */
    public void setMute(String mute) {
        if (this.mute == null) {
            this.mute = new ArrayList<String>();
        }
        this.mute.add(mute);
    }

    public ArrayList<String> getUnmute() {
        return unmute;
    }

    public void setUnmute(String unmute) {
        if (this.unmute == null) {
            this.unmute = new ArrayList<String>();
        }
        this.unmute.add(unmute);
    }


    public ArrayList<String> getFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(String fullscreen) {
        if (this.fullscreen == null) {
            this.fullscreen = new ArrayList<String>();
        }
        this.fullscreen.add(fullscreen);
    }


    /**
     * Follows the same merge rule as the other add methods: only a non-empty source creates the
     * list.
     */
    private void addFullscreenUrls(List<String> newFullscreenUrls) {
        if (newFullscreenUrls == null || newFullscreenUrls.isEmpty()) {
            return;
        }

        if (this.fullscreen == null) {
            this.fullscreen = new ArrayList<String>();
        }
        this.fullscreen.addAll(newFullscreenUrls);
    }

    public ArrayList<String> getPause() {
        return pause;
    }

    public void setPause(String pause) {
        if (this.pause == null) {
            this.pause = new ArrayList<String>();
        }
        this.pause.add(pause);
    }

    private void addPauseUrls(List<String> newPauseUrls) {
        if (newPauseUrls == null || newPauseUrls.isEmpty()) {
            return;
        }

        if (this.pause == null) {
            this.pause = new ArrayList<String>();
        }
        this.pause.addAll(newPauseUrls);
    }

    public ArrayList<String> getResume() {
        return resume;
    }

    public void setResume(String resume) {
        if (this.resume == null) {
            this.resume = new ArrayList<String>();
        }
        this.resume.add(resume);
    }

    private void addResumeUrls(List<String> newResumeUrls) {
        if (newResumeUrls == null || newResumeUrls.isEmpty()) {
            return;
        }

        if (this.resume == null) {
            this.resume = new ArrayList<String>();
        }
        this.resume.addAll(newResumeUrls);
    }

    public ArrayList<String> getRewind() {
        return rewind;
    }

    public void setRewind(String rewind) {
        if (this.rewind == null) {
            this.rewind = new ArrayList<String>();
        }
        this.rewind.add(rewind);
    }

    public ArrayList<String> getAcceptInvitation() {
        return acceptInvitation;
    }

    public void setAcceptInvitation(String acceptInvitation) {
        if (this.acceptInvitation == null) {
            this.acceptInvitation = new ArrayList<String>();
        }
        this.acceptInvitation.add(acceptInvitation);
    }

    public ArrayList<String> getClose() {
        return close;
    }

    public void setClose(String close) {
        if (this.close == null) {
            this.close = new ArrayList<String>();
        }
        this.close.add(close);
    }

    /**
     * Merges close URLs the same way as the private add methods, appending them after any already
     * held.
     */
    public void addCloseUrls(List<String> newCloseUrls) {
        if (newCloseUrls == null || newCloseUrls.isEmpty()) {
            return;
        }
        if (this.close == null) {
            this.close = new ArrayList<String>();
        }
        this.close.addAll(newCloseUrls);
    }

    public ArrayList<String> getError() {
        return error;
    }

    public void setError(String error) {
        if (this.error == null) {
            this.error = new ArrayList<String>();
        }
        this.error.add(error);
    }

    /**
     * Merges error URLs, keeping this Ad's own entries first.
     */
    private void addErrors(List<String> newErrorUrls) {
        if (newErrorUrls == null || newErrorUrls.isEmpty()) {
            return;
        }
        if (this.error == null) {
            this.error = new ArrayList<String>();
        }
        this.error.addAll(newErrorUrls);
    }

    public ArrayList<String> getImpression() {
        return impression;
    }

    public void setImpression(String impression) {
        if (this.impression == null) {
            this.impression = new ArrayList<String>();
        }
        this.impression.add(impression);
    }

    private void addImpressions(List<String> newImpressionUrls) {
        if (newImpressionUrls == null || newImpressionUrls.isEmpty()) {
            return;
        }
        if (this.impression == null) {
            this.impression = new ArrayList<String>();
        }
        this.impression.addAll(newImpressionUrls);
    }

    public String getMediaFile() {
        return mediaFile;
    }

    /**
     * Plain assignment; the parser may pass null when no mp4 file was found.
     */
    public void setMediaFile(String mediaFile) {
        this.mediaFile = mediaFile;
    }

    /**
     * Overwrites any earlier value; appendFrom leaves this field as it is.
     */
    public void setVastAdTagUri(String vastAdTagUri) {
        mVastAdTagUri = vastAdTagUri;
    }

    public String getVastAdTagUri() {
        return mVastAdTagUri;
    }

    /**
     * Returns the media file, which may be null.
     */
    @Override
    public String toString() {
        return mediaFile;
    }

    public void setClickThroughUrl(String clickThroughUrl) {
        mClickThroughUrl = clickThroughUrl;
    }

    public String getClickThroughUrl() {
        return mClickThroughUrl;
    }

    /**
     * Merges another Ad into this one; a null argument does nothing.
     */
    public void appendFrom(Ad ad) {
        if (ad == null) return;

        // Each list keeps this Ad's entries first and the argument's entries after them. A list
        // that is null or empty in the argument leaves this Ad's list as it was.
        addErrors(ad.getError());
        addImpressions(ad.getImpression());
        addFirstQuartileUrls(ad.getFirstQuartile());
        addMidpointUrls(ad.getMidpoint());
        addThirdQuartileUrls(ad.getThirdQuartile());
        addCompleteUrls(ad.getComplete());
        addPauseUrls(ad.getPause());
        addResumeUrls(ad.getResume());
        addFullscreenUrls(ad.getFullscreen());
        addCloseUrls(ad.getClose());
        // Single values are taken from the argument only when non-empty, so a missing value never
        // clears one already set. For example, if this media file is a.mp4 and the argument's is
        // null, a.mp4 stays; if the argument's is b.mp4, it replaces a.mp4.
        String url = ad.getClickThroughUrl();
        if (!TextUtils.isEmpty(url)) {
            mClickThroughUrl = url;
        }

        url = ad.getMediaFile();
        if (!TextUtils.isEmpty(url)) {
            mediaFile = url;
        }
    }
}
