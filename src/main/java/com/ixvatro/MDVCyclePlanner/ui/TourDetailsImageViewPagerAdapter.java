/*
 * Shows a tour's images as swipeable pages. Each page inflates the pager item layout, passes its
 * image URL and this adapter's ImageLoader to a NetworkImageView, and fills in an attribution
 * line. All URLs come from one template built in the constructor from the active profile's base
 * URL, with IMAGE_ID replaced by each image's id. Loads run on the class-wide Volley queue, but
 * the bitmap cache belongs to each adapter, so adapters share threads but not decoded images.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.outdooractive.TourImage;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

/**
 * Pager adapter with one page per TourImage. Each page loads its picture through the Volley queue
 * that all these adapters share and this adapter's own in-memory cache.
 */
public class TourDetailsImageViewPagerAdapter extends PagerAdapter {

    Context          context;
    private ArrayList<TourImage> images = new ArrayList<TourImage>();
    private String imageUrl;

    /** One queue for all adapters: each queue keeps its dispatcher threads for good. */
    private static RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;


    public TourDetailsImageViewPagerAdapter(Context context, ArrayList<TourImage> images) {
        this.context = context;
        this.images  = images;

        // The first adapter creates the queue. It is built on the application context, so the
        // shared static queue keeps no Activity alive.
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        mImageLoader = new ImageLoader(mRequestQueue,
                new ImageLoader.ImageCache() {
                    // The cache is not sized per bitmap, so the limit of 20 counts entries: a 21st
                    // distinct URL evicts the least recently used one.
                    private final LruCache<String, Bitmap>
                            mCache = new LruCache<String, Bitmap>(20);

                    @Override
                    public Bitmap getBitmap(String url) {
                        return mCache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        mCache.put(url, bitmap);
                    }
                });

        ProfileManager profileManager = ProfileManager.getInstance();
        String efakey = profileManager.getActiveEfaKey();
        AppConfig config = AppConfig.getInstance();
        // The active profile's key must have an entry in EfaConfigs, or the lookup yields null and
        // the constructor fails here.
        imageUrl = config.EfaConfigs.get(efakey).OutdoorActive_BaseUrl+"/@@rrp.comm.outdooractive-image/IMAGE_ID/mobile";
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    @Override
    public Object instantiateItem(View container, int pos){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View itemView = inflater.inflate(R.layout.image_view_pager_item, null);
        // The item layout must have a LinearLayout root whose first child is the NetworkImageView,
        // or these casts fail.
        NetworkImageView networkImageView = (NetworkImageView)((LinearLayout)itemView).getChildAt(0);
        networkImageView.setImageUrl(imageUrl.replace("IMAGE_ID",images.get(pos).getImageId()),mImageLoader);

        // A note is built only if at least one of author, license and source is non-empty;
        // otherwise the note view keeps its layout text. Author "A" and source "S" give "© A, S",
        // while license "L" alone gives " L".
        if (!"".equals(images.get(pos).getAuthor())||!"".equals(images.get(pos).getLicense())||!"".equals(images.get(pos).getSourceName())) {
            String note = "";
            if (!"".equals(images.get(pos).getAuthor()))
                note += "© "+images.get(pos).getAuthor();
            if (!"".equals(images.get(pos).getLicense())) {
                if (!"".equals(images.get(pos).getAuthor()))
                    note += ",";
                note += " "+images.get(pos).getLicense();
            }
            if (!"".equals(images.get(pos).getSourceName())) {
                if (!"".equals(images.get(pos).getAuthor())||!"".equals(images.get(pos).getLicense()))
                    note += ",";
                note += " "+images.get(pos).getSourceName();
            }
            ((TextView)itemView.findViewById(R.id.copyright_note)).setText(note);
        }

        ((ViewPager) container).addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }
}
