/*
 * Provides the shared base view for one speedometer tile, a value line above a description line,
 * inflated from a common layout. Each constructor inflates the layout and then calls initCustom.
 * Because that call happens inside the superclass constructor, subclass fields with initializers
 * are assigned only afterwards and would overwrite anything initCustom set in them. Subclasses
 * fill in the texts and start or stop their data sources through setActive; reset restores the
 * initial value.
 */
package com.ixvatro.MDVCyclePlanner.speedometer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;

public abstract class SpeedometerItem extends LinearLayout {
	
	protected TextView itemValue;
	protected TextView itemDescription;
			
	public SpeedometerItem(Context context) {
		super(context);
				
		init(R.layout.speedometer_item);
		initCustom();
	}

	public SpeedometerItem(Context context, AttributeSet attrs) {
		super(context, attrs);
				
		init(R.layout.speedometer_item);
		initCustom();
	}

	private void init(int id) {
		// FILL_PARENT in both directions with weight 1 lets sibling items in a LinearLayout parent
		// share the space equally.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	params.weight = 1;
    	this.setLayoutParams(params);
        
		LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // The layout is inflated without a root and then added as the only child, so the params
	    // must be set on it explicitly.
	    final View view = vi.inflate(id, null);
	    view.setLayoutParams(params);
		addView(view);
		
		// These lookups search the child just added, so they must come after addView or they would
		// return null.
		this.itemValue = (TextView)this.findViewById(R.id.speedometer_item_title);
		this.itemDescription = (TextView)this.findViewById(R.id.speedometer_item_subtitle);
		this.setFocusableInTouchMode(true);
	}
	
	/**
	 * Init custom elements of the item
	 */
	protected abstract void initCustom();
	
	/**
	 * (De)activates the item
	 */
	protected abstract void setActive(final boolean isActive);
	
	/**
	 * set the current value of the item
	 */
	protected void setValueText(final String text) {
		 this.itemValue.setText(text);
	}
	
	/**
	 * Reset the value of the SpeedometerItem
	 */
	protected abstract void reset();

	/**
	 * Fetches the current description of the item
	 */
	public String getDescriptionText() {
		// Returns whatever the subclass set in initCustom, converted from the TextView's
		// CharSequence.
		return this.itemDescription.getText().toString();
	} 
	
	
}
