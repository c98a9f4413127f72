/*
 * Renders one day's schedule. The inflated header row shows the day, and setup appends one row per
 * schedule item, each with a time cell and a name cell. setup does its work only on its first
 * call, so a later call with different data leaves the table unchanged.
 */
package wip.android.nowlive.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

import wip.android.nowlive.R;
import wip.android.nowlive.data.Schedule;

public class ScheduleTable extends TableLayout {

    private TextView mHeaderView;
    private boolean mIsSetup;
    private int mTextPadding;

    public ScheduleTable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScheduleTable(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The header text view is looked up inside the header_row child.
        mHeaderView = (TextView) findViewById(R.id.header_row).findViewById(R.id.tv_header);

    }

    public void setup(Schedule scheduleEntry) {

        // The flag makes setup one-shot, so calling it again adds no duplicate rows.
        if (!mIsSetup) {
            mIsSetup = true;
            mHeaderView.setText(scheduleEntry.getDay());

            // The padding is read before the loop because addScheduleItem uses it for every cell.
            mTextPadding = (int) getResources().getDimension(R.dimen.padding_small);

            List<Schedule.Item> items = scheduleEntry.getItemsList();
            for (Schedule.Item item : items) {
                addScheduleItem(item);
            }
        }
    }

    private void addScheduleItem(Schedule.Item item) {
        TableRow tableRow = new TableRow(getContext());

        TextView timeTextView = new TextView(getContext());
        timeTextView.setTextColor(getResources().getColor(android.R.color.white));
        timeTextView.setBackgroundColor(getResources().getColor(R.color.schedule_table_time_bg));
        timeTextView.setText(item.getTime());
        // The time cell gets only vertical padding and centred text on its own background; the
        // name cell below also gets left padding.
        timeTextView.setPadding(0, mTextPadding, 0 , mTextPadding);
        timeTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        tableRow.addView(timeTextView);

        TextView eventTextView = new TextView(getContext());
        eventTextView.setTextColor(getResources().getColor(android.R.color.white));
        eventTextView.setText(item.getName());
        eventTextView.setPadding(mTextPadding, mTextPadding, 0 , mTextPadding);
        tableRow.addView(eventTextView);

        addView(tableRow);
    }
}
