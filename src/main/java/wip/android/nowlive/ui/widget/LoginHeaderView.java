/*
 * Header for the login screen. Once inflated, it fills a logo text from an HTML-formatted string
 * resource. Callers can then set and reveal a title line and an info line by string resource id.
 * setTitle and setInfo use views looked up in onFinishInflate, so they work only after inflation.
 */
package wip.android.nowlive.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import wip.android.nowlive.R;

public class LoginHeaderView extends LinearLayout {

    private TextView mTitleView;
    private TextView mInfoView;

    public LoginHeaderView(Context context) {
        super(context);
    }

    public LoginHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoginHeaderView(Context context, AttributeSet attrs, int defStyleAttr,
                           int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitleView = (TextView) findViewById(R.id.title);
        mInfoView = (TextView) findViewById(R.id.info);
        TextView logoTextView = (TextView) findViewById(R.id.logo);
        // Html.fromHtml turns the resource's markup into styled text before it is displayed.
        logoTextView.setText(Html.fromHtml(getContext().getString(R.string.txt_virtual_wristband_logo)));
    }

    public void setTitle(int titleResId) {
        // The text is set and the view made visible together, so the title shows even if the
        // layout starts it hidden; setInfo does the same for the info line.
        mTitleView.setText(titleResId);
        mTitleView.setVisibility(VISIBLE);
    }

    public void setInfo(int infoResId) {
        mInfoView.setText(infoResId);
        mInfoView.setVisibility(VISIBLE);
    }
}
