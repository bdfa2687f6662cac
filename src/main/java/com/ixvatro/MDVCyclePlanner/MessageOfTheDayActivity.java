/*
 * Displays a message-of-the-day web page whose URL arrives as an intent extra and closes itself on
 * special links or load errors. The WebViewClient routes navigation: close links finish the
 * activity, mailto links open an email chooser, and other links load in place behind a progress
 * dialog that onPageFinished or onReceivedError dismisses. WebView state is saved and restored
 * across recreation so the page is not reloaded.
 */
package com.ixvatro.MDVCyclePlanner;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class MessageOfTheDayActivity extends AppCompatActivity {

	/**
	 * Intent extra key under which callers must pass the non-empty page URL.
	 */
	public static final String MESSAGE_OF_THE_DAY_URL = "MESSAGE_OF_THE_DAY_URL";
	
	private WebView webView;
	private String url;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_of_the_day);
        webView = (WebView) findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {        	
        	
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both the custom close scheme and links to the motd host end the activity instead
                // of loading.
                if (url.contains("mdv://close") || url.startsWith("http://mdv.motd") || url.startsWith("https://mdv.motd")) {
    				finish();
                    return true;
                } else if (url.startsWith("mailto:")) {
					// The address is the part before any "?", the subject the decoded "subject" value.
					MailTo mailTo = MailTo.parse(url);
					String emailAdr = mailTo.getTo();
					// A mailto link without an address is consumed without opening anything.
					if (emailAdr != null && !"".equals(emailAdr)) {
						Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAdr, null));			
						String emailSubject = mailTo.getSubject();
						if (emailSubject != null && !"".equals(emailSubject)) {
							emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
						}
						startActivity(Intent.createChooser(emailIntent, "Send email..."));
					}
		            return true;
                } else {
                	// Returning false lets the WebView load the link itself; the dialog stays
                	// until the page finishes or fails.
                	showProgressDialog();
                    return false;
                }            	
        	}        	
         	        	
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		hideProgressDialog();
            }

        	@Override
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        		// Any load error closes the activity after removing the dialog.
        		hideProgressDialog();
        		finish();
        	}
        });
        
        
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        
		Bundle bundle = getIntent().getExtras();
        url = bundle.getString(MESSAGE_OF_THE_DAY_URL);
        
		// Without a URL there is nothing to show, so the activity refuses to start.
		if (url == null || "".equals(url)) {
			throw new IllegalArgumentException("Url must not be null or empty");
		}
        
		// On recreation the saved WebView history is restored; only a fresh start clears the cache
		// and loads the URL anew.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.clearCache(true);
	        webView.loadUrl(url);
		}
	}
	
	@Override
	protected void onResume() {		
		super.onResume();		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		webView.saveState(outState);
	}	
	
	public void hideProgressDialog() {
		try {
			if(progressDialog != null) progressDialog.dismiss();
		} catch(Exception e) {
			// Dismissing dialog can cause exceptions so lets ignore!
		}
	}
	
	public void showProgressDialog() {
		String message = getBaseContext().getString(R.string.please_wait_with_dots);
		showProgressDialog(message, null);
	}
	
	/**
	 * Any previous dialog is dismissed first, so at most one is shown; it can be cancelled only
	 * when a cancel listener is supplied.
	 */
	public synchronized void showProgressDialog(String message, final DialogInterface.OnCancelListener cancelListener) {
		hideProgressDialog();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		if(cancelListener != null) {
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(cancelListener);
		}		
		progressDialog.show();
	}	
}
