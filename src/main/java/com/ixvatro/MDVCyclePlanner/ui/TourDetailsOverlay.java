/*
 * Shows the details of the tour stored in GlobalDataManager under "SelectedTour". That value must
 * be set before the overlay is built, because init reads the tour's images straight away. init
 * inflates the layout, creates this overlay's image loader, links the image pager to a row of
 * indicator radio buttons, and hooks the back, share and map buttons to Commands sent through the
 * overlay listener. onComingToFront copies the tour's values into the fields each time the overlay
 * comes to the front, and onDetachedFromWindow stops the image queue created in init.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.gpx.basic.GPXWaypoint;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.outdooractive.Tour;
import com.ixvatro.efa.profile.ProfileManager;

import java.text.DecimalFormat;

public class TourDetailsOverlay extends OverlayView implements View.OnClickListener {
	private final static String LOG_TAG = "TourDetailsOverlay";

    /**
     * The tour is read once in init and never replaced, so every refresh shows the same tour.
     */
    private Tour tour;

    private ViewPager imageViewPager;
    private RadioGroup indicatorRadioGroup;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

	private Button backButton;
    private Button shareButton;
	private Button showOnMapButton;
    private TextView tourLabel;
    private TextView distance;
    private TextView duration;
    private TextView ascent;
    private TextView descent;
    private TextView lowestPoint;
    private TextView highestPoint;
    private TextView category;
    private TextView difficulty;
    private TextView tourSource;
    private NetworkImageView tourSourceLogo;
    private TextView tourAuthor;
    private WebView description;
    private NetworkImageView elevationProfile;

	public TourDetailsOverlay(Context context) {
		super(context);
		init(R.layout.tour_details_overlay);
	}

	public TourDetailsOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.tour_details_overlay);
	}

	public TourDetailsOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.tour_details_overlay);
	}

	/**
	 * Lets a caller supply another layout; it must still contain every view id that init looks up.
	 */
	public TourDetailsOverlay(Context context, int layoutId) {
		super(context);
		init(layoutId);
	}

	private void init(int layoutId) {
	    // The overlay spans the full width and takes its height from its content.
	    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
	            FrameLayout.LayoutParams.MATCH_PARENT,
	            FrameLayout.LayoutParams.WRAP_CONTENT);
	        setLayoutParams(params);

	    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    addView(inflater.inflate(layoutId, null));

        GlobalDataManager globalDataManager = GlobalDataManager.getInstance();
        tour = (Tour) globalDataManager.getGlobalValue("SelectedTour");

        // Unlike the adapters' shared static queue, each overlay gets a fresh queue of its own.
        // The cache below holds at most 20 bitmaps.
        mRequestQueue = Volley.newRequestQueue(getContext());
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

        imageViewPager = (ViewPager)findViewById(R.id.image_view_pager);
        // The pager's adapter brings its own loader, so this overlay's loader serves only the
        // elevation profile and the source logo.
        imageViewPager.setAdapter(new TourDetailsImageViewPagerAdapter(getContext(),tour.getImages()));
        imageViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the indicator in step with the pager: page n checks radio button n, and
                // the group allows one checked button at a time. With fewer than two images the
                // group has no children, so this step is skipped.
                if (indicatorRadioGroup.getChildCount()!=0) {
                    ((RadioButton) indicatorRadioGroup.getChildAt(position)).setChecked(true);
                }
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override public void onPageScrollStateChanged(int i) { }
        });

        indicatorRadioGroup = (RadioGroup)findViewById(R.id.indicator_radio_group);
        // A single image gets no indicator. The buttons are disabled so they only show the
        // position, and button 0 is checked to match the pager's first page.
        if (tour.getImages().size()>1) {
            for (int i=0; i<tour.getImages().size(); i++) {
                RadioButton radioButton = new RadioButton(getContext());
                radioButton.setPadding(3,0,3,0);
                radioButton.setButtonDrawable(R.drawable.view_pager_indicator);
                radioButton.setEnabled(false);
                indicatorRadioGroup.addView(radioButton);
            }
            ((RadioButton)indicatorRadioGroup.getChildAt(0)).setChecked(true);
        }

        backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both commands are sent only when a listener is set, and the overlay is closed
                // before the map reset is requested.
                if (getOverlayListener() != null) {
                    // close the overlay
                    getOverlayListener().onCloseOverlay(TourDetailsOverlay.this);

                    // reset the map
                    Command command = new Command("RESET_MAP");
                    getOverlayListener().onCommandTriggered(TourDetailsOverlay.this, command);
                }
            }
        });

        shareButton = (Button) findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getOverlayListener() != null) {
                    Command command = new Command("DOWNLOAD_AND_SHARE_GPX_TRACK");
                    // The whole tour travels with the command under the key "TOUR".
                    command.setParameter("TOUR", tour);
                    getOverlayListener().onCommandTriggered(TourDetailsOverlay.this,command);
                }
            }
        });

        showOnMapButton = (Button) findViewById(R.id.map_button);
        showOnMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getOverlayListener() != null) {
                    showGpxTrackOnMap();
                }
            }
        });

        tourLabel = (TextView)findViewById(R.id.tour_label);
        distance = (TextView)findViewById(R.id.distance);
        duration = (TextView)findViewById(R.id.duration);
        ascent = (TextView)findViewById(R.id.ascent);
        descent = (TextView)findViewById(R.id.descent);
        lowestPoint = (TextView)findViewById(R.id.lowest_point);
        highestPoint = (TextView)findViewById(R.id.highest_point);
        category = (TextView)findViewById(R.id.category);
        difficulty = (TextView)findViewById(R.id.difficulty);
        elevationProfile = (NetworkImageView)findViewById(R.id.elevation_profile);
        description = (WebView)findViewById(R.id.description_webview);
        // Set to match the "utf-8" passed to loadDataWithBaseURL when the description is loaded.
        description.getSettings().setDefaultTextEncodingName("utf-8");
        tourSource = (TextView)findViewById(R.id.tour_source);
        tourSourceLogo = (NetworkImageView)findViewById(R.id.tour_source_logo);
        tourAuthor = (TextView)findViewById(R.id.tour_author);
    }

    @Override
    public void onComingToFront() {
        super.onComingToFront();

        tourLabel.setText(tour.getTitle());

        // A length of -1 means no value and clears the field. A positive length is divided by 1000
        // and shown with at most one decimal, so 12300 gives "12.3 km"; zero or other non-positive
        // values show "0 km".
        if (tour.getLength() != -1) {
            DecimalFormat kilometerFormat = new DecimalFormat("#.#");
            String distanceText = getContext().getString(R.string.outdoor_active_distance)+": ";
            if (tour.getLength()>0.0) {
                distanceText += kilometerFormat.format(Double.valueOf(tour.getLength()) / 1000.0) + " km";
            } else {
                distanceText += kilometerFormat.format((long)0) + " km";
            }
            distance.setText(distanceText);
        } else {
            distance.setText(null);
        }

        if (tour.getDuration() != -1) {
            String durationText = getContext().getString(R.string.outdoor_active_duration)+": ";
            // The value is multiplied by 60 * 1000 before formatting, so 90 is passed on as
            // 5,400,000. A duration of -1 clears the field.
            durationText += DateTimeHelper.getDurationString(tour.getDuration()*60*1000, true);
            duration.setText(durationText);
        } else {
            duration.setText(null);
        }

        // Ascent and descent print the raw number followed by " m"; -1 clears the field.
        if (tour.getAscent() != -1) {
            String ascentText = getContext().getString(R.string.outdoor_active_ascent)+": ";
            ascentText += tour.getAscent()+" m";
            ascent.setText(ascentText);
        } else {
            ascent.setText(null);
        }

        if (tour.getDescent() != -1) {
            String descentText = getContext().getString(R.string.outdoor_active_descent)+": ";
            descentText += tour.getDescent()+" m";
            descent.setText(descentText);
        } else {
            descent.setText(null);
        }

        // Highest and lowest points come from the first track segment only. Both start at the int
        // extremes, so if that segment has no points they stay there and neither text is set. The
        // int cast truncates, so 123.7 prints "123 m".
        if (tour.getGpxTrack().getTrackSegments().size()>0) {
            double highestPt = Integer.MIN_VALUE;
            double lowestPt = Integer.MAX_VALUE;
            for (GPXWaypoint wp : tour.getGpxTrack().getTrackSegments().get(0).getTrackPoints()) {
                if (wp.getAltitude()>highestPt)
                    highestPt = wp.getAltitude();
                if (wp.getAltitude()<lowestPt)
                    lowestPt = wp.getAltitude();
            }
            if (lowestPt != Integer.MAX_VALUE) {
                String lowestPointText = getContext().getString(R.string.outdoor_active_lowest_point) + ": ";
                lowestPointText += (int)lowestPt + " m";
                lowestPoint.setText(lowestPointText);
            }
            if (highestPt != Integer.MIN_VALUE) {
                String highestPointText = getContext().getString(R.string.outdoor_active_highest_point) + ": ";
                highestPointText += (int)highestPt + " m";
                highestPoint.setText(highestPointText);
            }
        }

        // Only difficulties 1 to 3 are shown, using the I18n key "OutdoorActive.Difficulty." plus
        // the number, e.g. "OutdoorActive.Difficulty.2". Other values leave the field as it was.
        if (tour.getDifficulty()<=3&&tour.getDifficulty()>=1) {
            String difficultyText = getContext().getString(R.string.difficulty_label) + " ";
            difficultyText += I18n.get("OutdoorActive.Difficulty."+tour.getDifficulty());
            difficulty.setText(difficultyText);
        }

        // Category, source and author are made visible only when non-empty; otherwise they keep
        // the visibility given in the layout.
        if (!"".equals(tour.getCategoryName())) {
            String categoryText = getContext().getString(R.string.outdoor_active_category)+": ";
            categoryText += tour.getCategoryName();
            category.setText(categoryText);
            category.setVisibility(VISIBLE);
        }

        // The profile image uses the same URL template as the pager images, with the image id
        // replacing IMAGE_ID. Its container is made visible only in this case.
        if (!"".equals(tour.getElevationProfileImageId())) {
            ((LinearLayout)findViewById(R.id.elevation_profile_container)).setVisibility(VISIBLE);
            ProfileManager profileManager = ProfileManager.getInstance();
            String efakey = profileManager.getActiveEfaKey();
            AppConfig config = AppConfig.getInstance();
            String imageUrl = config.EfaConfigs.get(efakey).OutdoorActive_BaseUrl + "/@@rrp.comm.outdooractive-image/IMAGE_ID/mobile";
            imageUrl = imageUrl.replace("IMAGE_ID", tour.getElevationProfileImageId());
            elevationProfile.setImageUrl(imageUrl,mImageLoader);
        }

        // The section is hidden when both texts are empty. Otherwise the texts are joined by <br/>
        // and given to the WebView as UTF-8, so non-ASCII characters in either text render
        // correctly; with a base URL the data is taken as is, so a "%" or "#" in it stays text.
        if (tour.getShortText().length()+tour.getAdditionalText().length()==0) {
            ((LinearLayout)findViewById(R.id.description_container)).setVisibility(GONE);
        } else {
            String descriptionHtml = "<html><body style='margin:0;padding:0;'>";
            descriptionHtml += tour.getShortText();
            descriptionHtml += "<br/>";
            descriptionHtml += tour.getAdditionalText();
            descriptionHtml += "</body></html>";
            description.loadDataWithBaseURL(null, descriptionHtml, "text/html", "utf-8", null);
        }

        if (!"".equals(tour.getSourceName())) {
            String tourSourceText = getContext().getString(R.string.outdoor_active_source) + " ";
            tourSourceText += tour.getSourceName();
            tourSource.setText(tourSourceText);
            // Without a source URL the label is still shown but has no click action.
            if (!"".equals(tour.getSourceUrl())) {
                tourSource.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The URL is read from the tour at click time and opened with ACTION_VIEW,
                        // so the system chooses which app handles it.
                        intent.setData(Uri.parse(tour.getSourceUrl()));
                        getContext().startActivity(intent);
                    }
                });
            }
            tourSource.setVisibility(VISIBLE);
        }

        // The logo uses the same URL template; with an empty id the logo view gets no URL.
        if (!"".equals(tour.getSourceLogoImageId())) {
            ProfileManager profileManager = ProfileManager.getInstance();
            String efakey = profileManager.getActiveEfaKey();
            AppConfig config = AppConfig.getInstance();
            String imageUrl = config.EfaConfigs.get(efakey).OutdoorActive_BaseUrl + "/@@rrp.comm.outdooractive-image/IMAGE_ID/mobile";
            imageUrl = imageUrl.replace("IMAGE_ID", tour.getSourceLogoImageId());
            tourSourceLogo.setImageUrl(imageUrl,mImageLoader);
        }

        if (!"".equals(tour.getAuthor())) {
            String tourAuthorText = getContext().getString(R.string.outdoor_active_author) + ": ";
            tourAuthorText += tour.getAuthor();
            tourAuthor.setText(tourAuthorText);
            tourAuthor.setVisibility(VISIBLE);
        }
    }

    private void showGpxTrackOnMap() {
        if (getOverlayListener() != null) {
            Command command = new Command("SHOW_GPX_TRACK_ON_MAP");
            command.setParameter("GPX_TRACK",tour.getGpxTrack());
            getOverlayListener().onCommandTriggered(this, command);
        }
    }

	@Override
	public void onClick(View v) {
	}

	/**
	 * A closed overlay is taken off the window for good, so its image queue's threads end here.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops only the queue this overlay created in init; the adapters' static queues keep
		// running.
		mRequestQueue.stop();
	}

    @Override
    public String getLabel() {
        // Falls back to an empty label when no tour was found in init.
        if (tour!=null)
            return tour.getTitle();
        return "";
    }
}
