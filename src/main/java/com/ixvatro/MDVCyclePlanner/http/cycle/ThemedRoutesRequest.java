/*
 * Fetches the themed-routes list over HTTP GET and fills a list of ThemedRouteInfo records by
 * running the XML body through ThemedRoutesResponseHandler. start marks the request active and
 * sends it. A response that arrives after the request is no longer active is dropped without
 * notifying the listener. The list is filled in place and read through getThemedRouteInfos.
 */
package com.ixvatro.MDVCyclePlanner.http.cycle;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;

import java.util.ArrayList;

/**
 * Loads the list of themed routes as XML:
 *
 * <root>
 * <record>
 *   <routeID>...</routeID>
 *   <lastContentChange>...</lastContentChange>
 *   <lastRouteChange>...</lastRouteChange>
 *   <image>...</image>
 *    ...
 * </record>
 * ...
 * </root>
 */
public class ThemedRoutesRequest  extends HttpGetRequest implements IHttpListener {
    private String url;
    private final IHttpListener listener;
    /**
     * The list is created once and handed to each new handler, so a second response appends to the
     * records already there rather than replacing them.
     */
    private final ArrayList<ThemedRoutesResponseHandler.ThemedRouteInfo> themedRouteInfos = new ArrayList<ThemedRoutesResponseHandler.ThemedRouteInfo>();
    private ThemedRoutesResponseHandler handler;

    public ThemedRoutesRequest(IHttpListener httpListener) {
        this.listener = httpListener;
    }

    public ThemedRoutesRequest(String url, IHttpListener httpListener) {
        this.listener = httpListener;
        this.url = url;
    }

    @Override
    public String generateUrl() {
        StringBuffer sb = new StringBuffer();

        // A URL given to the constructor wins; otherwise the changelog URL from the app
        // configuration is used.
        if (url != null)
            sb.append(url);
        else
            sb.append(AppConfig.getInstance().CyclePaths_ChangelogUrl);
        return sb.toString();
    }

    public ArrayList<ThemedRoutesResponseHandler.ThemedRouteInfo> getThemedRouteInfos() {
        return themedRouteInfos;
    }


    @Override
    public void start() {
        String url = generateUrl();
        setActive(true);
        HttpRequest.request(url, this);
    }

    @Override
    public void onAborted(HttpRequest request) {
        // Aborts are passed straight on with the inner request, without any retries.
        if (listener != null)
            listener.onAborted(request);
    }

    @Override
    public void onContentUpdate(HttpRequest request) {

    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        if (!isActive())
            // Seems that we aborted
            return;

        // Create SAX handler for parsing
        handler = new ThemedRoutesResponseHandler(themedRouteInfos);

        // Read response into byte[]
        byte[] buffer = HttpRequest.readStreamToArray(request.getInputStream());

        // Parse content
        HttpRequest.parseXmlResponse(buffer, handler);

        // Set return code of request
        setReturnCode(request.getReturnCode());

        if (listener != null)
            listener.onResponseReceived(this);

    }


}
