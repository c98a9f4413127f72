/*
 * Lists Vod entries in a RecyclerView, with an image and a name on each row. The constructor
 * copies the given collection into the adapter's own list. Tapping a row passes that entry's
 * UrlWrapper to an optional listener, which can be set or replaced at any time because it is read
 * at click time.
 */
package wip.android.nowlive.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import wip.android.nowlive.R;
import wip.android.nowlive.data.Vod;
import wip.android.nowlive.player.UrlWrapper;

public class VodDetailsListAdapter extends RecyclerView.Adapter<VodDetailsListAdapter.VodItemViewHolder> {

    /**
     * The adapter's own list, so later changes to the caller's collection do not reach it.
     */
    private List<Vod> mData = new ArrayList<>();
    private OnVodSelectedListener mListener;

    public VodDetailsListAdapter(Collection<Vod> vodList) {
        // The collection must not be null, since addAll throws on null.
        mData.addAll(vodList);
    }

    public void setOnVodSelectedListener(OnVodSelectedListener listener) {
        // Null is allowed and makes taps do nothing.
        mListener = listener;
    }

    @Override
    public VodItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.vod_item, parent, false);
        final VodItemViewHolder vh = new VodItemViewHolder(view);
        // The whole row is clickable. The position is read at click time; a tap with no listener
        // set, on a null entry or while the position is unknown (-1) is ignored.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = vh.getAdapterPosition();
                Vod vod = position >= 0 ? mData.get(position) : null;
                if (vod != null && mListener != null) {
                    mListener.onVodSelected(vod.getUrl());
                }
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(VodItemViewHolder holder, int position) {
        // A null entry skips populate, leaving the recycled row unchanged.
        Vod vod = mData.get(position);
        if (vod != null) {
            holder.populate(vod);
        }
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    /**
     * The listener gets only the entry's URL, not the Vod itself.
     */
    public interface OnVodSelectedListener {
        public void onVodSelected(UrlWrapper vodUrl);
    }

    static class VodItemViewHolder extends RecyclerView.ViewHolder {

        Context mContext;
        ImageView mVodImageView;
        TextView mVodNameView;

        public VodItemViewHolder(View itemView) {
            super(itemView);
            mContext = itemView.getContext();
            mVodImageView = (ImageView) itemView.findViewById(R.id.vod_image);
            mVodNameView = (TextView) itemView.findViewById(R.id.vod_name);
        }

        void populate(Vod vod) {
            String imageUrl = vod.getImageUrl();
            // Picasso loads the image asynchronously each time a row is bound, replacing any image
            // left by the previous item.
            Picasso.with(mContext).load(imageUrl).into(mVodImageView);
            mVodNameView.setText(vod.getName());
        }
    }

}
