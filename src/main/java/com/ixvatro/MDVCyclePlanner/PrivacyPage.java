/*
 * Shows the privacy page from the configured URL when it is reachable, otherwise a copy cached on
 * the device. onCreate starts InternetCheck, which sends a HEAD request off the main thread; its
 * result comes back on the main thread in onInternetCheckComplete. When the page answers,
 * TryUpdateCache downloads it into a private file while the WebView loads it live; when not,
 * displayBackupPage loads that file or leaves the screen if none was stored yet. The file name
 * depends on the device language, so each language keeps its own copy.
 */
package com.ixvatro.MDVCyclePlanner;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class PrivacyPage extends Activity {

    private WebView webView;
    private String address;

    // Filename depends on the display language
    public String generateFilename() {
        Locale locale = Locale.getDefault();
        String language = locale.getDisplayLanguage();
        return "privacy_" + language + ".html";
    }

    private void displayBackupPage() {
        // This is the directory openFileOutput writes to, so it finds the copy saved by
        // TryUpdateCache.
        File file = new File(getApplicationInfo().dataDir + "/files/" + generateFilename());
        if (file.exists()) {
            webView.loadUrl("file:///" + file.getAbsolutePath());
        } else {
            // Without a cached copy there is nothing to show, so the page closes.
            onBackPressed();
        }
    }

    private void displayWebPage() {
        if (address != null && !address.isEmpty()) {
            webView.loadUrl(address);
        } else {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.privacy_page);
        webView = (WebView) findViewById(R.id.privacy_web_view);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setUpWebViewDefaults(webView);

        address = CyclePlannerConfig.getInstance().Privacy_URL;

        new InternetCheck().execute();
    }

    private void onInternetCheckComplete(Boolean connected) {
        // The cache refresh runs in the background alongside the live load, so the next offline
        // visit shows this version.
        if (connected) {
            new TryUpdateCache().execute(address);
            displayWebPage();
        } else {
            displayBackupPage();
        }
    }

    private void setUpWebViewDefaults(WebView webView) {
        WebSettings settings = webView.getSettings();

        // Enable Javascript
        settings.setJavaScriptEnabled(true);

        // Use WideViewport and Zoom out if there is no viewport defined
       settings.setUseWideViewPort(true);
       settings.setLoadWithOverviewMode(true);

       // Enable pinch to zoom without the zoom buttons
       settings.setBuiltInZoomControls(true);

        // Hide the zoom controls
        settings.setDisplayZoomControls(false);

        // Web view debugging only in debuggable builds
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        webView.setWebViewClient(new WebViewClient());
    }

    private class InternetCheck extends AsyncTask<Void,Void,Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // The default Privacy_URL is empty, which makes new URL throw
                // MalformedURLException, an IOException, so the result is false and the cached
                // copy is used.
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setConnectTimeout(1000);
                connection.setReadTimeout(1000);
                connection.setRequestMethod("HEAD");
                int responseCode = connection.getResponseCode();
                // Only 200 counts as reachable; a redirect or error status, or no answer within
                // one second, falls back to the cache.
                return (responseCode == HttpURLConnection.HTTP_OK);
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            onInternetCheckComplete(connected);
        }
    }

    private class TryUpdateCache extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);

                File file = new File(generateFilename());
                file.mkdirs();

                // The whole body is read before the output file is opened, so a failed download
                // leaves the previous cached copy in place.
                InputStream inputStream = url.openConnection().getInputStream();
                StringBuilder builder = new StringBuilder();
                // Closing the reader closes the connection's stream, also when a read fails.
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
                    String line;
                    while((line = bufferedReader.readLine()) != null){
                        builder.append(line);
                        // Each line is ended with a newline, so mixed line endings are stored as
                        // newlines.
                        builder.append('\n');
                    }
                }

                OutputStreamWriter outputStreamWriter =
                        new OutputStreamWriter(getApplicationContext().openFileOutput(generateFilename(), MODE_PRIVATE));
                outputStreamWriter.write(builder.toString());
                outputStreamWriter.close();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            return null;
        }
    }

}
