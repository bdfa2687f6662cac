/*
 * Lets the user pick an origin, a destination, an optional via point, a date/time and the trip
 * categories to search, and turns these choices into Command objects sent to the overlay listener.
 * Origin, Destination, Via, DateTime, DepartureOrArrivalTime and TripCategories are shared through
 * GlobalDataManager, and each category's checked state is kept in ProfileManager under
 * "Categories.<tag>". init inflates the layout, wires the controls and restores the default
 * routing settings. onComingToFront reloads the shared values and rebuilds the category row, and
 * onGoingInBackground writes the checkbox states back. A current-location lookup runs a
 * StopFinderRequest whose result arrives through the IHttpListener callbacks.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.util.TripCategoryMetaData;
import com.ixvatro.MDVCyclePlanner.util.TripSubcategoryMetaData;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Map;

/**
 * Custom Overlay for setting a routing request and trigger a search.
 */
public class RoutingPanelView extends OverlayView implements
        CompoundButton.OnCheckedChangeListener, IHttpListener {

    /** Origin field component. */
	private EditText originInput;

    /** Destination field component. */
    private EditText destinationInput;

    /** Origin/Destination swap button component. */
    private ImageButton swap;

    /** Category toggle area component. */
    private LinearLayout categoryToggleContainer;

    /** Search button component. */
    private Button search;
    
    /** Reset button component. */
    private Button reset;
    
    /** DateTime button component. */
    private Button dateTime;
    
    /** Button for finding routes with origin at the current location of the device. */
    private ImageButton locateMeButton;
    
    
    
    /** ui handler. */
    private Handler ui;

    /**
     * Optional via row. It is set only when the layout has a "via_box" id and stays null
     * otherwise; reset uses that null to skip clearing the via.
     */
    private RelativeLayout viaBox;

    /**
     * Optional via icon. It shows the add drawable while no via is set and the clear drawable once
     * one is, and its click handler either clears the via or asks for a new one.
     */
    private ImageView viaIcon;

    /**
     * Optional via text. It shows the plain via label, or "Via: " followed by the chosen stop's
     * name.
     */
    private TextView viaLabel;


    /**
     * Category list shared through GlobalDataManager. Each entry owns its own checkbox view, which
     * is moved into a new cell each time the row is rebuilt. It is loaded in init and reloaded in
     * every onComingToFront.
     */
    private ArrayList<TripCategoryMetaData> categories;

    /**
     * Each constructor creates the Handler on the thread that builds the view, so runnables posted
     * to it later run on that thread. It then inflates the default routing layout.
     */
    public RoutingPanelView(final Context context) {
        super(context);
        ui = new Handler();
        this.init(R.layout.routing_panel_view);
    }

    public RoutingPanelView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        ui = new Handler();
        this.init(R.layout.routing_panel_view);
    }

    public RoutingPanelView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        ui = new Handler();
        this.init(R.layout.routing_panel_view);
    }

    /**
     * A custom layout must still contain the ids looked up without a check: origin, my-location,
     * destination, swap, category container and search button. Otherwise findViewById returns null
     * and init fails when it sets their listeners.
     */
    public RoutingPanelView(final Context context, final int layoutResourceId) {
        super(context);
        ui = new Handler();
        this.init(layoutResourceId);
    }

    /**
     * Only changes the display: the label shows the stop's full name and the icon switches to the
     * clear drawable, so the next icon tap removes the via. The Odv itself is not stored here;
     * onComingToFront reads it from the "Via" global. The null checks cover layouts without a via
     * row.
     */
    protected void addVia(final Odv odv) {
        if (this.viaLabel != null) {
            this.viaLabel.setText("Via: " + odv.getFullName());
        }
        if (this.viaIcon != null) {
            this.viaIcon.setImageResource(R.drawable.clear_text_input);
            this.viaIcon.requestLayout();
        }
    }

    /**
     * The overlay title comes from the string resource through the application-wide context, not
     * from this view's own context.
     */
    @Override
    public String getLabel() {
        return (String) ContextProvider.getInstance().getContext()
                .getResources().getText(R.string.overlay_routingpanel);
    }

    /**
     * The order matters. The layout must be inflated before any findViewById. resetSettings must
     * run before initSettingsButton so that the settings button label reflects the restored
     * defaults. Optional controls are found by name through getIdentifier, which returns 0 when
     * the id does not exist.
     */
    private void init(final int layoutResourceId) {
        // layout params will wrap the content of the field contained within
        this.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // inflate the given resource
        final LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent the inflated root's own layout attributes are dropped, so the root
        // takes the parent's default params and this view's MATCH_PARENT/WRAP_CONTENT params set
        // above govern sizing.
        this.addView(inflater.inflate(layoutResourceId, null));
        this.categories = (ArrayList<TripCategoryMetaData>) GlobalDataManager
                .getInstance().getGlobalValue("TripCategories");

        this.originInput = (EditText) this.findViewById(R.id.routing_origin);
        // On ACTION_DOWN the listener is asked to choose a new origin, and returning true consumes
        // the touch, so the EditText's own touch handling does not run. With no listener attached
        // the touch falls through to the field as usual.
        this.originInput.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                if (RoutingPanelView.this.getOverlayListener() != null) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        RoutingPanelView.this.getOverlayListener()
                                .onCommandTriggered(
                                        RoutingPanelView.this, new Command(
                                                "CHANGE_ORIGIN"));
                        return true;
                    }
                }
                return false;
            }

        });
        // Starts a lookup of the device position that ends by filling the origin with the nearest
        // match.
        this.locateMeButton = (ImageButton) this.findViewById(R.id.my_location_button);
        this.locateMeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setOriginToCurrentPosition();
			}
		});
        this.destinationInput = (EditText) this
                .findViewById(R.id.routing_destination);
        // Same pattern as the origin field: a press asks the listener for CHANGE_DESTINATION and
        // consumes the touch.
        this.destinationInput.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                if (RoutingPanelView.this.getOverlayListener() != null) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        RoutingPanelView.this.getOverlayListener()
                                .onCommandTriggered(
                                        RoutingPanelView.this,
                                        new Command("CHANGE_DESTINATION"));
                        return true;
                    }
                }
                return false;
            }

        });

        this.swap = (ImageButton) this.findViewById(R.id.swap_button);
        // Swaps only when both Origin and Destination globals are set. If one is missing, nothing
        // changes, even if the fields hold text. The globals and the visible texts are swapped
        // together so they stay in step.
        this.swap.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Odv oldOrigin = (Odv) GlobalDataManager
                        .getInstance().getGlobalValue("Origin");
                final Odv oldDestination = (Odv) GlobalDataManager
                        .getInstance().getGlobalValue("Destination");
                if (oldOrigin != null && oldDestination != null) {
                    GlobalDataManager.getInstance().saveGlobalValue(
                            "Origin", oldDestination);
                    GlobalDataManager.getInstance().saveGlobalValue(
                            "Destination", oldOrigin);
                    final String orig = RoutingPanelView.this.originInput
                            .getText().toString();
                    final String dest = RoutingPanelView.this.destinationInput
                            .getText().toString();
                    RoutingPanelView.this.originInput.setText(dest);
                    RoutingPanelView.this.destinationInput.setText(orig);
                }
            }

        });

        this.categoryToggleContainer = (LinearLayout) this
                .findViewById(R.id.category_toggle_container);

        // init date time button
        int datetimeId = this.getResources().getIdentifier("date_time_picker","id", this.getContext().getPackageName());
        if(datetimeId>0){
            this.dateTime = (Button) findViewById(datetimeId);
            this.dateTime.setOnClickListener(new OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				// The dialog itself is handled by the listener; this view only shows the
    				// chosen value when it next comes to front.
    				Command updateDateCommand = new Command("SHOW_DATE_TIME_DIALOG");
    				RoutingPanelView.this.getOverlayListener().onCommandTriggered(RoutingPanelView.this,updateDateCommand);
    				
    			}
    		});
        }
        

        // initVia and resetSettings must come before initSettingsButton, which reads the
        // changed-settings text that resetSettings rewrites.
        this.initVia();
        this.resetSettings();
        this.initSettingsButton();

        this.search = (Button) this.findViewById(R.id.search_button);
        // Collects what to search. For a category with subcategories, each active subcategory is
        // added when the parent's checkbox is checked. For a category without subcategories, the
        // category itself is added when checked. Example: A (checked) with active s1 and inactive
        // s2, plus B (unchecked, no subs), gives [s1]. Every visited entry with a checkbox has its
        // trip container set to null, checked or not; categories without a checkbox are left
        // untouched.
        this.search.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                final ArrayList<Object> checkedTripCategories = new ArrayList<Object>();
                for (final TripCategoryMetaData tc : RoutingPanelView.this.categories) {
                    if (tc.getSubCategories() != null
                            && tc.getSubCategories().size() > 0) {
                        for (final TripSubcategoryMetaData tsc : tc
                                .getSubCategories()) {
                            if (tc.getCheckBox() == null) {
                                continue;
                            }
                            // For a category with subcategories, only the subcategories'
                            // containers are cleared here, not the parent's.
                            tsc.setTripContainer(null);
                            if (tc.getCheckBox().isChecked()
                                    && tsc.isActive()) {
                                checkedTripCategories.add(tsc);
                            }
                        }
                    } else {
                        if (tc.getCheckBox() == null) {
                            continue;
                        }
                        if (tc.getCheckBox().isChecked()) {
                            checkedTripCategories.add(tc);
                        }
                        tc.setTripContainer(null);
                    }
                }
                // The listener receives the selection under TRIP_CATEGORY_LIST. An empty list is
                // still sent when nothing is checked.
                final Command searchCommand = new Command("SEARCH_TRIPS");
                searchCommand.setParameter("TRIP_CATEGORY_LIST",
                        checkedTripCategories);
                RoutingPanelView.this.getOverlayListener()
                        .onCommandTriggered(RoutingPanelView.this,
                                searchCommand);

            }

        });
        
        this.reset = (Button) this.findViewById(R.id.reset_button);
        // The reset button is optional; findViewById returns null when the layout lacks it.
        if(reset != null) {
            this.reset.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    reset();
                }
            });
        }

    }

	/**
	 * Shows a progress dialog, then resolves the device position to a stop. If a current Odv with
	 * valid coordinates is already known, a StopFinderRequest starts at once. Otherwise location
	 * listeners are started and each reported position starts its own request. The dialog is
	 * hidden in onResponseReceived, in onAborted or when location updates stop.
	 */
	protected void setOriginToCurrentPosition() {
		
    	showProgressDialog(I18n.get("GPS.SearchingPosition"));
		
    	Odv currentPosition = GlobalDataManager.getInstance().getCurrentOdv();
		if(currentPosition!=null && currentPosition.hasValidCoordinates()){
	        // This view is passed as the listener, so the answer comes back through
	        // onResponseReceived or onAborted.
	        StopFinderRequest  sfr = new StopFinderRequest(
	        		currentPosition.getCoordX(), 
	        		currentPosition.getCoordY(), 
	        		currentPosition.getLevel(),
	        		AppConfig.getInstance().Map_Name,true,this);
	        sfr.start();
	        
		} else {
			// 30000 is passed together with this callback to startLocationListeners.
			GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener(){

					@Override
					public void onNewCurrentOdv(final Odv newOpd) {
						// Each new position starts a fresh request. If several positions arrive,
						// several replies may each overwrite the origin.
						StopFinderRequest  sfr = new StopFinderRequest(
								newOpd.getCoordX(), 
	        		                newOpd.getCoordY(), 
	        		                newOpd.getLevel(),
	        		                AppConfig.getInstance().Map_Name,true,RoutingPanelView.this);
				        sfr.start();
						
					}

					@Override
					public void onUpdatesStopped(final LocationErrors loationError) {
						hideProgressDialog();
						if(loationError == LocationErrors.TIMEOUT) {
							Toast.makeText(RoutingPanelView.this.getContext(), 
									RoutingPanelView.this.getContext().getString(R.string.current_location_unavailable),
									Toast.LENGTH_LONG).show();
						}
						
					}},
					30000);
					
		}
	}

	/**
	 * Wires the optional settings control to SHOW_ADVANCED_ROUTING_SETTINGS. A plain Button also
	 * gets a label: the profile's changed-settings text, or the default label when that text is
	 * blank after trimming. An ImageButton gets no label. It is called again from onComingToFront
	 * and reset so the label follows the current settings; setting the click listener again
	 * replaces the earlier one.
	 */
	protected void initSettingsButton() {
        final int settingsResourceIf = this.getResources().getIdentifier(
                "routing_settings_button", "id",
                this.getContext().getPackageName());
        if (settingsResourceIf > 0) {
            if (this.findViewById(settingsResourceIf) instanceof Button) {
                final Button settingsButton = (Button) this
                        .findViewById(settingsResourceIf);
                settingsButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        final Command showSettingsCommand = new Command(
                                "SHOW_ADVANCED_ROUTING_SETTINGS");
                        RoutingPanelView.this.getOverlayListener()
                                .onCommandTriggered(RoutingPanelView.this,
                                        showSettingsCommand);
                    }
                });
                if (!ProfileManager.getInstance().getChangedSettingsText()
                        .trim().isEmpty()) {
                    settingsButton.setText(ProfileManager.getInstance()
                            .getChangedSettingsText());
                } else {
                    settingsButton.setText(this.getResources().getText(
                            R.string.default_settings_label));
                }
            } else if (this.findViewById(settingsResourceIf) instanceof ImageButton) {
                final ImageButton settingsButton = (ImageButton) this
                        .findViewById(settingsResourceIf);
                settingsButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        final Command showSettingsCommand = new Command(
                                "SHOW_ADVANCED_ROUTING_SETTINGS");
                        RoutingPanelView.this.getOverlayListener()
                                .onCommandTriggered(RoutingPanelView.this,
                                        showSettingsCommand);
                    }
                });
            }
        }
    }

    /**
     * Sets up the optional via row, where the label and icon are each looked up only if their ids
     * exist. The row's visibility follows TripCalculation_ViaEnabled. removeVia then runs even
     * when the row is hidden, so the panel starts with no via, an empty "Via" global and the add
     * icon.
     */
    private void initVia() {
        // initialize the optional via row
        final int viaResourceId = this.getResources().getIdentifier("via_box",
                "id", this.getContext().getPackageName());
        if (viaResourceId > 0) {
            this.viaBox = (RelativeLayout) this.findViewById(viaResourceId);

            final int viaLabelResourceId = this.getResources()
            .getIdentifier("via_label", "id", this.getContext().getPackageName());
            if (viaLabelResourceId > 0) {
                this.viaLabel = (TextView) this
                        .findViewById(viaLabelResourceId);
                // Tapping the label always asks for a new via when a listener is attached, whether
                // or not one is already set.
                this.viaLabel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (RoutingPanelView.this.getOverlayListener() != null) {
                            RoutingPanelView.this
                                    .getOverlayListener()
                                    .onCommandTriggered(
                                            RoutingPanelView.this,
                                            new Command("CHANGE_VIA"));
                        }
                    }
                });
            }
            final int viaIconResourceId = this.getResources()
                    .getIdentifier("via_icon", "id", this.getContext().getPackageName());
            if (viaIconResourceId > 0) {
                this.viaIcon = (ImageView) this.findViewById(viaIconResourceId);
                this.viaIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The icon acts as a toggle. If a via is stored, it is removed and the row
                        // reset; otherwise the listener is asked for CHANGE_VIA.
                        if (GlobalDataManager.getInstance().hasGlobalValue(
                                "Via")) {
                            GlobalDataManager.getInstance()
                                    .removeGlobalValue("Via");
                            RoutingPanelView.this.removeVia();
                        } else if (RoutingPanelView.this.getOverlayListener() != null) {
                            RoutingPanelView.this
                                    .getOverlayListener()
                                    .onCommandTriggered(
                                            RoutingPanelView.this,
                                            new Command("CHANGE_VIA"));
                        }
                    }
                });
            }
            if (AppConfig.getInstance().TripCalculation_ViaEnabled) {
                this.viaBox.setVisibility(View.VISIBLE);
            } else {
                this.viaBox.setVisibility(View.GONE);
            }
            this.removeVia();
        }
    }

    /**
     * Persists a toggle only for ToggleButtons whose "Categories.<tag>" preference already exists.
     * The tag is the category tag assigned in onComingToFront, so categories with no stored
     * preference are not written here.
     */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView,
            final boolean isChecked) {
        if (buttonView instanceof ToggleButton && ProfileManager.getInstance().hasAppPreference(
                "Categories." + buttonView.getTag())) {
            ProfileManager.getInstance().setAppPreference(
                    "Categories." + buttonView.getTag(), String.valueOf(isChecked));
        }
    }

    @Override
    public void onComingToFront() {
        // Reloads the categories first, because the rebuild below iterates the freshly loaded
        // list.
        super.onComingToFront();
        this.categories = (ArrayList<TripCategoryMetaData>) GlobalDataManager
                .getInstance().getGlobalValue("TripCategories");

        final Odv origin = (Odv) GlobalDataManager.getInstance()
                .getGlobalValue("Origin");
        if (origin != null) {
        	// The field texts are set through the handler, so they run later on the thread that
        	// built the view rather than inside this call.
        	this.ui.post(new Runnable(){
				@Override
				public void run() {
					// An origin whose type is "current_position" shows the localized
					// current-location text instead of its full name.
					if(origin.getType().equals("current_position")){
						RoutingPanelView.this.originInput.setText(I18n.get("CurrentLocation"));
					}else{
						RoutingPanelView.this.originInput.setText(origin.getFullName());
					}
				}
            });
        }
        final Odv dest = (Odv) GlobalDataManager.getInstance()
                .getGlobalValue("Destination");
        if (dest != null) {
        	this.ui.post(new Runnable() {
				@Override
				public void run() {
					RoutingPanelView.this.destinationInput.setText(dest.getFullName());
				}
        		
        	});
        }
        // The via is refreshed only when vias are enabled. A stored Via shows its name, and a
        // missing one resets the row and sends REMOVE_VIA.
        if (AppConfig.getInstance().TripCalculation_ViaEnabled) {
            final Odv via = (Odv) GlobalDataManager.getInstance()
                    .getGlobalValue("Via");
            if (via != null) {
                this.addVia(via);
            } else {
                this.removeVia();
            }
        }
        
        
        
        
        // Shows the stored DateTime, or now when none is stored, prefixed by the arrival or
        // departure label. The mode defaults to "dep", and only the exact value "arr" selects
        // arrival.
        if(this.dateTime != null) {
	        long globalDateTime = DateTimeHelper.now();
	        
	        if(GlobalDataManager.getInstance().hasGlobalValue("DateTime")) {
	        	globalDateTime = (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
	        }
	        String arrOrDep = GlobalDataManager.getInstance().hasGlobalValue("DepartureOrArrivalTime") ?
	        		(String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime") : "dep";
	        
	        if(arrOrDep.equals("arr")) {
	        	this.dateTime.setText(this.getContext().getString(R.string.arrival) + ": " + " " + DateTimeHelper.getDateString(globalDateTime, null) + " " 
	                    + DateTimeHelper.getTimeString(globalDateTime, null));
	        }
	        else {
	            this.dateTime.setText(this.getContext().getString(R.string.departure) + ":" + " " + DateTimeHelper.getDateString(globalDateTime, null) + " " 
	                    + DateTimeHelper.getTimeString(globalDateTime, null));
	        }
        }

        // Rebuilds the category row from scratch. Each checkbox is detached from its old cell
        // first, because a View with a parent cannot be added to another ViewGroup.
        this.categoryToggleContainer.removeAllViews();
        for (final TripCategoryMetaData tc : this.categories) {
            if (tc.getCheckBox() == null) {
                continue;
            }
            // remove view so we can move it into new layout
            if (tc.getCheckBox().getParent() != null) {
                ((ViewGroup) tc.getCheckBox().getParent())
                        .removeView(tc.getCheckBox());
            }
            // The stored state is applied only when a preference exists, and only then are the tag
            // and the change listener attached. Otherwise the checkbox keeps its current state.
            // Any stored value other than "true" counts as unchecked.
            if (ProfileManager.getInstance().hasAppPreference(
                    "Categories." + tc.getTag())) {
                final boolean isChecked = ProfileManager.getInstance()
                        .getAppPreference("Categories." + tc.getTag())
                        .equals("true");
                tc.getCheckBox().setChecked(isChecked);
                tc.getCheckBox().setTag(tc.getTag());
                tc.getCheckBox().setOnCheckedChangeListener(this);
            }
            // The lookup checks "<tag lowercased><home region tag>" but applies "checkbox_<tag
            // lowercased><home region tag>". Example: tag "Ab" and region tag "x" check for "abx"
            // and apply "checkbox_abx". When the first name is missing, the checkbox keeps its
            // current drawable.
            final int resourceId = this.getContext().getResources()
                    .getIdentifier(
                            tc.getTag().toLowerCase()
                                    + tc.getHomeRegionTag(), "drawable",
                            this.getContext().getPackageName());
            if (resourceId != 0) {
                tc.getCheckBox().setButtonDrawable(
                        this.getContext()
                                .getResources()
                                .getIdentifier(
                                        "checkbox_"
                                                + tc.getTag().toLowerCase()
                                                + tc.getHomeRegionTag(),
                                        "drawable",
                                        this.getContext().getPackageName()));
            }
            // Every cell gets the same weight, 0.1, so the cells take equal shares of the
            // container.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 0.1f);
            final LinearLayout categoryCheckbox = (LinearLayout) ((LayoutInflater) this
                    .getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.trip_category, null);
            final ViewGroup categoryCheckBoxContainer = (ViewGroup) categoryCheckbox
                    .findViewById(R.id.category_check_box_container);
            categoryCheckBoxContainer.addView(tc.getCheckBox());
            ((TextView) categoryCheckbox.findViewById(R.id.category_text))
                    .setText(tc.getLabel());
            // Tapping anywhere in the cell flips the checkbox and always writes the new state to
            // "Categories.<tag>", even when no preference existed before.
            categoryCheckbox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    tc.getCheckBox().setChecked(
                            !tc.getCheckBox().isChecked());
                    ProfileManager.getInstance().setAppPreference(
                            "Categories." + tc.getTag(),
                            tc.getCheckBox().isChecked() ? "true" : "false");
                }
            });

            categoryCheckbox.setLayoutParams(params);
            categoryCheckbox.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            this.categoryToggleContainer.addView(categoryCheckbox);
        }

        // Refreshes the settings label, which may have changed while the panel was hidden, then
        // schedules a redraw.
        this.initSettingsButton();
        this.postInvalidate();
    }

    /**
     * Saves the checked state of every category that has a checkbox before the base class handles
     * going to the background. This means the next onComingToFront finds a preference for each of
     * them.
     */
    @Override
    public void onGoingInBackground() {
        for (final TripCategoryMetaData tc : this.categories) {
            if (tc.getCheckBox() == null) {
                continue;
            }
            ProfileManager.getInstance().setAppPreference(
                    "Categories." + tc.getTag(),
                    tc.getCheckBox().isChecked() ? "true" : "false");
        }
        super.onGoingInBackground();
    }

    /**
     * Returns the via row to its empty state: the plain label, the add icon and no "Via" global.
     * It tells the listener with REMOVE_VIA when one is attached.
     */
    protected void removeVia() {
        if (this.viaLabel != null) {
            this.viaLabel.setText(this.getContext().getString(R.string.via));
        }
        if (this.viaIcon != null) {
            this.viaIcon.setImageResource(R.drawable.add_via);
            this.viaIcon.requestLayout();
        }
        GlobalDataManager.getInstance().removeGlobalValue("Via");
        if (this.getOverlayListener() != null) {
            final Command removeVia = new Command("REMOVE_VIA");
            this.getOverlayListener().onCommandTriggered(RoutingPanelView.this,
                    removeVia);
        }
    }

    /**
     * Clears origin, destination and, when the layout has a via row, the via. It restores
     * departure-at-now, rebuilds the categories with their reset states and persists them, sends
     * RESET_MAP, restores the default routing settings and refreshes the settings label.
     */
    private void reset() {
        // delete from search fields
        if(originInput != null) {
            originInput.setText(null);
            GlobalDataManager.getInstance().removeGlobalValue("Origin");
        }
        if(destinationInput != null) {
            destinationInput.setText(null);
            GlobalDataManager.getInstance().removeGlobalValue("Destination");
        }
        if(viaBox != null) {
            removeVia();
        }
        //reset date and time
        if(dateTime != null) {
        	// DateTime is removed rather than saved, so later displays fall back to the current
        	// time. The mode is set back to "dep" to match the departure label shown here.
        	GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime","dep");
            long now = DateTimeHelper.now();
            dateTime.setText(this.getContext().getString(R.string.departure)+": "+DateTimeHelper.getDateString(now,null)+" "+DateTimeHelper.getTimeString(now,null));
            GlobalDataManager.getInstance().removeGlobalValue("DateTime");
        }
        
        // rebuild check boxes with their reset state
        this.categoryToggleContainer.removeAllViews();
        for (final TripCategoryMetaData tc : this.categories) {
            if (tc.getCheckBox() == null) {
                continue;
            }
            // remove view so we can move it into new layout
            if (tc.getCheckBox().getParent() != null) {
                ((ViewGroup) tc.getCheckBox().getParent())
                        .removeView(tc.getCheckBox());
            }
            // After a reset, a category is checked only if its tag equals "CycleOnly" in any case
            // or is listed in Settings_CheckedTripCategorysAfterReset. Example: with "CycleOnly"
            // and "Train" listed, the tags CYCLEONLY and Train end up checked and Bus unchecked.
            // Each state is also written to its "Categories.<tag>" preference.
            if(!"CycleOnly".equalsIgnoreCase(tc.getTag()) && !AppConfig.getInstance().Settings_CheckedTripCategorysAfterReset.contains(tc.getTag())) {
                tc.getCheckBox().setChecked(false);
                ProfileManager.getInstance().setAppPreference("Categories."+tc.getTag(), "false");
            } else {
                tc.getCheckBox().setChecked(true);
                ProfileManager.getInstance().setAppPreference("Categories."+tc.getTag(), "true");
            }
            final int resourceId = this.getContext().getResources()
                    .getIdentifier(
                            tc.getTag().toLowerCase()
                                    + tc.getHomeRegionTag(), "drawable",
                            this.getContext().getPackageName());
            if (resourceId != 0) {
                tc.getCheckBox().setButtonDrawable(
                        this.getContext()
                                .getResources()
                                .getIdentifier(
                                        "checkbox_"
                                                + tc.getTag().toLowerCase()
                                                + tc.getHomeRegionTag(),
                                        "drawable",
                                        this.getContext().getPackageName()));
            }
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 0.1f);
            final LinearLayout categoryCheckbox = (LinearLayout) ((LayoutInflater) this
                    .getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.trip_category, null);
            final ViewGroup categoryCheckBoxContainer = (ViewGroup) categoryCheckbox
                    .findViewById(R.id.category_check_box_container);
            categoryCheckBoxContainer.addView(tc.getCheckBox());
            ((TextView) categoryCheckbox.findViewById(R.id.category_text))
                    .setText(tc.getLabel());
            // Same cell click behaviour as in onComingToFront: flip the checkbox and persist the
            // state.
            categoryCheckbox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    tc.getCheckBox().setChecked(
                            !tc.getCheckBox().isChecked());
                    ProfileManager.getInstance().setAppPreference(
                            "Categories." + tc.getTag(),
                            tc.getCheckBox().isChecked() ? "true" : "false");
                }
            });

            categoryCheckbox.setLayoutParams(params);
            categoryCheckbox.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            this.categoryToggleContainer.addView(categoryCheckbox);
        }
        
        // delete markers
        Command resetMapCommand = new Command("RESET_MAP");
        getOverlayListener().onCommandTriggered(RoutingPanelView.this, resetMapCommand);
        
        // reset settings
        this.resetSettings();
        
		// Called after resetSettings so a Button label goes back to the default text once the
		// changed settings are cleared.
		this.initSettingsButton();


    }
    
    /**
     * First removes every stored preference whose key appears in the cycle speed, route type or
     * difficulty option lists, committing each removal separately. It then writes the configured
     * defaults, each only when its default index is within its list. Example: with speed options
     * [a, b, c] and default index 1, a, b and c are removed, then b is stored as "1" and
     * CycleSpeedIndex as "1". An index of 3 or more writes nothing and leaves CycleSpeedIndex
     * unchanged.
     */
    private void resetSettings() {
        for (final Map.Entry<String, ?> entry : ProfileManager.getInstance()
                .getCurrentEfaPrefs().getAll().entrySet()) {
            // remove stored cycle speed, route type and difficulty options
            if (AppConfig.getInstance().Settings_CycleSpeedOptions.contains(entry
                    .getKey())
                    && AppConfig.getInstance().Settings_CycleSpeedOptions
                            .size() > 0) {
                ProfileManager.getInstance().getCurrentEfaPrefs().edit()
                        .remove(entry.getKey()).commit();
            }
            if (AppConfig.getInstance().Settings_RouteTypeOptions
                            .contains(entry.getKey())
                    && AppConfig.getInstance().Settings_RouteTypeOptions
                            .size() > 0) {
                ProfileManager.getInstance().getCurrentEfaPrefs().edit()
                        .remove(entry.getKey()).commit();
            }
            if (AppConfig.getInstance().Settings_DifficultyOptions
                            .contains(entry.getKey())
                    && AppConfig.getInstance().Settings_DifficultyOptions
                            .size() > 0) {
                ProfileManager.getInstance().getCurrentEfaPrefs().edit()
                        .remove(entry.getKey()).commit();
            }
        }
        // apply the default values for the settings
        if (CyclePlannerConfig.getInstance().CycleSpeed_DefaultSelectedIndex < AppConfig
                .getInstance().Settings_CycleSpeedOptions.size()) {
            
                        final String cycleSpeed = AppConfig.getInstance().Settings_CycleSpeedOptions
                        .get(CyclePlannerConfig.getInstance().CycleSpeed_DefaultSelectedIndex);
                ProfileManager
                        .getInstance()
                        .getCurrentEfaPrefs()
                        .edit()
                        .putString(cycleSpeed, "1").commit();
                ProfileManager
                        .getInstance()
                        .setAppPreference(
                                "CycleSpeedIndex",
                                ""
                                        + CyclePlannerConfig
                                                .getInstance().CycleSpeed_DefaultSelectedIndex);
        }
        // Avoid-hills stores elevFac as 0. Otherwise elevFac is removed so no elevation factor
        // remains.
        if (CyclePlannerConfig.getInstance().Settings_DefaultAvoidHills) {
            ProfileManager.getInstance()
                    .getCurrentEfaPrefs().edit()
                    .putInt("elevFac", 0).commit();
        } else {
            if (ProfileManager.getInstance()
                    .getCurrentEfaPrefs().contains("elevFac")) {
                ProfileManager.getInstance()
                        .getCurrentEfaPrefs().edit()
                        .remove("elevFac").commit();
            }
        }
        if (CyclePlannerConfig.getInstance().RouteType_DefaultSelectedIndex < AppConfig
                .getInstance().Settings_RouteTypeOptions.size()) {
            final String routeType = AppConfig.getInstance().Settings_RouteTypeOptions
                    .get(CyclePlannerConfig.getInstance().RouteType_DefaultSelectedIndex);
            // A route type containing "Macro" is stored as its own key set to "true". Any other
            // route type becomes the value of "cycle_mode".
            if (routeType.contains("Macro")) {
                ProfileManager
                        .getInstance()
                        .getCurrentEfaPrefs()
                        .edit()
                        .putString(routeType, "true")
                        .commit();
            } else {
                ProfileManager
                        .getInstance()
                        .getCurrentEfaPrefs()
                        .edit()
                        .putString("cycle_mode", routeType)
                        .commit();
            }
            ProfileManager
                    .getInstance()
                    .setAppPreference(
                            "RouteTypeIndex",
                            ""
                                    + CyclePlannerConfig
                                            .getInstance().RouteType_DefaultSelectedIndex);
        }
        if (CyclePlannerConfig.getInstance().Difficulty_DefaultSelectedIndex < AppConfig
                .getInstance().Settings_DifficultyOptions.size()) {
            final String difficulty = AppConfig.getInstance().Settings_DifficultyOptions
                    .get(CyclePlannerConfig.getInstance().Difficulty_DefaultSelectedIndex);
            // The default difficulty is stored as its own key set to "true", and its index is
            // saved in DifficultyIndex.
            ProfileManager
                    .getInstance()
                    .getCurrentEfaPrefs()
                    .edit()
                    .putString(difficulty, "true")
                    .commit();
            ProfileManager
                    .getInstance()
                    .setAppPreference(
                            "DifficultyIndex",
                            ""
                                    + CyclePlannerConfig
                                            .getInstance().Difficulty_DefaultSelectedIndex);
        }
    }
	/**
	 * Only stop-finder requests are handled here: the progress dialog is closed and "location
	 * unavailable" is shown.
	 */
	@Override
	public void onAborted(HttpRequest request) {
		if(request instanceof StopFinderRequest){
			hideProgressDialog();
			Toast.makeText(getContext(), 
					getContext().getString(R.string.current_location_unavailable),
					Toast.LENGTH_LONG).show();
		}
		
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	/**
	 * The dialog is closed at once, while the origin update is posted to the handler so it runs on
	 * the thread that built the view. The first possible match becomes both the origin text and
	 * the Origin global. With no matches, only the "location unavailable" toast is shown.
	 */
	@Override
	public void onResponseReceived(HttpRequest request) {
		if(request instanceof StopFinderRequest){
            final StopFinderRequest sf = (StopFinderRequest)request;
			hideProgressDialog();
	        ui.post(new Runnable(){
				@Override
				public void run() {
					if(sf.getPossibleMatches().size()>0){
						Odv odv = sf.getPossibleMatches().get(0);
						originInput.setText(odv.getFullName());
	                    GlobalDataManager.getInstance().saveGlobalValue("Origin",
	                                    odv);
					}else{
						Toast.makeText(RoutingPanelView.this.getContext(), 
								RoutingPanelView.this.getContext().getString(R.string.current_location_unavailable),
								Toast.LENGTH_LONG).show();
					}
				}
	        	
	        });

		}
	}

}
