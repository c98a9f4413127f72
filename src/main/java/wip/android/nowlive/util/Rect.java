/*
 * Snapshots a view's position and size as integer bounds plus a float center and tests them
 * against another snapshot; the values do not follow later moves of the view.
 */
package wip.android.nowlive.util;

import android.view.View;

public class Rect {
    private final int left;
    private final int right;
    private final int top;
    private final int bottom;
    public final float centerX;
    public final float centerY;

    public Rect(View view) {
        this.left = (int) view.getX();
        this.top = (int) view.getY();
        this.bottom = top + view.getHeight();
        this.right = left + view.getWidth();
        this.centerX = (left + right) * 0.5f;
        this.centerY = (top + bottom) * 0.5f;
    }

    /**
     * The comparisons are strict, so one rectangle ending at right 100 and another starting at
     * left 100 do not intersect.
     */
    public boolean intersects(Rect b){
        return left < b.right && b.left < right && top < b.bottom && b.top < bottom;
    }

    /**
     * True only when this center lies strictly inside b.
     */
    public boolean centerIntersects(Rect b){
        return centerX < b.right && centerX > b.left && centerY < b.bottom && centerY > b.top;
    }

    public String toString(){
        return "Rect : " + top + " " + left + " " + bottom + " " + right + ":: (" + centerX +
                ", " + centerY + ")";
    }
}
