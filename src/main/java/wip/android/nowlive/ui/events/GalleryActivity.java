/*
 * Shows images in a swipeable pager. newIntent packs a parcelable image list and a start index
 * into the intent. onPostSetContentView unpacks them into a ViewPager backed by
 * GalleryPagerAdapter. The adapter inflates one page per image and loads that image's full-size
 * URL with Picasso.
 */
package wip.android.nowlive.ui.events;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import wip.android.nowlive.R;
import wip.android.nowlive.base.BaseToolbarActivity;
import wip.android.nowlive.data.GalleryImage;

public class GalleryActivity extends BaseToolbarActivity {
    /**
     * Both keys carry the class-name prefix. The gallery shows nothing unless the images extra was
     * written, as newIntent does.
     */
    private static final String EXTRA_KEY_IMAGES = GalleryActivity.class.getName() + "#EXTRA_KEY_IMAGES";
    private static final String EXTRA_KEY_INDEX = GalleryActivity.class.getName() + "#EXTRA_KEY_INDEX";
    public static Intent newIntent(ArrayList<GalleryImage> imageList, int startIndex, Context ctxt) {
        Intent intent = new Intent(ctxt, GalleryActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_KEY_IMAGES, imageList);
        intent.putExtra(EXTRA_KEY_INDEX, startIndex);
        return intent;
    }
    @Override
    public int getLayoutResId() {
        return R.layout.activity_gallery;
    }

    @Override
    public void onPostSetContentView() {
        Intent intent = getIntent();
        // Without the images extra the pager keeps no adapter. A missing index falls back to 0,
        // and ViewPager clamps a position past the last page.
        if (intent != null && intent.hasExtra(EXTRA_KEY_IMAGES)) {
            ArrayList<GalleryImage> imageList = intent.getParcelableArrayListExtra(EXTRA_KEY_IMAGES);
            int index = intent.getIntExtra(EXTRA_KEY_INDEX, 0);
            ViewPager viewPager = (ViewPager)findViewById(R.id.viewpager);
            GalleryPagerAdapter adapter = new GalleryPagerAdapter(imageList);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(index);
        }
    }

    /**
     * Pages are plain inflated views, so isViewFromObject compares identity and destroyItem
     * removes exactly the view that instantiateItem returned.
     */
    static class GalleryPagerAdapter extends PagerAdapter {
        List<GalleryImage> mImages;
        public GalleryPagerAdapter(List<GalleryImage> images) {
            this.mImages = images;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context ctxt = container.getContext();
            View view = LayoutInflater.from(ctxt).inflate(R.layout.gallery_pager_item, container, false);
            ImageView galleryImage = (ImageView)view.findViewById(R.id.gallery_image);
            GalleryImage image = mImages.get(position);
            // A null entry still gets a page; it just has no image loaded.
            if (image != null) {
                Picasso.with(ctxt).load(image.getFullImageUrl()).into(galleryImage);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // A null list yields zero pages rather than failing.
            return mImages == null ? 0 : mImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }
}
