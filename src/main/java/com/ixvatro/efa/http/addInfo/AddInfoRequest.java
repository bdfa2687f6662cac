/*
 * Builds and sends a GET request to the active profile's XML_ADDINFO_REQUEST service, then parses
 * the reply into a list of notes. start() builds the URL from profile config, the current date,
 * the info-ID filters, the coordinate format and any extra parameters, marks the request active
 * and sends it with this object as its own HTTP listener. onResponseReceived parses the stream
 * with an AddInfoResponseHandler that writes into the shared notes list, then passes this request
 * on to the outer listener. abort() stops both the HTTP request and any running parse.
 */
package com.ixvatro.efa.http.addInfo;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Calendar;

public class AddInfoRequest extends HttpGetRequest implements IHttpListener {
    
    /**
     * Created anew for each response and kept only so abort() can stop a parse that is still
     * running.
     */
    private AddInfoResponseHandler handler;
    /**
     * Read from AppConfig when the object is built; if it is null, the coordOutputFormat parameter
     * is left out of the URL.
     */
    private String coordOutputFormat = AppConfig.getInstance().Map_Name;
    private ArrayList<String> filterInfoIds = new ArrayList<>();
    
    private IHttpListener listener = null;
    /**
     * The same list is handed to every handler made in onResponseReceived and is the one getNotes
     * returns, so callers read it after the response is passed on.
     */
    private final ArrayList<Note> notes = new ArrayList<>();
    public AddInfoRequest(IHttpListener l) {
        listener = l;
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
        // zusammensetzen der URL
        String key = ProfileManager.getInstance().getActiveEfaKey();
        String url;
        // The add-info base URL wins over the general BaseUrl; an entry for the active profile key
        // is expected, since it is dereferenced directly.
        url = AppConfig.getInstance().EfaConfigs.get(key).AddInfo_BaseUrl;

        if (url == null) {
            url = AppConfig.getInstance().EfaConfigs.get(key).BaseUrl;
        }
        // The trailing slash makes the service name a path segment of the base URL.
        if (!url.endsWith("/")) {
            url += "/";
        }
        url += "XML_ADDINFO_REQUEST?";
        
        // Sprache einstellen
        url += "language=";

        url += I18n.usedLanguage;
        url += "&";

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added; for example, month index 2, day 5 and year
        // 987 are padded below to "03", "05" and "0987".
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String yearStr = "" + year;
        while (yearStr.length() < 4) {
            yearStr = "0" + yearStr;
        }

        String monthStr = "" + month;
        while (monthStr.length() < 2) {
            monthStr = "0" + monthStr;
        }

        String dayString = "" + day;
        while (dayString.length() < 2) {
            dayString = "0" + dayString;
        }

        // Each of these three config flags works on its own and adds a filter with the date
        // written as DD-MM-YYYY.
        if(AppConfig.getInstance().AddInfoRequest_UseCurrentDatePublicatedFilter) {
            url += "filterDatePublication="+dayString+"-"+monthStr+"-"+yearStr+"&";
        }

        if(AppConfig.getInstance().AddInfoRequest_UseCurrentDateValidFilter) {
            url += "filterDateValid="+dayString+"-"+monthStr+"-"+yearStr+"&";
        }

        if(AppConfig.getInstance().AddInfoRequest_UseSeparateValidIntervalFilter) {
            url += "filterValidIntervalStart="+dayString+"-"+monthStr+"-"+yearStr+"&";

            // The interval ends on the same day and month one year later, padded to four digits
            // like the start year.
            String yearOneAddStr = "" + (year+1);
            while (yearOneAddStr.length() < 4) {
                yearOneAddStr = "0" + yearOneAddStr;
            }

            url += "filterValidIntervalEnd="+dayString+"-"+monthStr+"-"+yearOneAddStr+"&";
        }

        // This parameter is always present and ends without "&", so every later parameter adds its
        // own leading "&".
        url += "filterPublicationStatus=current";

        for (int i = 0; i < filterInfoIds.size(); i++) {
            // The same key repeats once for each ID; an empty list adds nothing.
            url += "&filterInfoID=" + filterInfoIds.get(i);
        }
        
        // Koordinaten-Ausgabeformat festlegen
        if (coordOutputFormat != null) {
            url += "&coordOutputFormat=" + coordOutputFormat;
        }
        String additionalParameterString = generateAdditionalParameterString();
        
        // Parameters from the base class's additional-parameter string are appended only when that
        // string is non-empty.
        if (additionalParameterString != null && additionalParameterString.length() > 0) {
            url += "&";
            url += additionalParameterString;
        }
        
        // eventuelle schon voreingestellte Parameter mit anfuegen
        String additionalParameters = AppConfig.getInstance().EfaConfigs.get(key).AddInfo_AdditionalParameters;
        
        if (additionalParameters != null) {
            // Preset profile parameters go last, and a separator is added only if they don't
            // already start with "&".
            if (!additionalParameters.startsWith("&")) {
                url += "&";
            }
            
            url += additionalParameters;
        }
        
        return url;
    }
    
    public ArrayList<Note> getNotes() {
        return notes;
    }
    
    @Override
    public void onAborted(HttpRequest sender) {
        // Fehlercode uebernehmen und weitergeben
        setReturnCode(sender.getReturnCode());
        if (listener != null) {
            listener.onAborted(this);
        }
    }
    
    @Override
    public void onContentUpdate(HttpRequest sender) {
        if (listener != null) {
            listener.onContentUpdate(this);
        }
    }
    
    @Override
    public void onResponseReceived(HttpRequest result) {
        // A response that arrives after abort() or before start() is ignored.
        if (!isActive()) {
            return;
        }
        
        // Parser
        handler = new AddInfoResponseHandler(notes);
        handler.setLiveListener(getLiveListener());
        
        long startTime = System.currentTimeMillis();
        parseXmlResponse(result.getInputStream(), handler);
        // If the handler was aborted during parsing, the listener is not told and the timing is
        // not logged.
        if (!handler.isActive()) {
            return;
        }
        long endTime = System.currentTimeMillis();
        Log.v("AddInfoRequest", "Parsing took " + (endTime - startTime) + "ms.");
        
        // Antwort weitergeben
        if (listener != null) {
            listener.onResponseReceived(this);
        }
    }
    
    @Override
    public void start() {
        String url = generateUrl();
        
        // Marking the request active before sending it lets onResponseReceived pass its isActive
        // check.
        setActive(true);
        request(url, false, this);
    }

    public ArrayList<String> getFilterInfoIds() {
        return filterInfoIds;
    }

    public void setFilterInfoIds(ArrayList<String> filterInfoIds) {
        // A null argument clears the current list, while a non-null one replaces the reference, so
        // later changes the caller makes to that list show up in the URL.
        if(filterInfoIds == null) {
            this.filterInfoIds.clear();
        } else {
            this.filterInfoIds = filterInfoIds;
        }
    }
}
