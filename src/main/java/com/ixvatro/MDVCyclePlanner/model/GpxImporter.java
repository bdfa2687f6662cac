/*
 * Turns a GPX file picked through a content URI into a Trip. The bytes are read into memory,
 * parsed with a capped track-point count and checked against the configured accepted bounds; the
 * first trip of the first GPX becomes the result. One shared instance holds the Context used for
 * the content resolver, the toast and the trip manager started during import. A failure while
 * reading or parsing reaches the caller as the thrown exception, while a file that is rejected
 * without an error gives null.
 */
package com.ixvatro.MDVCyclePlanner.model;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.gpx.GPXFileParser;
import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.exception.GPXException;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

public class GpxImporter {

    private static GpxImporter instance;

    private Context context;

    private GpxImporter(Context context){
        this.context = context;
    }

    /**
     * The first call's Context is kept; later calls get the same instance whatever Context they
     * pass.
     */
    public static GpxImporter getInstance(Context context){
        if(instance == null){
            instance = new GpxImporter(context);
        }

        return instance;
    }

    public Trip importGPXAsTrip(Uri fileUri) throws Exception {

        Trip trip = null;

        if (ContentResolver.SCHEME_CONTENT.equals(fileUri.getScheme())) {
            try {
                ContentResolver cr = context.getContentResolver();
                InputStream is = cr.openInputStream(fileUri);

                if (is == null) return null;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                try {
                    while ((n = is.read(buf, 0, buf.length)) != -1) {
                        baos.write(buf, 0, n);
                    }
                } finally {
                    is.close();
                }
                baos.flush();
                byte[] data = baos.toByteArray();

                // pre-check number of trackpoints
                GPXFileParser parser = new GPXFileParser(false, ((CyclePlannerConfig)AppConfig.getInstance()).GPXImport_AcceptedBounds);

                // This is a static field, so the cap of 10000 also holds for any parser created
                // afterwards.
                GPXFileParser.MAX_NUMBEROF_TRACKPOINTS = 10000;
                parser.parseGPX(data);

                if (!(parser.getGPXList().size() > 0)) {
                    throw (new GPXException(2,
                            "Unexpected error while parsing."));
                }

                // check if GPX is in ACCEPTED_AREA_BOUNDS
                if (!(parser.isGPXTrackInBoundingBox())) {
                    Toast.makeText(context.getApplicationContext(), R.string.gpx_track_not_in_bounds, Toast.LENGTH_SHORT).show();
                    return null;
                }
                // Starts a DefaultPersistentTripManager's background init; the instance itself is
                // not kept.
                new DefaultPersistentTripManager(context, null, null).initAsync();

                GPX gpx = parser.getGPXList().get(0);
                List<Trip> gpxTrips = gpx.toTrips();

                if (gpxTrips.size() != 0) {
                    trip = gpxTrips.get(0);
                } else {
                    return null;
                }

                // add MOT type to trip
                for (PartialTrip partialTrip : trip.getPartialTrips()) {
                    partialTrip.setMot(107);
                }

            } catch (Exception e) {
                throw (e);
            }
        }
        return trip;
    }

}
