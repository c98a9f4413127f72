/*
 * Holds one video row of the player drawer: an icon, a name, a playing label and a toggle icon.
 * Selecting the row shows the playing label and hides the toggle; deselecting it does the reverse.
 */
package wip.android.nowlive.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import wip.android.nowlive.R;

public class MultiChannelItemViewHolder extends BasePlayerDrawerAdapter.BasePlayerDrawerViewHolder {

    ImageView mVideoIcon;
    TextView mVideoName;
    View mPlayingLabel;
    View mToggle;

    public MultiChannelItemViewHolder(View itemView) {
        super(itemView);

        mVideoIcon = (ImageView) itemView.findViewById(R.id.video_icon);
        mVideoName = (TextView) itemView.findViewById(R.id.video_name);
        mPlayingLabel = itemView.findViewById(R.id.lbl_playing);
        mToggle = itemView.findViewById(R.id.ic_toggle);
    }

    @Override
    public void setSelected(boolean isSelected) {
        itemView.setSelected(isSelected);
        // Exactly one of the toggle and the playing label is visible at any time.
        mToggle.setVisibility(getVisibility(!isSelected));
        mPlayingLabel.setVisibility(getVisibility(isSelected));
    }

    public void setVideoIcon(String url) {
        // The URL goes to Picasso as it is, with no check for an empty string.
        Picasso.with(itemView.getContext()).load(url).into(mVideoIcon);
    }

    private int getVisibility(boolean isVisible) {
        // GONE, not INVISIBLE, so the hidden view takes no space in the row.
        return isVisible ? View.VISIBLE : View.GONE;
    }
}
