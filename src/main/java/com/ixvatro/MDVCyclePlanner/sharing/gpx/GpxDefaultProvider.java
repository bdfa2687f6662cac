/*
 * Builds a share intent for a list of saved GPX tracks and opens the system chooser for it.
 * setContext and setGpxTracks must both be called before share, because share reads the context
 * and iterates the track list directly. createContent builds the subject from the track names.
 * share looks for each track's file at <external files dir>/<folderName>/<id>/<id>.gpx and
 * attaches the files it can read. share returns true once the chooser has been started, and false
 * if any step throws.
 */
package com.ixvatro.MDVCyclePlanner.sharing.gpx;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrack;
import com.ixvatro.common.sharing.ShareableContentProvider;
import com.ixvatro.common.sharing.SharedFileProvider;

import java.io.File;
import java.util.List;

public class GpxDefaultProvider implements ShareableGpxProvider {
	
	private Context context;

	private List<PersistentGpxTrack> tracks;
	
	/**
	 * Joins the non-empty track names, each followed by a space. For example, names "Ride", null,
	 * "" and "Loop" give "Ride Loop ". It returns null only for a null or empty list; if every
	 * name is skipped it returns "".
	 */
	private String createContent(){
		if(tracks == null || tracks.size() == 0){
			return null;
		}
		
		String name = "";
		
		
		for (PersistentGpxTrack track : tracks){
			if(track.getGpxTrack() == null){
				continue;
			}
			if(track.getGpxTrack().getName() == null){
				continue;
			}
			if(track.getGpxTrack().getName().equals("")){
				continue;
			}
			name = name + track.getGpxTrack().getName() + " ";
		}
		return name;
	}

	public Context getContext() {
		return context;
	}

	public List<PersistentGpxTrack> getTracks() {
		return tracks;
	}

	@Override
	public ShareableContentProvider.ShareableContentProviderType getType() {
		
		return ShareableContentProvider.ShareableContentProviderType.ShareTripEmail;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public boolean share() {
		// With no argument, tracks are looked up in the "persistentGpxTracks" folder.
		return share("persistentGpxTracks");
	}

	@Override
	public boolean share(String folderName) {
		
		try{
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("file/*");
			
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Html.fromHtml(createContent()));
			
			// The folder is resolved under the app-specific external files directory;
			// getExternalFilesDir(null) gives its root.
			File fileStorage = new File(getContext().getExternalFilesDir(null),folderName);
			
			for (PersistentGpxTrack track : tracks){
				File trackFile = new File(fileStorage, track.getId() + "/" + track.getId() + ".gpx");
				// Tracks whose file is missing or unreadable are skipped silently, so the intent
				// can end up with no attachment.
				if(!trackFile.exists() || !trackFile.canRead()){
					continue;
				}
				// putExtra replaces an earlier value under the same key, so only the last readable
				// track file remains in EXTRA_STREAM when several tracks qualify.
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, SharedFileProvider.getUriForFile(getContext(), trackFile));
			}
			
			context.startActivity(Intent.createChooser(emailIntent, ""));
		
			return true;
			
		}
		catch (Exception e){
			// Any failure while building or launching the intent falls through to return false.
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	public void setGpxTracks(List<PersistentGpxTrack> tracks) {
		this.tracks = tracks; 
		
	}

	@Override
	public boolean areMultipleGPXSupported() {
		
		return false;
	}
}
