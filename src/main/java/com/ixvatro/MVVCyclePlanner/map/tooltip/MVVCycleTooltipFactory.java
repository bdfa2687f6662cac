package com.ixvatro.MVVCyclePlanner.map.tooltip;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvatro.common.map.tooltip.DeparturesTooltip;
import com.ixvatro.common.map.tooltip.TooltipFactory;
import com.ixvatro.common.util.ImageHelper;

/**
 * Overrides the TooltipFactory to use a small stop icon in the departures tooltip when no icon is given
 */
public class MVVCycleTooltipFactory extends TooltipFactory {

    @Override
    public DeparturesTooltip createDeparturesTooltip(Context context, int x, int y, Bitmap stopIcon){
        DeparturesTooltip tooltip = new DeparturesTooltip(context, x, y);
        // A null icon falls back to the bundled "stop_small" image instead of being passed to the
        // tooltip as is.
        if(stopIcon == null){
            tooltip.setStopIcon(ImageHelper.getBitmap(context, "stop_small"));
        } else {
            tooltip.setStopIcon(stopIcon);
        }
        return tooltip;
    }
}
