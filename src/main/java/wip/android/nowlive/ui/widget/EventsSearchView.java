package wip.android.nowlive.ui.widget;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * SearchView that can show or hide the soft keyboard for its query field.
 */
public class EventsSearchView extends SearchView {

    private final Runnable mShowImeRunnable = new Runnable() {
        @Override
        public void run() {
            // The focused view is the query field once the search view has focus.
            View focused = findFocus();
            getInputMethodManager().showSoftInput(focused != null ? focused : EventsSearchView.this, 0);
        }
    };

    public EventsSearchView(Context context) {
        super(context);
    }

    public EventsSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Showing is posted, so it happens after a following requestFocus and once the view is
     * attached.
     */
    public void setImeVisibility(boolean visible) {
        removeCallbacks(mShowImeRunnable);
        if (visible) {
            post(mShowImeRunnable);
        } else {
            getInputMethodManager().hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
}
