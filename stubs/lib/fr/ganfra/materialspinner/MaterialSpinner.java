// Stand-in for fr.ganfra.materialspinner.MaterialSpinner (the MaterialSpinner library), a small
// working Spinner with the members the app calls. It is a stand-in because the library is not
// served.
package fr.ganfra.materialspinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Spinner that shows a hint while nothing is chosen. The adapter is wrapped with a hint row after
 * the real items, which is selected until the user or setSelection picks an item. Positions of
 * real items are unchanged; the hint row is the selected item then, and the listener gets -1 for
 * it. The hint row is hidden from the drop-down list. The floating label is not drawn.
 */
public class MaterialSpinner extends Spinner {

    private CharSequence mHint;
    private HintAdapter mHintAdapter;

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        mHintAdapter = new HintAdapter(adapter);
        super.setAdapter(mHintAdapter);
        setSelection(adapter.getCount());
    }

    public void setHint(int resId) {
        setHint(getContext().getString(resId));
    }

    public void setHint(CharSequence hint) {
        mHint = hint;
        if (mHintAdapter != null) {
            mHintAdapter.notifyDataSetChanged();
        }
    }

    public void setFloatingLabelText(CharSequence floatingLabelText) {
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(listener == null ? null : new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(parent, view, position == mHintAdapter.getCount() - 1 ? -1 : position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    private class HintAdapter extends BaseAdapter {
        private final SpinnerAdapter mAdapter;

        HintAdapter(SpinnerAdapter adapter) {
            mAdapter = adapter;
        }

        private boolean isHint(int position) {
            return position == mAdapter.getCount();
        }

        @Override
        public int getCount() {
            return mAdapter.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return isHint(position) ? mHint : mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return isHint(position) ? -1 : mAdapter.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            // The hint views are never recycled into the wrapped adapter.
            return isHint(position) ? IGNORE_ITEM_VIEW_TYPE : mAdapter.getItemViewType(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (isHint(position)) {
                TextView hintView = (TextView) LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_spinner_item, parent, false);
                hintView.setHint(mHint);
                return hintView;
            }
            return mAdapter.getView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // An empty view has no height, which leaves the hint out of the list.
            return isHint(position) ? new View(parent.getContext())
                    : mAdapter.getDropDownView(position, convertView, parent);
        }
    }
}
