/*
 * Shows the details of the PersistentGpxTrack stored under the global key
 * "SelectedPersistentGpxTrack" and turns button taps into commands for the overlay listener. init
 * reads that track once, renders it in a PersistentGpxTrackView and wires the back, share, map and
 * delete buttons, so an overlay already built does not see a later change of the global value.
 * Share and delete send the whole track under "PERSISTENT_GPX_TRACK", while the map command sends
 * only its GPX track under "GPX_TRACK". Every button does nothing while no overlay listener is
 * set.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrack;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.GlobalDataManager;

public class PersistentGpxTrackDetailsOverlay extends OverlayView  {
	private Button backButton;
	private Button shareButton;
	private Button mapButton;
	private Button deleteButton;
	
	
	private PersistentGpxTrack persistentGpxTrack;
	
    public PersistentGpxTrackDetailsOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(R.layout.gpx_bundle_details_overlay);
    }
    
    public PersistentGpxTrackDetailsOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.gpx_bundle_details_overlay);
    }
    
    public PersistentGpxTrackDetailsOverlay(Context context) {
        super(context);
        init(R.layout.gpx_bundle_details_overlay);
    }
    
    public String getLabel() {
		return getContext().getString(R.string.overlay_trip_details);
	}
    
    private void init(int layoutResId) {
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);

        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(li.inflate(layoutResId, null));

        // Read before the row view below is built, since that view displays this track.
        persistentGpxTrack = (PersistentGpxTrack)GlobalDataManager.getInstance().getGlobalValue("SelectedPersistentGpxTrack");
        

        backButton = (Button)findViewById(R.id.back_button);
        backButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                if (getOverlayListener() != null) {
                    // The listener is asked to close this overlay first and then receives a
                    // RESET_MAP command.
                    getOverlayListener().onCloseOverlay(PersistentGpxTrackDetailsOverlay.this);
                    
                    // reset the map after closing
                    Command resetMapCommand = new Command("RESET_MAP");
                    getOverlayListener().onCommandTriggered(PersistentGpxTrackDetailsOverlay.this, resetMapCommand);
                   
                    
                }
            }
        });

        shareButton = (Button)findViewById(R.id.share_button);
        shareButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getOverlayListener() != null) {
					Command shareCmd = new Command("SHARE_GPX");
					shareCmd.setParameter("PERSISTENT_GPX_TRACK", persistentGpxTrack);
					getOverlayListener().onCommandTriggered(PersistentGpxTrackDetailsOverlay.this, shareCmd);
				}
			}
		});
        
        
        mapButton = (Button)findViewById(R.id.map_button);
        mapButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This outer check repeats the one inside showGpxTrackOnMap and deleteGpxTrack.
				if (getOverlayListener() != null) {
					showGpxTrackOnMap();
				}
			}
		});
        
        deleteButton = (Button)findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getOverlayListener() != null) {
					deleteGpxTrack();
				}
			}
		});
        
        LinearLayout gpxBundleDetailsContainer = (LinearLayout)findViewById(R.id.gpx_bundle_details_container);
        // The row view's layout must contain additional_container_right, since it is hidden below
        // without a null check.
        PersistentGpxTrackView view = new PersistentGpxTrackView(getContext());
        view.setPersistentGpxTrack(this.persistentGpxTrack);
        // hide additional view for details
        view.findViewById(R.id.additional_container_right).setVisibility(View.GONE);
        gpxBundleDetailsContainer.addView(view);
    }



	@Override
	public void onComingToFront() {
		// Only forwards; the track is not read again from the global store when the overlay
		// returns to the front.
		super.onComingToFront();
	}
	
	/**
	 * The deletion itself is left to the listener; this overlay only sends the command and does
	 * not close itself.
	 */
	private void deleteGpxTrack() {
		if (getOverlayListener() != null) {
			Command cmd = new Command("DELETE_GPX_TRACK");
			cmd.setParameter("PERSISTENT_GPX_TRACK", this.persistentGpxTrack);
			getOverlayListener().onCommandTriggered(this, cmd);
		}
	}
	
	private void showGpxTrackOnMap() {
		if (getOverlayListener() != null) {
			Command showGpxTrackOnMapCommand = new Command("SHOW_GPX_TRACK_ON_MAP");
			// Needs a selected track, because getGpxTrack is called on it without a null check.
			showGpxTrackOnMapCommand.setParameter("GPX_TRACK", this.persistentGpxTrack.getGpxTrack());
			getOverlayListener().onCommandTriggered(PersistentGpxTrackDetailsOverlay.this, showGpxTrackOnMapCommand);
		}

	}
}
