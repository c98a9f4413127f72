/*
 * Mirrors the gallery JSON response, whose result object wraps the list of images. No code here
 * writes the fields, so a getter returns null when parsing left its field unset.
 */
package wip.android.nowlive.rest.model;

import java.util.ArrayList;

import wip.android.nowlive.data.GalleryImage;
import wip.android.nowlive.util.FindBugsSuppressWarnings;

/**
 * Model for JSON gallery response
 */
@SuppressWarnings("UnusedDeclaration")
@FindBugsSuppressWarnings("UWF_UNWRITTEN_FIELD")
public class GalleryResponse {

    Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        ArrayList<GalleryImage> images;

        public ArrayList<GalleryImage> getImages() {
            return images;
        }
    }
}
