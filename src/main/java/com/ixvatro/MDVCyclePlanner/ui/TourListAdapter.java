/*
 * Lists tours as TourView rows followed by one extra "load more" row, which is represented by a
 * private empty Tour used as a marker. addAll takes the marker out, appends the new batch and puts
 * the marker back at the end, so the marker always stays last; an empty batch leaves the list
 * without it. getView inflates a fresh button for the marker and reuses recycled TourView rows for
 * real tours, loading thumbnails through the class-wide Volley queue.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.collection.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.outdooractive.Tour;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.Collection;

public class TourListAdapter extends ArrayAdapter<Tour> {

    /**
     * The marker is never shown as a tour. getView and addAll find it with equals, so a real tour
     * equal to it would render as the button.
     */
    private Tour loadMore;
    private View.OnClickListener listener;

    /** One queue for all adapters: each queue keeps its dispatcher threads for good. */
    private static RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private final String imageUrl;

    public TourListAdapter(Context context, int resource, View.OnClickListener listener) {
        super(context, resource);
        this.listener = listener;
        this.loadMore = new Tour();

        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(getContext().getApplicationContext());
        mImageLoader = new ImageLoader(mRequestQueue,
                new ImageLoader.ImageCache() {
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
        imageUrl = config.EfaConfigs.get(efakey).OutdoorActive_BaseUrl+"/@@rrp.comm.outdooractive-image/IMAGE_ID";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        Tour tour = getItem(position);
        if (tour.equals(loadMore)) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.load_more_button,null);
            // Both kinds of row get the same listener, which can tell them apart by whether the
            // clicked view is a TourView.
            view.setOnClickListener(listener);
        } else {
            // A recycled row is reused only if it is a TourView, so a recycled load-more button is
            // never filled with a tour.
            if (convertView == null||!(convertView instanceof TourView)) {
                view = new TourView(getContext());
                view.setOnClickListener(listener);
            } else {
                view = convertView;
            }

            TourView tourView = (TourView) view;
            tourView.setTour(tour);
            // Unlike the details pager's template, this one has no "/mobile" suffix.
            tourView.setThumbnailImageUrl(imageUrl.replace("IMAGE_ID",tour.getPrimaryImageId()),mImageLoader);
        }

        return view;
    }

    @Override
    public void addAll(Collection tours) {
        // If the list holds A, B and the marker, adding batch C gives A, B, C, marker; adding an
        // empty batch after that gives A, B, C.
        remove(loadMore);
        if (tours.size()>0) {
            super.addAll(tours);
            add(loadMore);
        }
    }
}
