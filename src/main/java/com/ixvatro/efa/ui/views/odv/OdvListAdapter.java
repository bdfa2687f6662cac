/*
 * Array adapter for Odv suggestions. Unless the sort order is SERVER_ORDER (any case), add places
 * each entry before the first one with a lower match quality, or with equal quality and a later
 * name, so the list runs from the best match down and alphabetically within a quality.
 * addUnfiltered always appends instead. Both drop null entries and those of type "unknown". Header
 * entries are shown but disabled and have no click listener.
 */
package com.ixvatro.efa.ui.views.odv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;

public class OdvListAdapter extends ArrayAdapter<Odv> {

	private View.OnClickListener listener = null;
	/**
	 * Read from AppConfig when the adapter is built; a later setSortOder affects only entries
	 * added afterwards.
	 */
	private String sortOder = AppConfig.getInstance().OdvSuggest_SortedBy;

	public OdvListAdapter(Context context) {
		super(context, 0);
	}
	
	@Override
	public void add(Odv odv) {
		
		if(odv==null||odv.getType().equals("unknown")) return;
		
		boolean added = false;
		
		if(!"SERVER_ORDER".equalsIgnoreCase(sortOder))
		{		
			for(int i=0;i<getCount();i++) {
	            Odv item = getItem(i);
	            // For example, quality 3 goes before 2, and between two entries of quality 3,
	            // "Alpha" goes before "Beta".
	            if(odv.getMatchQuality()>item.getMatchQuality()||(odv.getMatchQuality()==item.getMatchQuality()&&odv.getName().compareTo(item.getName())<0)) {
	            	insert(odv, i);
	                added = true;
	                break;
	            } 
	        }
		}

        if(!added) {
            super.add(odv);
        }
    }
	
	public void addUnfiltered(Odv odv) {
		if(odv==null||odv.getType().equals("unknown")) return;
		super.add(odv);
	} 

	public View.OnClickListener getListener() {
		return listener;
	}
	
	public String getSortOder() {
		return sortOder;
	}


	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Odv item = getItem(position);
        OdvView view;
        if (convertView == null) {
            // A new row is set up and returned at once, so only recycled rows pass through the
            // header reset below.
            view = new OdvView(getContext(), R.layout.odv_view);
            view.setOdv(item);
            view.setPadding(0, 5, 0, 5);
            if (!item.getType().equals(Odv.TYPE_HEADER))
            	view.setOnClickListener(listener);
            return view;
        } else {
            view = (OdvView) convertView;
        }        

        view.setOdv(item);
        if (!item.getType().equals(Odv.TYPE_HEADER))
        	view.setOnClickListener(listener);
        else {
        	// A recycled row may still carry an entry's listener; a header row takes none.
        	view.setOnClickListener(null);
        	view.setClickable(false);
        }
        view.setPadding(0, 5, 0, 5);
        view.requestLayout();
        return view;
    }
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Positions out of range count as disabled.
		if(position<0||position>=getCount())return false;
		return !getItem(position).getType().equals(Odv.TYPE_HEADER);
	}

	public void setSortOder(String sortOder) {
		this.sortOder = sortOder;
	}
	
	public void setViewOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
