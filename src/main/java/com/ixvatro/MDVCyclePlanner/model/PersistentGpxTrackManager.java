/*
 * Keeps GPX tracks on app-specific external storage and mirrors them in an in-memory list. Each
 * track has its own folder named by its id, holding <id>.gpx. The constructor starts a thread that
 * checks the storage state captured when the object was created, sets the availability flags and
 * loads every stored track into the list. Saves and deletes update both the disk and the list, and
 * listing returns a sorted copy rather than the live list.
 */
package com.ixvatro.MDVCyclePlanner.model;

import android.content.Context;
import android.os.Environment;

import com.ixvatro.common.gpx.GPXFileWriter;
import com.ixvatro.common.gpx.GPXManager;
import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.exception.GPXException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PersistentGpxTrackManager {

    private Context context;

    // Filled by the listing thread while the UI thread lists and saves tracks.
    private CopyOnWriteArrayList<PersistentGpxTrack> persistentGpxTracks = new CopyOnWriteArrayList<PersistentGpxTrack>();

    /**
     * Read once when the object is built; init only interprets this snapshot, so later mounts or
     * unmounts are not seen.
     */
    private final String state = Environment.getExternalStorageState();
    /**
     * Both flags stay false until the background init has run, and saveGpxTrackLocally checks the
     * write flag.
     */
    private boolean isExternalStorageAvailable = false;
    private boolean isExternalStorageWriteable = false;
    private File baseDir;

    public PersistentGpxTrackManager(Context context){
        this.context = context;
        this.baseDir = new File(getContext().getExternalFilesDir(null), "persistentGpxTracks");

        initAsync();
    }

    /**
     * Deletes the files directly inside the track folder, then the folder. If the folder is
     * missing, or cannot be deleted because a subfolder is left in it, false is returned and the
     * list is not touched.
     */
    public boolean deleteGpxTrackLocally(PersistentGpxTrack persistentGpxTrack) {
        File folder = new File(baseDir, persistentGpxTrack.getId());

        if (folder.exists()) {
            for (File file : folder.listFiles()) {
                file.delete();
            }

            if (folder.delete()) {
                persistentGpxTracks.remove(persistentGpxTrack);
            } else {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    private Context getContext(){
        return this.context;
    }

    private void initAsync(){

        new Thread(){
            public void run() {
                init();
            }
        }.start();
    }

    private void init(){
        // find out if external storage is writable
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            isExternalStorageAvailable = isExternalStorageWriteable = true;
        } else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            isExternalStorageAvailable = true;
            isExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            isExternalStorageAvailable = isExternalStorageWriteable = false;
        }

        initGpxTrackListing();
    }

    private void initGpxTrackListing(){
        if(isExternalStorageAvailable) {
            if (baseDir.exists()) {
                GPXManager gpxManager = new GPXManager(getContext());

                // Each subfolder is one track: only the first file ending in .gpx is imported, and
                // its name without .gpx becomes the id, so 1712.gpx gives id 1712.
                for (File dir : baseDir.listFiles()) {
                    List<GPX> gpxList = new ArrayList<GPX>();
                    String id = "";

                    for (File file : dir.listFiles()){
                        if (!file.getName().endsWith(".gpx")) continue;

                        // A file that cannot be opened or parsed leaves gpxList empty, so its
                        // folder is skipped below.
                        try {
                            gpxList = gpxManager.importGPXFile(new FileInputStream(file), null);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (GPXException e) {
                            e.printStackTrace();
                        }

                        id = file.getName().replace(".gpx", "");
                        break;
                    }

                    if(gpxList != null && gpxList.size() != 0) {
                        GPX gpx = gpxList.get(0);
                        // Only the first track of the first GPX is kept for each folder.
                        PersistentGpxTrack persistentGpxTrack = new PersistentGpxTrack(gpx.getTracks().get(0), id);
                        persistentGpxTracks.add(persistentGpxTrack);
                    }
                }
            }
        }
    }

    /**
     * Returns a copy sorted by id read as a long, so 9 comes before 10, unlike text order. An id
     * that is not a number compares as equal to any other id.
     */
    public ArrayList<PersistentGpxTrack> getPersistentGpxTracks(){
        ArrayList<PersistentGpxTrack> out = new ArrayList<PersistentGpxTrack>();

        out.addAll(persistentGpxTracks);
        Collections.sort(out, new Comparator<PersistentGpxTrack>() {
            @Override
            public int compare(PersistentGpxTrack lhs, PersistentGpxTrack rhs) {
                try {
                    long lid = Long.parseLong(lhs.getId());
                    long rid = Long.parseLong(rhs.getId());
                    if (lid < rid) {
                        return -1;
                    } else if (lid > rid) {
                        return 1;
                    } else {
                        return 0;
                    }
                } catch (NumberFormatException ex) {
                    return 0;
                }
            }
        });

        return out;
    }

    /**
     * Writes the track to <baseDir>/<id>/<id>.gpx, adds it to the list and returns false only when
     * the writer fails. When storage is not writable, which includes the time before the
     * background init has run, nothing is written, yet the track is still added and true is
     * returned.
     */
    public boolean saveGpxTrackLocally(PersistentGpxTrack persistentGpxTrack){
        if(isExternalStorageWriteable){
            File dir = new File(baseDir, persistentGpxTrack.getId());
            dir.mkdirs();

            File file = new File(dir, persistentGpxTrack.getId() + ".gpx");

            GPX gpx = new GPX();
            gpx.addTrack(persistentGpxTrack.getGpxTrack());
            gpx.setFilename(persistentGpxTrack.getId());

            GPXFileWriter writer = new GPXFileWriter();

            if(!writer.writeToFile(gpx, file)){
                return false;
            }
        }

        persistentGpxTracks.add(persistentGpxTrack);
        return true;
    }
}
