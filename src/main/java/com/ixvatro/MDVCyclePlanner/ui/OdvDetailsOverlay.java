/*
 * Shows one Odv in an overlay and turns taps on its buttons into Command objects for the overlay
 * listener. init inflates the layout and wires every button once. setOdv stores the Odv, shows or
 * hides the booking button and calls refreshView, which fills the icon, name, description and
 * map-point hints. Each handler reads the odv field at tap time, so a command carries, under the
 * key "ODV", the Odv last passed to setOdv. Every handler does nothing while no overlay listener
 * is set, and the back button only asks the listener to close this overlay.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.vehiclesharing.VehicleSharing;
import com.ixvatro.efa.basic.Odv;

public class OdvDetailsOverlay extends OverlayView {
    private Button backButton;

	private ImageView odvIcon;
	private TextView odvName;
	private TextView odvDescription;
	private TextView pointFromMapDescription1;
	private TextView pointFromMapDescription2;
    private Button setAsOriginButton;
    private Button setAsDestinationButton;
    private Button setAsViaButton;
    private Button bookingButton;

	/**
	 * Stays null until setOdv runs, so a button tapped before then sends a command whose "ODV"
	 * parameter is null.
	 */
	private Odv odv = null;
	
	public OdvDetailsOverlay(Context context) {
		super(context);
		init(R.layout.odv_details_overlay);
	}

	/**
	 * A layout passed here must contain back_button, booking_button and the three route buttons,
	 * since init calls setOnClickListener on them without a null check. The icon, name and text
	 * views may be absent, as refreshView skips missing ones.
	 */
	public OdvDetailsOverlay(Context context, int layoutResId) {
		super(context);
		init(layoutResId);
	}

	public OdvDetailsOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.odv_details_overlay);
	}

	public OdvDetailsOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.odv_details_overlay);
	}

	public String getLabel() {
		return getContext().getString(R.string.overlay_odv_details);
	}
	
	public Odv getOdv() {
		return odv;
	}

	private void init(int layoutResId) {
		// Fills the parent's width and takes only the height its content needs.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);
		
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(li.inflate(layoutResId, null));

        // findViewById searches the tree added just above, so these lookups must follow addView.
        backButton = (Button)findViewById(R.id.back_button);
        backButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                if (getOverlayListener() != null)
                    getOverlayListener().onCloseOverlay(OdvDetailsOverlay.this);
            }
        });

		odvIcon = (ImageView)findViewById(R.id.odv_icon);
		odvName = (TextView)findViewById(R.id.odv_name);
		odvDescription = (TextView)findViewById(R.id.odv_description);
		pointFromMapDescription1 = (TextView)findViewById(R.id.point_from_map_description_1);
		pointFromMapDescription2 = (TextView)findViewById(R.id.point_from_map_description_2);

		bookingButton = (Button)findViewById(R.id.booking_button);
		bookingButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getOverlayListener() != null) {
					Command bookVehicleCmd = new Command("SHOW_BOOK_VEHICLE_VIEW");
					bookVehicleCmd.setParameter("ODV", odv);
					getOverlayListener().onCommandTriggered(OdvDetailsOverlay.this, bookVehicleCmd);
				}
			}
		});
		
		setAsOriginButton = (Button)findViewById(R.id.odv_as_origin_button);
		setAsOriginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getOverlayListener() != null) {
					Command cmd = new Command("ROUTE_FROM_ODV");
					cmd.setParameter("ODV", odv);
					getOverlayListener().onCommandTriggered(OdvDetailsOverlay.this, cmd);
				}
			}
		});
		setAsDestinationButton = (Button)findViewById(R.id.odv_as_destination_button);
		setAsDestinationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getOverlayListener() != null) {
					Command cmd = new Command("ROUTE_TO_ODV");
					cmd.setParameter("ODV", odv);
					getOverlayListener().onCommandTriggered(OdvDetailsOverlay.this, cmd);
				}
			}
		});
		setAsViaButton = (Button)findViewById(R.id.odv_as_via_button);
		setAsViaButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getOverlayListener() != null) {
					Command cmd = new Command("ROUTE_VIA_ODV");
					cmd.setParameter("ODV", odv);
					getOverlayListener().onCommandTriggered(OdvDetailsOverlay.this, cmd);
				}
			}
		});
        // Via visibility is set once here from AppConfig, so a later config change does not affect
        // an overlay already built.
        if (AppConfig.getInstance().TripCalculation_ViaEnabled)
            this.setAsViaButton.setVisibility(View.VISIBLE);
        else
            this.setAsViaButton.setVisibility(View.GONE);
	}

    @Override
    public void onComingToFront() {
		super.onComingToFront();
	}
    
    /**
     * Needs odv set: the icon and map-hint steps call odv methods without a null check, unlike the
     * description step. An Odv without its own icon, say of type "stop", gets the bitmap
     * ImageHelper returns for "stop".
     */
    public void refreshView() {
		if (odvIcon != null) {
			if (odv.getIcon() != null) {
				odvIcon.setImageBitmap(odv.getIcon());
			} else {
				odvIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), odv.getType()));
			}
		}
		
		if (odvName != null) {
			odvName.setText(odv.getFullName());			
		}

		
		if (pointFromMapDescription1 != null) {
			// Stop and POI types hide both map-point hints, and any other type string shows them.
			if (odv.getType().equals("any_stop") || odv.getType().equals("stop") 
			 || odv.getType().equals("any_poi") || odv.getType().equals("poi")
			 || odv.getType().equals("poi_area") || odv.getType().equals("poi_point")) {
				pointFromMapDescription1.setVisibility(View.GONE);
			} else {
				pointFromMapDescription1.setVisibility(View.VISIBLE);
			}
		}
		if (pointFromMapDescription2 != null) {
			if (odv.getType().equals("any_stop") || odv.getType().equals("stop") 
			 || odv.getType().equals("any_poi") || odv.getType().equals("poi")
			 || odv.getType().equals("poi_area") || odv.getType().equals("poi_point")) {
				pointFromMapDescription2.setVisibility(View.GONE);
			} else {
				pointFromMapDescription2.setVisibility(View.VISIBLE);
			}
		}

		if (odvDescription != null) {
			// When odv or its description is null, the view keeps whatever text an earlier Odv
			// left in it.
			if (odv != null && odv.getDescription() != null) {
				String toDisplay = "";
				
				// Each description line is turned into one HTML line. A leading "_" makes the rest
				// subscript. A leading "#" takes the first 7 characters as a colour, e.g.
				// "#FF0000Closed" becomes red "Closed". Any other line, or a "#" line too short
				// for a colour, is kept as is.
				String[] lines = odv.getDescription().split("\n");
				for (String line : lines) { 
					// The "_" test comes first, so a line such as "_#FF0000x" becomes subscript
					// rather than coloured.
					if (line.startsWith("_")) {
						toDisplay += "<sub>" + line.substring(1) + "</sub><br/>";
					} else if (line.startsWith("#") && line.length() >= 7) {
						toDisplay += "<font color=\"" + line.substring(0, 7) + "\">" + line.substring(7) + "</font><br/>";
					} else {
						toDisplay += line + "<br/>";
					}
				}
				
				odvDescription.setText(Html.fromHtml(toDisplay));
			}
		}
		
		// The parent refresh runs only after all fields here are filled.
		super.refreshView();
	}

	/**
	 * Requires a non-null Odv, since its type is read at once. The field is set before refreshView
	 * because refreshView reads it.
	 */
	public void setOdv(Odv odv) {
		this.odv = odv;
		
		// The booking button shows only for types with a sharing manager.
		if (VehicleSharing.hasVehicleSharingManagerForType(odv.getType()))
			this.bookingButton.setVisibility(View.VISIBLE);
		else
			this.bookingButton.setVisibility(View.GONE);

		refreshView();
	}
}
