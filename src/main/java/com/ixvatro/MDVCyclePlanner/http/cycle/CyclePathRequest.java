/*
 * Runs an HTTP GET for a cycle path, parses the body into a Jackson JsonNode tree and reports to a
 * listener. start builds the URL and marks the request active. onResponseReceived parses into
 * rootNode, then calls the parseJsonResponse hook that subclasses override, and only then notifies
 * the listener. Aborts are retried up to three times while the request is still active.
 */
package com.ixvatro.MDVCyclePlanner.http.cycle;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;

import java.net.SocketException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Request for cycle paths.
 */
public class CyclePathRequest extends HttpGetRequest implements IHttpListener {

    //<editor-fold desc="private fields">
    protected String id = "-1";
    // extension
    private String extension = "json";
    // http listener
    private IHttpListener listener;
    // retries
    private int retries = 0;

    protected JsonNode rootNode =null;
    ObjectMapper mapper = new ObjectMapper();

    //</editor-fold>

    public CyclePathRequest(IHttpListener listener, String id) {
        this.listener = listener;
        this.id = id;
    }

    @Override
    public void onAborted(HttpRequest request) {
        // Retry
        if(isActive()) {
            // With retries starting at 0, the request is re-sent on the first three aborts; the
            // fourth abort falls through and is passed to the listener together with the return
            // code.
            if(retries<3) {
                retries++;
                String url = generateUrl();
                setActive(true);
                HttpRequest.request(url, this);
                return;
            }
        }

        setReturnCode(request.getReturnCode());
        if (listener != null)
            listener.onAborted(this);

    }

    @Override
    public void onContentUpdate(HttpRequest request) {

    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        try {
            // Any failure while reading or parsing is logged with the base URL, rootNode is
            // cleared and the listener gets onAborted; nothing is retried on this path.
            rootNode = mapper.readValue(request.getInputStream(), JsonNode.class);

            if(rootNode==null) {
                listener.onAborted(request);
                return;
            }

            // Do parsing
            parseJsonResponse();

            listener.onResponseReceived(this);

        } catch (SocketException ex) {
            // Something went wrong.
            rootNode = null;
            MDVLogger.e("CyclePathRequest", "Processing failed of url: " + request.getBaseUrl(), ex);
            listener.onAborted(request);
        } catch (Exception ex) {
            ex.printStackTrace();

            rootNode = null;
            MDVLogger.e("CyclePathRequest", "Processing failed of url: " + request.getBaseUrl(), ex);
            listener.onAborted(request);
        }
    }

    @Override
    public String generateUrl() {
        StringBuffer sb = new StringBuffer();
        String baseUrl = AppConfig.getInstance().CyclePaths_BaseUrl;
        sb.append(baseUrl.endsWith("/") ? baseUrl : (baseUrl + "/"));

        // An id of "-1" leaves only the base URL; otherwise the id and extension are appended, so
        // a base ending in "paths" with id "7" ends in "paths/7.json".
        if (!id.equals("-1"))
            sb.append(id).append(".").append(extension);

        return sb.toString();
    }

    @Override
    public void start() {
        String url = generateUrl();
        setActive(true);
        HttpRequest.request(url, this);
    }

    protected void parseJsonResponse() {} //empty by default


}
