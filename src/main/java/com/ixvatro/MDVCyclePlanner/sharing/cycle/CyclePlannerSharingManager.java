/*
 * Builds the lists of share targets offered for a trip and for its GPX track. Each provider is
 * created by class name through reflection and receives the manager's context. Trip providers come
 * in a fixed order: email first, then SMS and WhatsApp only when the app config enables multiple
 * share providers.
 */
package com.ixvatro.MDVCyclePlanner.sharing.cycle;

import android.content.Context;

import com.ixvatro.MDVCyclePlanner.sharing.gpx.ShareableGpxProvider;
import com.ixvatro.common.sharing.SharingManager;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.sharing.trips.ShareableTripProvider;

import java.util.ArrayList;

public class CyclePlannerSharingManager extends SharingManager {
    public CyclePlannerSharingManager(Context context) {
        super(context);
    }

    public ArrayList<ShareableTripProvider> getSharableTripProviders() {
        ArrayList<ShareableTripProvider> tripProviders = new ArrayList<ShareableTripProvider>();
        // If any reflective creation fails, the rest of the try block is skipped, so the list
        // keeps only the providers added before the failure. The exception is only printed.
        try {
            ShareableTripProvider cycleEmail = (ShareableTripProvider)Class.forName("com.ixvatro.MDVCyclePlanner.sharing.cycle.CycleEmailProvider").newInstance();
            cycleEmail.setContext(context);
            tripProviders.add(cycleEmail);

            if (AppConfig.getInstance().CyclePlanner_MultipleShareProviders){
                ShareableTripProvider cycleSMS = (ShareableTripProvider)Class.forName("com.ixvatro.MDVCyclePlanner.sharing.cycle.CycleSMSProvider").newInstance();
                cycleSMS.setContext(context);
                tripProviders.add(cycleSMS);

                // WhatsApp is offered only when appInstalledOrNot reports the com.whatsapp
                // package, which is the same package the WhatsApp provider's intent targets.
                boolean isWhatsAppInstalled = appInstalledOrNot("com.whatsapp",context);
                if (isWhatsAppInstalled) {
                    ShareableTripProvider cycleWhatsApp = (ShareableTripProvider)Class.forName("com.ixvatro.MDVCyclePlanner.sharing.cycle.CycleWhatsAppProvider").newInstance();
                    cycleWhatsApp.setContext(context);
                    tripProviders.add(cycleWhatsApp);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return tripProviders;
    }

    /**
     * Returns a list holding the default GPX provider, or an empty list if creating it fails.
     */
    public ArrayList<ShareableGpxProvider> getSharableGPXTrackProviders() {
        ArrayList<ShareableGpxProvider> gpxProviders = new ArrayList<ShareableGpxProvider>();
        try {
            ShareableGpxProvider gpxProviderFile = (ShareableGpxProvider) Class.forName("com.ixvatro.MDVCyclePlanner.sharing.gpx.GpxDefaultProvider").newInstance();
            gpxProviderFile.setContext(context);
            gpxProviders.add(gpxProviderFile);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return gpxProviders;
    }
}
