/*
 * Turns HERMES event notifications into status-bar text. A closest-point-on-route result becomes a
 * clock time plus a distance in whole metres, a missing position becomes a fixed status message,
 * and every other event is ignored.
 */
package com.ixvatro.MDVCyclePlanner.hermes;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.util.TwoReturnValues;

public class CycleHermesService extends HERMESService {
    /**
     * Called when something happened.
     * This method receives notifications and shows them in the notification bar.
     */
    public void onSomethingHappened(HermesListener.MessageHeaders event, Object... values) {
        if (event.equals(HermesListener.MessageHeaders.CLOSEST_POINT_ON_ROUTE_CALCULATED)) {
            if (values != null && values.length > 0) {
                Object o = values[0];
                if (o instanceof TwoReturnValues) {
                    TwoReturnValues v = (TwoReturnValues) o;
                    // The second value is cast to Double and truncated, not rounded, so 12.9 shows
                    // as "12 m"; the time is formatted with the app's timeformat string.
                    updateNotficationbar(DateTimeHelper.getTimeString(System.currentTimeMillis(), true, getString(R.string.timeformat)) + " " + String.valueOf(((Double) v.secondValue).intValue() + " m"));
                }
            }
        } else {
            if (event.equals(HermesListener.MessageHeaders.NO_CURRENT_POSITION)) {
                updateNotficationbar(getString(R.string.hermes_status_no_current_position));
            }
        }
    }

    protected int getIconResId()
    {
        return R.drawable.statusbar_hermes;
    }
}
