/*
 * Array adapter for LineStatus rows that keeps its entries sorted as they are added. The order is
 * favourites first, then the combined mode of transport from AppConfig, then lines whose names
 * hold a number in numeric order, then the rest by name. add walks the list and inserts the new
 * entry before the first one it should precede, or appends it otherwise. Numbers parsed from line
 * names are cached per name. getView reuses or creates LineStatusView rows and hands them the
 * stored click and toggle listeners.
 */
package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.common.util.AppConfig;

import java.util.HashMap;

public class LineStatusListAdapter extends ArrayAdapter<LineStatus> {
	/**
	 * Number found in each line name, or -1 when there is none; an entry is added for each
	 * distinct name looked up.
	 */
	private final HashMap<String, Integer> lineToNumber = new HashMap<String, Integer>();
	private View.OnClickListener listener = null;
	private LineStatusView.ToggleLineStatusListener toggleListener = null;	

	public LineStatusListAdapter(Context context) {
		super(context, 0);
	}
	
	@Override
    public synchronized void add(LineStatus ls) {
        boolean added = false;
        int newMot = AppConfig.getInstance().getCombinedMot(ls.getLine().getMotType());
        for(int i=0;i<getCount();i++) {
            LineStatus item = getItem(i);
            int itemMot = AppConfig.getInstance().getCombinedMot(item.getLine().getMotType());
            // A favourite goes before the first non-favourite; a non-favourite skips past all the
            // favourites.
            if(ls.isFavorite()&&!item.isFavorite()) {
                insert(ls, i);
                added = true;
                break;
            } else if(!ls.isFavorite()&&item.isFavorite()) {
                continue;
            }

            // Both entries have the same favorite status

            // Sort by MOT
            if(newMot<itemMot) {
                insert(ls, i);
                added = true;
                break;
            } else if(newMot>itemMot) {
                continue;
            }

            // Entry is of the same MOT

            // Lines with a number come first, sorted by number
            int newLineNo = getLineNumberPart(ls.getLine().getName());;
            int itemLineNo = getLineNumberPart(item.getLine().getName());
            // For example, "12" against "S5": 12 is not below 5, so the scan moves on and "12"
            // lands after "S5".
            if(newLineNo!=-1 && itemLineNo!=-1) {
                if(newLineNo<itemLineNo) {
                    insert(ls, i);
                    added = true;
                    break;
                } else {
                    continue;
                }
            } else if(newLineNo!=-1 && itemLineNo==-1) {
                // A numbered line goes ahead of any unnumbered line of the same favourite status
                // and mode.
                insert(ls, i);
                added = true;
                break;
            } else if(newLineNo==-1 && itemLineNo!=-1) {
                continue;
            }

            // Neither is named by number

            if(ls.getLine().getName().compareTo(item.getLine().getName())<0) {
                insert(ls, i);
                added = true;
                break;
            }
        }

        if(!added) {
            super.add(ls);
        }
    }

    /**
     * First drops characters from the end until the rest parses as an int, so "12A" gives 12. If
     * that fails, it drops characters from the front, so "S5" gives 5. A name with neither, like
     * "ABC", or an empty name gives -1.
     */
    protected int getLineNumberPart(final String lineName) {
	    if(lineToNumber.containsKey(lineName)) {
            return lineToNumber.get(lineName);
        }

        int lineNo = -1;
        final boolean found;
        String tmp = lineName;
        boolean foundEnd = false;
        while(!foundEnd&&tmp.length()>0) {
            try {
                lineNo = Integer.parseInt(tmp);
                foundEnd = true;
            } catch(NumberFormatException e) {
                tmp = tmp.substring(0,tmp.length()-1);
            }
        }
        if(!foundEnd) {
            tmp = lineName;
            boolean foundStart = false;
            while(!foundStart&&tmp.length()>0) {
                try {
                    lineNo = Integer.parseInt(tmp);
                    foundStart = true;
                } catch(NumberFormatException e) {
                    tmp = tmp.substring(1,tmp.length());
                }
            }
            found = foundStart;
        } else {
            found = foundEnd;
        }
        lineToNumber.put(lineName,found?lineNo:-1);
        return found?lineNo:-1;
    }
	
	public View.OnClickListener getListener() {
		return listener;
	}

    public LineStatusView.ToggleLineStatusListener getToggleListener() {
        return toggleListener;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is cast to LineStatusView, and the item, both listeners and the padding
        // are set again each time.
        LineStatus item = getItem(position);
        LineStatusView view;
        if (convertView == null) {
            view = new LineStatusView(getContext());
        } else {
            view = (LineStatusView) convertView;
        }

        view.setLineStatus(item);
        view.setOnClickListener(listener);
        view.setToggleFavoriteListener(toggleListener);
        view.setPadding(5, 5, 5, 10);

        return view;
	}

    public void setToggleListener(LineStatusView.ToggleLineStatusListener listener) {
        toggleListener = listener;
    }

	public void setViewOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
