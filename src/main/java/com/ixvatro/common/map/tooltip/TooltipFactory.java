package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Makes the tooltips that the map shows when a stop is tapped. Held in
 * AppConfig.Map_TooltipFactory, so an app can swap in its own look (for example a fallback icon).
 */
public class TooltipFactory {

	/**
	 * A departures tooltip anchored at the tapped screen point x,y, showing the given stop icon.
	 */
	public DeparturesTooltip createDeparturesTooltip(Context ctx, int x, int y, Bitmap stopIcon) {
		DeparturesTooltip tooltip = new DeparturesTooltip(ctx, x, y);
		tooltip.setStopIcon(stopIcon);
		return tooltip;
	}
}
