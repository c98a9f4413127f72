/*
 * Pairs a stream URL with an int content type, for which TYPE_DASH, TYPE_HLS and TYPE_OTHER are
 * defined, and a DVR flag that can change after construction. Equality and hashing use the URL,
 * ignoring its case, and the content type, but never the DVR flag. SortByUrl orders wrappers by
 * URL, with null wrappers first.
 */
package wip.android.nowlive.player;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;

public class UrlWrapper {

    private static final int HASH_CONSTANT = 17;

    public static final int TYPE_DASH  = 0;
    public static final int TYPE_HLS   = 1;
    public static final int TYPE_OTHER = 2;

    private final String mUrl;
    private final int mContentType;
    private boolean mIsDvr = false;

    public UrlWrapper(String url, int contentType){
        mUrl = url;
        mContentType = contentType;
    }

    public UrlWrapper(String url, int contentType, boolean isDvr){
        this(url, contentType);
        mIsDvr = isDvr;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getContentType() {
        return mContentType;
    }

    public void setIsDvr(boolean isDvr){
        mIsDvr = isDvr;
    }

    public boolean isDvr(){
        return mIsDvr;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEquals = false;
        if(o instanceof UrlWrapper){
            UrlWrapper other = (UrlWrapper) o;
            // When mUrl is null this returns false for every argument, the same instance included;
            // isDvr is not compared.
            isEquals = mUrl != null && mUrl.equalsIgnoreCase(other.getUrl()) && mContentType == other.getContentType();
        }
        return isEquals;
    }

    @Override
    public int hashCode() {
        // equals() ignores the url's case, so the hash must too
        int result = mUrl == null ? 0 : mUrl.toLowerCase(Locale.ROOT).hashCode();
        // The content type is mixed in so that the same URL under two types usually hashes apart:
        // a URL whose lowercase hash is h gives 17 + h as TYPE_HLS and h as TYPE_DASH.
        result = HASH_CONSTANT * mContentType + result;
        return result;
    }

    @Override
    public String toString() {
        return mUrl + " - " + mContentType;
    }

    public static class SortByUrl implements Comparator<UrlWrapper>, Serializable {
        @Override
        public int compare(UrlWrapper lhs, UrlWrapper rhs) {
            int result = 0;
            // The reference check also makes an object compare equal to itself without reading its
            // URL.
            if(lhs==null && rhs==null || lhs==rhs){
                result = 0;
            }else if(lhs==null){
                result = -1;
            }else if(rhs==null){
                result = 1;
            }else{
                // Unlike equals this is case-sensitive, so "A" and "a" are equal wrappers yet
                // compare nonzero.
                result = lhs.mUrl.compareTo(rhs.mUrl);
            }
            return result;
        }
    }
}
