package com.ixvatro.common.commands;

import com.ixvatro.common.ui.views.OverlayView;

/**
 * The host of the overlays: overlays ask it to close them, tell it when their state changes and
 * hand it every action as a command.
 */
public interface OverlayActionListener {

	void onCloseOverlay(OverlayView overlay);

	/**
	 * The overlay's current state (getCurrentState) changed, so the host may lay it out anew.
	 */
	void onOverlayStateChanged(OverlayView overlay);

	/**
	 * The overlay may be null when the command does not come from an overlay, and this may be
	 * called from any thread.
	 */
	void onCommandTriggered(OverlayView overlay, Command command);
}
