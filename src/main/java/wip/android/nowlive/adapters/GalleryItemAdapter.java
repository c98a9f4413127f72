/*
 * Shows gallery images as a list of thumbnails, loading each from its small image URL. Tapping a
 * thumbnail opens the gallery screen with the whole image list and the tapped position, so it can
 * start at that image.
 */
package wip.android.nowlive.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import wip.android.nowlive.R;
import wip.android.nowlive.data.GalleryImage;
import wip.android.nowlive.trackers.WoopraTrackerUtils;
import wip.android.nowlive.ui.events.GalleryActivity;

public class GalleryItemAdapter extends RecyclerView.Adapter<GalleryItemAdapter.GalleryViewHolder> {

    /**
     * The list given to the constructor; nothing in this adapter changes it.
     */
    private ArrayList<GalleryImage> mData;

    public GalleryItemAdapter(ArrayList<GalleryImage> images) {
        mData = images;
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        final View view = LayoutInflater.from(context).inflate(R.layout.gallery_list_item, parent, false);
        final GalleryViewHolder vh = new GalleryViewHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WoopraTrackerUtils.trackEventScreenEvent("mobile_event_gallery");
                // The position is read at tap time, so it reflects where the row sits now, not
                // where it was when bound.
                Intent intent = GalleryActivity.newIntent(mData, vh.getAdapterPosition(), context);
                context.startActivity(intent);
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(GalleryViewHolder holder, int position) {
        final GalleryImage image = mData.get(position);
        // Null entries are skipped and leave the recycled row as it was.
        if (image != null) {
            holder.loadBackground(image.getSmallImageUrl());
        }
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    static class GalleryViewHolder extends RecyclerView.ViewHolder {

        private Context mContext;
        private ImageView mImage;

        public GalleryViewHolder(View itemView) {
            super(itemView);
            mContext = itemView.getContext();
            mImage = (ImageView) itemView.findViewById(R.id.gallery_image);
        }

        void loadBackground(String url) {
            // The URL goes to Picasso as it is, with no check for an empty string.
            Picasso.with(mContext).load(url).into(mImage);
        }
    }
}
