/*
 * Fetches a single net path by id and turns its JSON into a PersistentTrip through
 * CyclePathJSONHelper. The result can be read from getPersistentTrip once the listener has been
 * told of the response.
 */
package com.ixvatro.MDVCyclePlanner.http.cycle;

import com.ixvatro.MDVCyclePlanner.model.PersistentTrip;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;

public class NetPathRequest extends CyclePathRequest {

    private PersistentTrip persistentTrip=null;

    public NetPathRequest(IHttpListener listener,String pathId) {
        super(listener,pathId);
    }

    public String generateUrl() {

        String baseUrl = AppConfig.getInstance().CyclePaths_BaseUrl;
        StringBuffer sb = new StringBuffer();

        sb.append(baseUrl);

        // Add netpath request part if not already part of the url
        if(!baseUrl.endsWith("=")) {
            sb.append("XSLT_NETPATH_REQUEST?language=de&coordListOutputFormat=STRING&coordOutputFormatTail=0&pathId=");
        }

        sb.append(id);

        return sb.toString();
    }

    protected void parseJsonResponse() {
        persistentTrip = CyclePathJSONHelper.fromNetPathJSON(rootNode);
    }

    public PersistentTrip getPersistentTrip() {
        return persistentTrip;
    }
}
