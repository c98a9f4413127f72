package wip.android.nowlive.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout kept square. The width decides both sides, unless the height is bounded and
 * smaller, as in a horizontal list of fixed height, or the width is unbounded.
 */
public class SquareLayout extends LinearLayout {

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean heightDecides = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                || (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getSize(heightMeasureSpec) < MeasureSpec.getSize(widthMeasureSpec));
        int sideSpec = heightDecides ? heightMeasureSpec : widthMeasureSpec;
        super.onMeasure(sideSpec, sideSpec);
    }
}
