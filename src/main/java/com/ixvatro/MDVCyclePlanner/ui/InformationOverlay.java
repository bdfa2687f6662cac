/*
 * Overlay that shows an HTML page in a WebView, with a back button. init inflates the chosen
 * layout into this frame and wires the button to ask the overlay listener, if there is one, to
 * close this overlay. setUrl defers the page load by wrapping it in a Runnable handed to UI.post.
 * The overlay's label comes from a string resource.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.ui.views.OverlayView;

public class InformationOverlay  extends OverlayView implements View.OnClickListener  {

private Button backButton;
private WebView content;


	@Override
	public String getLabel() {
		return getContext().getString(R.string.overlay_information);
	}

	/**
	 * Inflate default layout
	 */
	public InformationOverlay(Context context) {
		super(context);
		init(R.layout.information_overlay);
	}

	public InformationOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.information_overlay);
	}

	public InformationOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.information_overlay);
	}

	/**
	 * Inflates a custom layout
	 */
	public InformationOverlay(Context context, int layout) {
		super(context);
		init(layout);
	}

	/**
	 * The inflated layout must contain an html_content WebView and a back_button Button, because
	 * both are cast and used immediately.
	 */
	private void init(int layout) {
		// add custom layout
		this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View myView = inflater.inflate(layout, null);
		this.addView(myView);
		
		content = (WebView)this.findViewById((R.id.html_content));
		// Transparent, so the overlay's own background shows behind the page.
		content.setBackgroundColor(Color.TRANSPARENT);
		
		backButton = (Button)findViewById(R.id.back_button);
		// Closing is delegated to the overlay listener; without a listener the back button does
		// nothing.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(InformationOverlay.this.getOverlayListener()!=null){
					InformationOverlay.this.getOverlayListener().onCloseOverlay(InformationOverlay.this);
				}
			}
		});

	}

	@Override
	public void onComingToFront() {
		super.onComingToFront();
	}

	/**
	 * url is final so the anonymous Runnable can capture it; the page loads when the Runnable
	 * runs, not during this call.
	 */
	public void setUrl(final String url){
		UI.post(new Runnable() {
			
			@Override
			public void run() {
				content.loadUrl(url);
				
			}
		});
		
	}
	@Override
	public void onClick(View v) {
		
	}

	
	

}
