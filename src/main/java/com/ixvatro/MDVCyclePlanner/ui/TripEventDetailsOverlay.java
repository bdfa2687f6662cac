/*
 * Shows the details of the trip event stored under the global key "SelectedTripEvent". Each
 * constructor inflates a layout and binds its views once in init, and onComingToFront refills them
 * from the event every time the overlay is brought to the front. The refill covers a summary view,
 * the track surface, track structure and route environment texts, and icons chosen from event
 * attributes. It also shows a ticket button when any ticket has a fare above zero, and disruption
 * notes that getDisruptionsHtml turns into one HTML page for a WebView. The back and ticket
 * buttons only report to the overlay listener.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.trip.TripEventView;

import java.util.ArrayList;

/**
 * The views are looked up once in init and reused on every showing, so onComingToFront must clear
 * or overwrite whatever an earlier event left in them.
 */
public class TripEventDetailsOverlay extends OverlayView {

	private LinearLayout pleaseWaitGroup;
	private LinearLayout tripEventSummary;
	private LinearLayout trackQualityGroup;
	private LinearLayout trackStructureGroup;
	private LinearLayout routeEnvironmentGroup;
	private TextView trackQualityLabel;
	private TextView trackStructureLabel;
	private TextView trackQualityText;
	private TextView trackStructureText;
	private TextView fromText;
	private TextView toText;
	private TextView routeEnvironmentLabel;
	private TextView routeEnvironmentText;
	private LinearLayout propertyIconContainer;
	private LinearLayout disruptionGroup;
	private WebView disruptionView;
	private Button backButton;
	/**
	 * Null when the app package has no id resource named ticket_button, or when the inflated
	 * layout lacks that view; every use checks for null.
	 */
	private Button ticketButton;

	public TripEventDetailsOverlay(Context context) {
		super(context);
		init(R.layout.trip_event_details_overlay);
	}

	public TripEventDetailsOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.trip_event_details_overlay);
	}

	public TripEventDetailsOverlay(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.trip_event_details_overlay);
	}

	/**
	 * A replacement layout must still hold every id that init dereferences without a check (back
	 * button, the three label views, the disruption WebView), or init fails.
	 */
	public TripEventDetailsOverlay(Context context, int layoutID) {
		super(context);
		init(layoutID);
	}

	/**
	 * Builds one HTML page from the event's notes: a body with a transparent background and the
	 * theme's primary text colour, then per note an optional bold header, the text, optional links
	 * and a horizontal rule. With no notes it returns the bare header and footer.
	 */
	protected String getDisruptionsHtml(TripEvent tripEvent) {

		Resources res = this.getContext().getResources();

		// A colour resource read as a string can carry an alpha part. For example "#ff112233" has
		// length 9, so the two alpha digits after "#" are cut and "#112233" is used.
		String primaryTextColor = res.getString(R.color.efa_view_primary_text_color);
		String color;
		if (primaryTextColor.length() == 9)
			color = "#" + primaryTextColor.substring(3, primaryTextColor.length()); // remove alpha part
		else
			color = primaryTextColor;

		// A fully transparent background lets the WebView's transparent background, set in init,
		// show the overlay beneath the notes.
		String alphaDefine = "argb(0,0,0,0)";
		String listHeader = "<html><body style=\"background-color:" + alphaDefine
				+ "\" text=\"" + color + "\">";
		String listFooter = "</body></html>";

		String resString = listHeader;
		ArrayList<Note> notes = tripEvent.getNotes();
		if (notes != null) {
			for (Note disruption : notes) {
				// The header is reduced from HTML to plain text so its length can be measured and
				// trimmed.
				String headerText = Html.fromHtml(disruption.getHeader()).toString();
				// A long header is shortened only when a body text follows it. A 120-character
				// header becomes its first 97 characters plus "(...)". A note with no text keeps
				// its full header, since that is all it shows.
				if (headerText.length() > 100) {
					if (disruption.getText() != null && disruption.getText().length() > 0) {
						headerText = headerText.substring(0, 97) + "(...)";
					}
				}

				resString += "<p>";
				// When header and text are the same string, only the text is written, so the note
				// does not appear twice.
				if(!disruption.getHeader().equals(disruption.getText())){
					resString += "<b>"
							+ TextHelper.fixEncodingWorkaround(headerText)
							+"</b><br>";
				}
										
				
				resString += TextHelper.fixEncodingWorkaround(disruption.getText());
				
					
				
				// Reference links are added only when the config flag is on and the note has at
				// least one link. Each link becomes an anchor that the WebViewClient in init hands
				// to an outside app.
				if (AppConfig.getInstance().Disruptions_ShowReferenceLinks && disruption.getLinks().size()>0) {
					ArrayList<Link> links = disruption.getLinks();
					resString += "<p>";
					for (Link link : links) {
						String label = TextHelper.fixEncodingWorkaround(link.getLabel());
						resString += "<a href=\"" + link.getUrl() + "\">" + label + "</a><br/>";
					}
					resString += "</p>";
				}

				resString += "</p>";
				// A rule follows every note, including the last one.
				resString += "<hr size=\"1\">";

			}
		}

		resString += listFooter;

		return resString;
	}

	@Override
	public  String getLabel() {
	return this.getContext().getString(R.string.overlay_trip_events_details);
	}
	 
	/**
	 * Inflates the layout into this view and keeps references to its parts. It also wires the back
	 * button and sets up the WebView so that link clicks leave it.
	 */
	private void init(int layoutID) {
		this.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.addView(inflater.inflate(layoutID, null));

		this.pleaseWaitGroup = (LinearLayout) this
				.findViewById(R.id.please_wait_group);
		this.backButton = (Button) this.findViewById(R.id.back_button);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getOverlayListener() != null) {
					getOverlayListener().onCloseOverlay(TripEventDetailsOverlay.this);
				}
			}
		});
		
		// The id is looked up by name so layouts built without a ticket button still inflate;
		// ticketButton then stays null and all ticket handling is skipped.
		int id = getContext().getResources().getIdentifier("ticket_button", "id", getContext().getPackageName());
		if(id > 0){
			this.ticketButton = (Button) this.findViewById(R.id.ticket_button);
		}
		this.tripEventSummary = (LinearLayout)this.findViewById(R.id.trip_event_summary_view);
		this.trackQualityGroup = (LinearLayout)this.findViewById(R.id.track_quality_group);
		this.trackQualityLabel  = (TextView)this.findViewById(R.id.track_quality_label);
		trackQualityLabel.setText(getContext().getString(R.string.track_surface));
		this.trackQualityText = (TextView)this.findViewById(R.id.track_quality_text);
		this.trackStructureGroup = (LinearLayout)this.findViewById(R.id.track_structure_group);
		this.trackStructureLabel  = (TextView)this.findViewById(R.id.track_structure_label);
		trackStructureLabel.setText(getContext().getString(R.string.bike_track_structure));
		this.trackStructureText = (TextView)this.findViewById(R.id.track_structure_text);
		this.routeEnvironmentGroup = (LinearLayout) this.findViewById(R.id.route_environment_group);
		this.routeEnvironmentLabel = (TextView) this.findViewById(R.id.route_environment_label);
		routeEnvironmentLabel.setText(getContext().getString(R.string.bike_route_enviroment));
		this.routeEnvironmentText = (TextView) this.findViewById(R.id.route_environment_text);
		this.propertyIconContainer = (LinearLayout) this.findViewById(R.id.property_icon_container);
		
		this.disruptionGroup = (LinearLayout) this.findViewById(R.id.disruption_group);
		this.disruptionView = (WebView) this.findViewById(R.id.disruption_view);
		this.disruptionView.setBackgroundColor(Color.TRANSPARENT);
		// SSL errors cancel the load. Every link click is sent out as an ACTION_VIEW intent, and
		// returning true keeps the WebView on the disruption page.
		this.disruptionView.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
				super.onReceivedError(view, errorCode, description, failingUrl);				
			}
			
			@Override
			public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error){
				handler.cancel();
			}	
			
			
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				try {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					getContext().startActivity(i);
				} catch (Exception e) {
					
					// Any failure to start an activity for the link, such as no app for its
					// scheme, ends in a short toast instead of a crash.
					Toast.makeText(getContext(), I18n.get("ExternalLink.NotOpened"), Toast.LENGTH_SHORT).show();
				}	
				return true;
			}
			
		});
	}
	
	
	 /**
	  * Reads the selected event again on each showing and rebuilds every part from it; nothing
	  * from an earlier event is kept except what the views still hold before they are reset here.
	  */
	 @Override
     public void onComingToFront(){
         super.onComingToFront();
         TripEvent tripEvent = (TripEvent) GlobalDataManager.getInstance().getGlobalValue("SelectedTripEvent");
		
         // Shown again below only for an event with a paid ticket.
         if (ticketButton != null)
             ticketButton.setVisibility(View.GONE);
         if (ticketButton != null && tripEvent.getTickets()!=null && tripEvent.getTickets().size() > 0) {

			boolean hasPaidTicket = false;
			// Any single ticket with a fare above zero is enough to show the button.
			for (Ticket ticket : tripEvent.getTickets()) {
				if (ticket.getFare() > 0)
					hasPaidTicket = true;
			}
			
			if (hasPaidTicket) {
				ticketButton.setVisibility(View.VISIBLE);
				// The listener captures this showing's event and replaces the one set on an
				// earlier showing, so a click always opens the ticket list for the event now
				// shown.
				ticketButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Command cmd = new Command("SHOW_TICKETLIST");
						cmd.setParameter("TRIP_EVENT", tripEvent);
						getOverlayListener().onCommandTriggered(TripEventDetailsOverlay.this, cmd);
					}
				});
			}
         }
		
		
		if (tripEventSummary != null) {
			// Old content is removed first so repeated showings do not stack summary views.
			tripEventSummary.removeAllViews();
			TripEventView tripEventSummaryView = new TripEventView(this.getContext(), R.layout.trip_event_summary_view);
			tripEventSummaryView.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

			tripEventSummaryView.setTripEvent(tripEvent);

			tripEventSummary.addView(tripEventSummaryView);
		
		}
		
		
		// Each helper gets the attribute key together with the group and text view it fills for
		// that key.
		if(trackQualityText != null) setTrackSurfaceText(tripEvent, "TRACK_SURFACE", trackQualityGroup, trackQualityText);	
		if(trackStructureText != null) setBikeTrackStructureText(tripEvent, "BIKE_TRACK_STRUCTURE", trackStructureGroup, trackStructureText);
		if(routeEnvironmentText != null) setBikeRouteEnviromentText(tripEvent, "BIKE_ROUTE_ENVIRONMENT", routeEnvironmentGroup, routeEnvironmentText);
		
		if (propertyIconContainer != null) {
			// Icons are cleared first for the same reason as the summary.
			propertyIconContainer.removeAllViews();
			// With a configured property list, one icon per listed property the event has; without
			// one, only the route environment icon is tried.
			if(AppConfig.getInstance().TripEvents_ShowIconsForProperties!=null){
				for(String property : AppConfig.getInstance().TripEvents_ShowIconsForProperties){
					if(tripEvent.getAttributes().containsKey(property)){
						// The image name is the property, an underscore and the value,
						// lower-cased. For example "BIKE_ROUTE_ENVIRONMENT" with value "FOREST"
						// gives "bike_route_environment_forest", and an empty value gives
						// "bike_route_environment" once the trailing underscore is cut.
						String url = property + "_"
								+ tripEvent.getAttributes().get(property);
						url = url.toLowerCase();
						if(url.endsWith("_"))url = url.substring(0,url.length()-1);
						
						Bitmap bitmap = ImageHelper.getBitmap(this.getContext(),url);
						
						// A name with no matching image adds no icon.
						if (bitmap != null) {
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							params.gravity = Gravity.RIGHT;
							ImageView iconView = new ImageView(this.getContext());
							iconView.setLayoutParams(params);
							iconView.setPadding(2, 2, 2, 2);
							iconView.setImageBitmap(bitmap);
							propertyIconContainer.addView(iconView);
						}	
					}
				
				}
			}else
			{
				String url = tripEvent.getAttributes().get("BIKE_ROUTE_ENVIRONMENT");
				if (url != null) {
					url = "BIKE_ROUTE_ENVIRONMENT_" + url ;
					url = url.toLowerCase(); 

					Bitmap bitmap = ImageHelper.getBitmap(this.getContext(), url);
					if (bitmap != null) {
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.RIGHT;
						ImageView iconView = new ImageView(this.getContext());
						iconView.setLayoutParams(params);
						iconView.setPadding(2, 2, 2, 2);
						iconView.setImageBitmap(bitmap);
						propertyIconContainer.addView(iconView);
					}
				}	
			}
	
		}
		 
		
		//disruptions
		
	
		if (disruptionGroup != null) {
			
			// The whole disruption group is hidden when the event has no notes, so an old page
			// never stays visible.
			if(tripEvent.getNotes() !=null && tripEvent.getNotes().size()>0){
				disruptionGroup.setVisibility(LinearLayout.VISIBLE);
				
				String disruptionshtml = getDisruptionsHtml(tripEvent);
				// get Encoding
				String efakey = ProfileManager.getInstance().getActiveEfaKey();
				// The encoding comes from the active profile's config and falls back to "utf8"
				// when none is set.
				String encoding = AppConfig.getInstance().EfaConfigs.get(efakey).XMLEncoding;
				if(encoding==null)encoding = "utf8";
				disruptionView.loadDataWithBaseURL("fake://hostname.com",disruptionshtml,"text/html",
						encoding, "");
				// The page height changes with the notes loaded, so layout and redraw are
				// requested after loading.
				disruptionView.requestLayout();
				disruptionView.postInvalidate();	
			}else{
				
				disruptionGroup.setVisibility(LinearLayout.GONE);
			}
		}
	}

	
	
}
