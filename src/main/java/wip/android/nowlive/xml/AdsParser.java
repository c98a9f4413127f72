/*
 * Turns one ad response stream into an Ad in a single pass over pull-parser events. The start of
 * the document creates the Ad, start tags fill its URL fields, and the end of the MediaFiles
 * element commits the media URL chosen so far. parseMediaFileElement scores each MediaFile element
 * against a target size. The best URL and its score are kept in instance fields between events,
 * which is why parse resets them before reading.
 */
package wip.android.nowlive.xml;

import android.graphics.Point;
import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import wip.android.nowlive.util.Log;
import wip.android.nowlive.util.VideoSizeCalculator;
import wip.android.nowlive.xml.model.Ad;

/**
 * Parses one VAST-style ad response into an Ad. Among the mp4 media files it picks the one whose
 * size is nearest the landscape full-screen size. Per-parse state is kept in fields and reset by
 * each parse, so one instance must not parse two streams at once.
 */
public class AdsParser {

    /**
     * Best mp4 URL found so far in the current parse. It stays null until an mp4 file is scored
     * and is copied into the Ad only when MediaFiles closes.
     */
    private String mMediaUrl;
    /**
     * Target size that media files are measured against, with the width in x and the height in y.
     */
    private Point mVideoSize;

    /**
     * Smallest score seen so far; starting at Integer.MAX_VALUE lets the first mp4 file set the
     * baseline.
     */
    private int mMinSizeDiff = Integer.MAX_VALUE;
    /**
     * Parse InputStream and return Ad object
     *
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws java.io.IOException
     */
    public Ad parse(InputStream in) throws XmlPullParserException, IOException {
        // The target size is read on every call rather than once per instance, and the previous
        // response's choice is dropped, as the downloader parses a wrapper chain with one parser.
        mVideoSize = VideoSizeCalculator.getLandFullScreenSize();
        mMediaUrl = null;
        mMinSizeDiff = Integer.MAX_VALUE;
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, tag names are matched exactly as written in the
            // document, prefix included.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the stream itself.
            parser.setInput(in, null);
            return readAd(parser);
        } finally {
            // The stream is closed here whether parsing succeeds or throws, so callers must not
            // read from it afterwards.
            in.close();
        }
    }

    /**
     * Loops over events until END_DOCUMENT and reads element text with nextText. nextText leaves
     * the parser on that element's END_TAG, so the following next() moves past it and the switch
     * never sees those end tags.
     */
    private Ad readAd(XmlPullParser parser) throws XmlPullParserException, IOException {
        Ad ad = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    // Right after setInput the event type is START_DOCUMENT, so the Ad exists
                    // before any START_TAG case uses it.
                    ad = new Ad();
                    break;
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();

                    if (Ad.TAG_VAST_AD_URI.equals(tagName)) {
                        // Trimmed like the other texts, as it is the next URL to download.
                        ad.setVastAdTagUri(parser.nextText().trim());
                    } else if (Ad.TAG_ERROR.equals(tagName)) {
                        ad.setError(parser.nextText().trim());
                    } else if (Ad.TAG_IMPRESSION.equals(tagName)) {
                        ad.setImpression(parser.nextText().trim());
                    } else if (Ad.TAG_CLICK_THROUGH.equals(tagName)) {
                        ad.setClickThroughUrl(parser.nextText().trim());
                    }

                    if (Ad.TAG_TRACKING.equals(tagName)) {
                        // The first attribute, whatever its name, is taken as the tracking event;
                        // tagName is reused to hold its value.
                        tagName = parser.getAttributeValue(0);
                        if (Ad.ACCEPT_INVITATION.equals(tagName)) {
                            ad.setAcceptInvitation(parser.nextText().trim());
                        } else if (Ad.COMPLETE.equals(tagName)) {
                            ad.setComplete(parser.nextText().trim());
                        } else if (Ad.FIRST_QUARTILE.equals(tagName)) {
                            ad.setFirstQuartile(parser.nextText().trim());
                        } else if (Ad.THIRD_QUARTILE.equals(tagName)) {
                            ad.setThirdQuartile(parser.nextText().trim());
                        } else if (Ad.PAUSE.equals(tagName)) {
                            ad.setPause(parser.nextText().trim());
                        } else if (Ad.RESUME.equals(tagName)) {
                            ad.setResume(parser.nextText().trim());
                        } else if (Ad.UNMUTE.equals(tagName)) {
                            ad.setUnmute(parser.nextText().trim());
                        } else if (Ad.MUTE.equals(tagName)) {
                            ad.setMute(parser.nextText().trim());
                        } else if (Ad.MIDPOINT.equals(tagName)) {
                            ad.setMidpoint(parser.nextText().trim());
                        } else if (Ad.REWIND.equals(tagName)) {
                            ad.setRewind(parser.nextText().trim());
                        } else if (Ad.FULLSCREEN.equals(tagName)) {
                            ad.setFullscreen(parser.nextText().trim());
                        } else if (Ad.CLOSE.equals(tagName)) {
                            ad.setClose(parser.nextText().trim());
                        }
                        // Breaking here keeps a Tracking element from reaching the MediaFile check
                        // below.
                        break;
                    }

                    // Once a media URL has been committed, later MediaFile elements are skipped,
                    // so only the first MediaFiles block that yields an mp4 counts.
                    if (Ad.TAG_MEDIA_FILE.equals(tagName)
                            && TextUtils.isEmpty(ad.getMediaFile())) {
                        parseMediaFileElement(parser);
                    }

                    break;
                case XmlPullParser.END_TAG:
                    tagName = parser.getName();
                    // Once all media files are seen, take the best-matching one
                    if (Ad.TAG_MEDIA_FILES.equals(tagName)
                            && TextUtils.isEmpty(ad.getMediaFile())) {
                        // mMediaUrl is still null if no mp4 file was seen. In that case the Ad's
                        // media file stays empty and a later MediaFiles block can still set it.
                        ad.setMediaFile(mMediaUrl);
                    }
                    break;
                default:
                    break;
            }
            eventType = parser.next();
        }
        return ad;
    }

    /**
     * Scores one MediaFile element from its width, height and type attributes. If the file is mp4
     * and beats the best score, its text is consumed as the new best URL.
     */
    private void parseMediaFileElement(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        int attrCount = parser.getAttributeCount();

        // A missing or unparsable dimension stays 0 and is scored as 0.
        int width = 0;
        int height = 0;
        String type = null;
        for (int i = 0; i < attrCount; i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            try {
                if (Ad.WIDTH.equals(name)) {
                    width = Integer.parseInt(value);
                } else if (Ad.HEIGHT.equals(name)) {
                    height = Integer.parseInt(value);
                } else if (Ad.TYPE.equals(name)) {
                    type = value;
                }
            } catch (NumberFormatException e) {
                Log.e("AdsParser", "parseMediaFileElement : failed to parse width or height; continue", e);
            }
        }

        if (Ad.TYPE_MP4.equals(type)) {
            int widthDiff = Math.abs(width - mVideoSize.x);
            int heightDiff = Math.abs(height - mVideoSize.y);

            // The score is the smaller of the two gaps, so one matching side is enough. Against
            // 1920x1080, a 1280x720 file scores min(640, 360) = 360, while a 1920x400 file scores
            // 0 and wins.
            int minDiff = Math.min(widthDiff, heightDiff);
            // The strict comparison keeps the earlier file on a tie. nextText is called only for a
            // winner; otherwise the main loop's next() walks past the element's text.
            if (minDiff < mMinSizeDiff) {
                mMinSizeDiff = minDiff;
                mMediaUrl = parser.nextText().trim();
            }
        }
    }

}
