package com.ixvatro.MDVCyclePlanner.sharing.gpx;

import com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrack;
import com.ixvatro.common.sharing.ShareableContentProvider;

import java.util.List;

/**
 * Shares stored GPX tracks as files.
 */
public interface ShareableGpxProvider extends ShareableContentProvider {

	/**
	 * Shares the tracks' files, looked up as folderName/id/id.gpx in the app's external files
	 * directory, where PersistentGpxTrackManager keeps them (share() uses its folder).
	 */
	boolean share(String folderName);

	void setGpxTracks(List<PersistentGpxTrack> tracks);

	/**
	 * Whether one share can carry more than one track.
	 */
	boolean areMultipleGPXSupported();
}
