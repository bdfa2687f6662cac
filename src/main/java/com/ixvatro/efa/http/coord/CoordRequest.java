/*
 * Searches for objects around a location's coordinate using XML_COORD_REQUEST. Callers add
 * numbered type/radius filters, POI hierarchies or vehicle-sharing parameters to the base class's
 * additional-parameter map; generateUrl joins these with the coordinate, the result limit and the
 * coordinate format. start() sends the request with this object as its HTTP listener, and each
 * reply is parsed by a handler class from config into foundMatches. Only parser content updates
 * and completed responses reach the outer listener; HTTP aborts and content updates stop here.
 */
package com.ixvatro.efa.http.coord;

import android.content.Context;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashMap;

public class CoordRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {

    /**
     * Values for the type_N parameter that addFilter and addHierarchy write.
     */
    public static final String TYPE_POI_POINT = "POI_POINT";
    public static final String TYPE_POI_AREA = "POI_AREA";
    public static final String TYPE_STOP = "STOP";
    public static final String TYPE_STREETNAME = "STREETNAME";
    public static final String TYPE_STREET = "STREET";
    public static final String TYPE_ANY_POI = "ANY_POI";
    public static final String TYPE_ANY_STOP = "ANY_STOP";
    public static final String TYPE_GIS_POINT = "GIS_POINT";
    public static final String TYPE_GIS_AREA = "GIS_AREA";
    public static final String TYPE_ENTRANCE = "ENTRANCE";
    public static final String TYPE_BUS_POINT = "BUS_POINT";
    public static final String TYPE_CALL_A_BIKE = "CALL_A_BIKE";



    public static final String TYPE_VEHICLESHARING_BIKE = "bike";
    public static final String TYPE_VEHICLESHARING_CAR = "car";
    
    private final Context context;
    private final Odv odv;
    /**
     * The same radius goes into every numbered filter and into the vehicle-sharing coordRadius.
     */
    private final int radius;
    private final IHttpListener listener;
    private CoordResponseHandler handler;
    /**
     * Handed to each handler that is created, so parsed objects land in this list, which
     * getFoundMatches returns as is.
     */
    private final ArrayList<Odv> foundMatches = new ArrayList<>();
    
    /**
     * Gives each filter or hierarchy a 1-based suffix; addFilter and addHierarchy share it, so
     * their keys never collide.
     */
    private int numberOfFilters;
    
    private String coordOutputFormat = AppConfig.getInstance().Map_Name;
    /**
     * Sent as the max parameter; it is 50 unless setMaxObjectNum changes it.
     */
    private int maxObjectNum = 50;
    private boolean ignorePermanentAdditionalParameters = false;
    
    public CoordRequest(Odv odv, int radius, IHttpListener listener, Context context) {
        super(null);
        
        this.odv = odv;
        this.radius = radius;
        this.listener = listener;
        this.context = context;
        
        // A fresh map is installed here so that the add methods can put keys into
        // getAdditionalParameters right away.
        setAdditionalParameters(new HashMap<>());
    }
    
    @Override
    public void abort() {
        super.abort();
        if (handler != null) {
            handler.abort();
        }
    }
    
    /**
     * For example, with radius 500 the first call with TYPE_STOP stores type_1=STOP and
     * radius_1=500, and the next call uses the suffix _2.
     */
    public void addFilter(String type) {
        numberOfFilters++;
        getAdditionalParameters().put("type_" + numberOfFilters, type);
        getAdditionalParameters().put("radius_" + numberOfFilters, radius + "");
    }
    
    public void addFilter(String type, String inclDrawClasses) {
        numberOfFilters++;
        getAdditionalParameters().put("type_" + numberOfFilters, type);
        getAdditionalParameters().put("radius_" + numberOfFilters, radius + "");
        getAdditionalParameters().put("inclDrawClasses_" + numberOfFilters, inclDrawClasses);
    }
    
    public void addFilter(String type, String inclDrawClasses, String exclLayers) {
        numberOfFilters++;
        getAdditionalParameters().put("type_" + numberOfFilters, type);
        getAdditionalParameters().put("radius_" + numberOfFilters, radius + "");
        getAdditionalParameters().put("inclDrawClasses_" + numberOfFilters, inclDrawClasses);
        
        // Unlike inclDrawClasses, exclLayers is stored only when it is non-empty.
        if (exclLayers != null && exclLayers.length() > 0) {
            getAdditionalParameters().put("exclLayers_" + numberOfFilters, exclLayers);
        }
    }
    
    public void addHierarchy(String type, String inclPOIH) {
        numberOfFilters++;
        getAdditionalParameters().put("type_" + numberOfFilters, type);
        getAdditionalParameters().put("radius_" + numberOfFilters, String.valueOf(radius));
        getAdditionalParameters().put("inclPOIH_" + numberOfFilters, inclPOIH);
    }

    /**
     * These keys are not numbered, so a second call overwrites them; a null filter leaves vehSF
     * unset, or keeps any earlier value. coordRadius is x, y, map name and radius joined by
     * encoded colons: x 100, y 200, radius 500 gives "100%3A200%3A<map>%3A500".
     */
    public void addVehicleSharing(String filter) {
        if(filter!=null)
            getAdditionalParameters().put("vehSF", filter);
        getAdditionalParameters().put("vehSR","1");
        getAdditionalParameters().put("vehSM","RADIAL");    // Sharing Mode
        getAdditionalParameters().put("vehSpec","1");    // fetch specifications of found vehicles (0/1)
        getAdditionalParameters().put("vehAvail","1");    // fetch availability state of found vehicles (0/1)
        getAdditionalParameters().put("vehAtStation","1"); // fetch only station based vehicles (0/1)
        getAdditionalParameters().put("coordRadius",odv.getCoordX() + "%3A" + odv.getCoordY() + "%3A" + odv.getMapName() + "%3A" + radius);    // define Location to search
    }

    @Override
    public String generateUrl() {
        String key = ProfileManager.getInstance().getActiveEfaKey();
        
        // zusammensetzen der URL
        String baseUrl;
        // Same lookup order as the detail request: the request's EFA settings first, then the
        // active profile's config.
        baseUrl = null;
        if (getEfa() != null) {
            baseUrl = getEfa().CoordRequest_BaseUrl;
            if (baseUrl == null) {
                baseUrl = getEfa().BaseUrl;
            }
        }
        
        if (baseUrl == null) {
            baseUrl = AppConfig.getInstance().EfaConfigs.get(key).CoordRequest_BaseUrl;
        }
        
        if (baseUrl == null) {
            baseUrl = AppConfig.getInstance().EfaConfigs.get(key).BaseUrl;
        }
        
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        
        String url = baseUrl;
        url += "XML_COORD_REQUEST?";
        
        // Sprache einstellen
        url += "language=";

        url += I18n.usedLanguage;

        url += "&";
        
        // Koordinaten angeben
        url += "coord=";
        url += odv.getCoordX();
        url += "%3A";
        url += odv.getCoordY();
        url += "%3A";
        url += odv.getMapName();
        url += "%3A";
        
        // output
        url += "&coordListOutputFormat=STRING";

        // options
        url += "&max=";
        url += maxObjectNum;
        
        url += "&inclFilter=1";
        
        // Koordinaten-Ausgabeformat festlegen
        if (coordOutputFormat != null) {
            url += "&coordOutputFormat=" + coordOutputFormat;
        }
        
        // zusaetliche Parameter...
        String additionalParameterString = generateAdditionalParameterString();
        
        if (additionalParameterString != null && additionalParameterString.length() > 0) {
            url += "&";
            url += additionalParameterString;
        }
        
        // ...plus eventuelle schon voreingestellte Parameter
        String additionalParameters = AppConfig.getInstance().EfaConfigs.get(key).CoordRequest_AdditionalParameters;
        
        // Preset profile parameters are appended last unless
        // setIgnorePermanentAdditionalParameters(true) was called.
        if (additionalParameters != null && ignorePermanentAdditionalParameters == false) {
            if (!additionalParameters.startsWith("&")) {
                url += "&";
            }
            
            url += additionalParameters;
        }
        
        return url;
    }
    
    @SuppressWarnings("unused")
    public synchronized ArrayList<Odv> getFoundMatches() {
        return foundMatches;
    }
    
    public int getMaxObjectNum() {
        return maxObjectNum;
    }
    
    public boolean isIgnorePermanentAdditionalParameters() {
        return ignorePermanentAdditionalParameters;
    }
    
    /**
     * HTTP aborts are not passed on, so the listener gets no call when the request fails.
     */
    @Override
    public void onAborted(HttpRequest sender) {
        // nothing to do here
    }
    
    @Override
    public void onContentUpdate(HttpRequest sender) {
        // nothing to do here
    }
    
    @Override
    public void onContentUpdate(Object caller, Object data) {
        if (caller instanceof CoordResponseHandler && listener != null) {
            listener.onContentUpdate(this);
        }
    }
    
    @Override
    public void onResponseReceived(HttpRequest result) {
        if (!isActive()) {
            return;
        }
        
        // Parser
        try {
            // Same reflection rule as the detail request: the configured class needs an
            // (ArrayList, LiveUpdateListener, Context) constructor, and any failure falls back to
            // the plain handler.
            handler = (CoordResponseHandler) Class.forName(AppConfig.getInstance().CoordRequest_ResponseHandler).getConstructor(ArrayList.class, LiveUpdateListener.class, Context.class).newInstance(foundMatches, this, context);
        }
        catch (Exception e) {
            handler = new CoordResponseHandler(foundMatches, this, context);
        }
        // The base class's live listener is also attached to the handler.
        handler.setLiveListener(getLiveListener());
        
        try {
            // Parse errors are only printed; if the handler is still active, the listener is still
            // told, with whatever foundMatches holds.
            parseXmlResponse(result.getInputStream(), handler);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (!handler.isActive()) {
            return;
        }
        
        // Antwort weitergeben
        if (listener != null) {
            listener.onResponseReceived(this);
        }
    }
    
    public void setCoordOutputFormat(String coordOutputFormat) {
        this.coordOutputFormat = coordOutputFormat;
    }
    
    public void setIgnorePermanentAdditionalParameters(boolean ignorePermanentAdditionalParameters) {
        this.ignorePermanentAdditionalParameters = ignorePermanentAdditionalParameters;
    }
    
    public void setMaxObjectNum(int maxObjectNum) {
        this.maxObjectNum = maxObjectNum;
    }
    
    @Override
    public void start() {
        String url = generateUrl();
        
        // Set before sending, so this request's reply passes the isActive check.
        setActive(true);
        request(url, false, this);
    }

    public void resetResponseHandler() {
        // Drops the reference so a later abort() no longer reaches the old handler; the next
        // response creates a new one anyway.
        handler=null;
    }

}
