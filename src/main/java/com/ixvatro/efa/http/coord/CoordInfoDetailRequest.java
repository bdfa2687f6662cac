/*
 * Fetches vehicle-sharing details for a single location (Odv) through an XML_COORD_REQUEST of type
 * VEHICLEDETAIL. generateUrl picks a base URL, adds fixed vehicle parameters and a SharingRefId
 * built from the location's coordinate details or its foreign key. When the reply arrives, a
 * response handler whose class is named in AppConfig parses it into a temporary list, and the
 * first entry becomes the result. Parser updates and aborts are passed on to the listener, with
 * this request as the sender.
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

import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.ArrayList;

public class CoordInfoDetailRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {
    private final Context context;
    private final Odv odv;
    private final IHttpListener listener;
    private CoordResponseHandler handler;
    /**
     * Stays null until a parsed response yields at least one location.
     */
    private Odv resultOdv;
    
    public CoordInfoDetailRequest(Context context, Odv odv, IHttpListener listener) {
        super(null);
        
        this.context = context;
        this.odv = odv;
        this.listener = listener;
    }
    
    @Override
    public void abort() {
        super.abort();
        if (handler != null) {
            handler.abort();
        }
    }
    
    @Override
    public String generateUrl() {  
        
        String key = ProfileManager.getInstance().getActiveEfaKey();
        
        // zusammensetzen der URL
        String baseUrl;

        // Lookup order: the request's own EFA CoordRequest_BaseUrl, then that EFA's BaseUrl, then
        // the active profile's CoordRequest_BaseUrl, then the profile's BaseUrl.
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
        url += "vehDetail=";
        url += "&coordReqType=VEHICLEDETAIL";
        url += "&vehLocType1=STATION";
        url += "&vehSM=ID";
        url += "&vehSpec=1";
        url += "&vehAtStation=1";
        url += "&vehAvail=1";
        url += "&";
        url += "SharingRefId=";
        
        // With coordinate details the reference is ID, provider ID and operating-area ID joined by
        // "%3A", an encoded colon (ID 12, provider 3, area 7 gives "12%3A3%3A7"); otherwise the
        // URL-encoded foreign key is used, and if both are missing the value stays empty.
        if (odv.getCoordInfoDetails() != null) {
            url += odv.getID();
            url += "%3A";
            url += odv.getCoordInfoDetails().providerID;
            url += "%3A";
            url += odv.getCoordInfoDetails().operatingAreaID;
        } else if (odv.getForeignKey() != null) {
            url += URLEncoder.encode(odv.getForeignKey());
        }
        
        // ...plus zusaetzliche Parameter
        String additionalParameterString = generateAdditionalParameterString();
        
        // Unlike the other request types, no preset profile parameters are appended here.
        if (additionalParameterString != null && additionalParameterString.length() > 0) {
            url += "&";
            url += additionalParameterString;
        }
        
        return url;
    }
    
    public Odv getResultOdv() {
        return resultOdv;
    }
    
    /**
     * An abort is passed on, so the listener stops waiting. HTTP content updates are not; only
     * parser updates reach the listener, through onContentUpdate(Object, Object).
     */
    @Override
    public void onAborted(HttpRequest sender) {
        if (listener != null) {
            listener.onAborted(this);
        }
    }
    
    @Override
    public void onContentUpdate(HttpRequest sender) {
        // nothing to do here
    }
    
    @Override
    public void onContentUpdate(Object caller, Object data) {
        // Only updates raised by a CoordResponseHandler are passed on; updates from other callers
        // are dropped.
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
        ArrayList<Odv> stops = new ArrayList<>();
        
        try {
            // The handler class named in config must have an (ArrayList, LiveUpdateListener,
            // Context) constructor; any failure, including a wrong class type during the cast,
            // falls back to the plain CoordResponseHandler.
            Constructor<?> c = Class.forName(AppConfig.getInstance().CoordRequest_ResponseHandler).getConstructor(ArrayList.class, LiveUpdateListener.class, Context.class);
            
            handler = (CoordResponseHandler) c.newInstance(stops, this, context);
        }
        catch (Exception e) {
            handler = new CoordResponseHandler(stops, this, context);
        }
        
        // Parse errors are printed and not thrown, so the listener can still be told of a response
        // while resultOdv is null.
        try {
            parseXmlResponse(result.getInputStream(), handler);
            
            if (stops.size() > 0) {
                // Only the first parsed location is kept; any others are discarded.
                resultOdv = stops.get(0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // A handler aborted during parsing means the listener is not told.
        if (!handler.isActive()) {
            return;
        }
        
        // Antwort weitergeben
        if (listener != null) {
            listener.onResponseReceived(this);
        }
    }
    
    @Override
    public void start() {
        String url = generateUrl();
        
        // Set before sending, so onResponseReceived's isActive check passes for this request's
        // reply.
        setActive(true);
        request(url, false, this);
    }
}
