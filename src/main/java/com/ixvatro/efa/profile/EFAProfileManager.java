/*
 * Keeps this device's push-notification profile on an EFA profile server in step with the app's
 * stored preferences and notification lines. The server login is the device's Android ID, used as
 * both username and password for Basic auth, and the profile built from it is saved as JSON
 * through ProfileManager. checkProfile decides at start whether to delete, create or register a
 * profile. getAllMonitoredServiceLines refreshes the monitored lines from the server, caches them
 * and marks the matching notification lines. Line changes and profile writes go through one Volley
 * queue, while the two reads block on an AsyncTask worker. Most methods reload efaUserProfile and
 * rebuild baseUrl from the active EFA's config before each call.
 */
package com.ixvatro.efa.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

//This class manages EFA push notifications, registration is used for managing mobile device
//details for Push notification including using device token.
//UserProfile is holder for User details like username, password etc.

public class EFAProfileManager {

	/**
	 * Sent as the Accept header on every request; asks the OData service for plain JSON without
	 * metadata.
	 */
	public final static String HEADER_ACCEPT = "application/json;odata=nometadata;charset=utf-8";
	public static String REGISTRATION_COMPLETED = "REGISTRATION_COMPLETED";
	/**
	 * Preference key holding the serialized EFAUserProfile written by updateEfaUserProfile.
	 */
	public static String PROFILE_EFA_USER = "PROFILE_EFA_USER";
	/**
	 * Preference key holding the JSON list of monitored services, used when the server cannot be
	 * read.
	 */
	public static String PROFILE_EFA_MONITORED_SERVICES = "PROFILE_EFA_MONITORED_SERVICES";
	/**
	 * Tags handed to profileListener so it can tell the registration answer from the device-token
	 * answer; other calls pass null.
	 */
	public static String REQUEST_TYPE_REGISTER = "REQUEST_TYPE_REGISTER";
	public static String REQUEST_TYPE_SEND_DEVICE_TOKEN = "REQUEST_TYPE_SEND_DEVICE_TOKEN";
	public static boolean DEBUG_MODE = false;

	// ######Profile Urls############
	public static String URL_REGISTRATION = "Personalization/Registry/RegisterProfile";
    /**
     * All URLs are relative to baseUrl, which already ends with "/".
     */
    public static String URL_INSERT_MOBIL_DEVICE = "Personalization/Data/MobileDevice";
    public static String URL_PROFILE_CHECK = "Personalization/Data/Profile";
	/**
	 * The Usage 7 filter matches the "7" that startMonitoringLine sends, so only lines added here
	 * are listed.
	 */
	public static String URL_GET_ALL_MONITORED_SERVICE_LINES = "Personalization/Data/Service?$filter=(Usage%20eq%207)";
	public static String URL_ADD_SERVICE_TO_MONITOR = "Personalization/Data/Service";
	public static String URL_BATCH_ADD_SERVICE_TO_MONITOR = "Personalization/Data/$batch";

	/**
	 * Set only by the getInstance overloads that take a listener; the first of them to run fixes
	 * context and listener.
	 */
	private static EFAProfileManager instance;
	/**
	 * The 36 characters getRandomString draws from: ten digits and the lowercase letters.
	 */
	private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";
	/**
	 * Rebuilt from the active EFA's config before each request, so a change of active EFA takes
	 * effect on the next call.
	 */
	private String baseUrl = null;
	/**
	 * Null until one of the methods that reads PROFILE_EFA_USER has run;
	 * sendRegistrationIdToBackend and the line methods use it without loading it.
	 */
	private EFAUserProfile efaUserProfile;
	private final String TAG = "EFAProfileManager";

	/**
	 * Receives the answers for register, the device token, profile creation and deletion.
	 */
	private EFAProfileListener profileListener;
    /**
     * Server list of monitored lines; stopMonitoringLine looks up a line's server ID here, so it
     * must be loaded first.
     */
    protected ArrayList<EFAProfileServiceObject> monitoredServices;
	/**
	 * Set only by the three-argument constructor; showDebugDialog needs it.
	 */
	Activity activity;
	/**
	 * Created on the first send and reused after that.
	 */
	private RequestQueue requestQueue;

	public interface EFAProfileListener {
		/**
		 * requestType is null for every call made with no tag.
		 */
		public void onResponse(JSONObject response, String requestType);

		public void onError(VolleyError error, String requestType);
	}
	
	
	public interface VolleyResponseListener{
		
	}
	
	/**
	 * Per-line results; the line is null when getAllMonitoredServiceLines reports a whole sync,
	 * and the HttpResponse is always null in the calls here.
	 */
	public interface PushNotificationLineSelectionListener{
		public void onError(HttpResponse response, Line line);
		public void onResponse(boolean isMonitored, Line line);
	}
	
	/**
	 * Posts the dialog to the UI thread so it can be called from a worker thread; activity must
	 * not be null.
	 */
	public void showDebugDialog(final String message) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				builder.setMessage(message).setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

				AlertDialog alertDialog = builder.create();
				alertDialog.show();

			}
		});

	}

	/**
	 * Without a singleton this returns a fresh manager with null context and listener that is not
	 * kept, so each such call gets a new object and anything needing context fails on it.
	 */
	public static EFAProfileManager getInstance() {
		if (instance != null)
			return instance;
		else
			return new EFAProfileManager(null, null);
	}

	/**
	 * Once the singleton exists, the arguments of later calls are ignored.
	 */
	public static EFAProfileManager getInstance(Activity activity, Context context,
			EFAProfileListener listener) {
		if (instance == null) {
			instance = new EFAProfileManager(activity, context, listener);
		}

		return instance;
	}
	
	public static EFAProfileManager getInstance(Context context,
			EFAProfileListener listener) {
		if (instance == null) {
			instance = new EFAProfileManager(context, listener);
		}

		return instance;
	}

	/**
	 * Builds count random characters; a count of zero or less gives an empty string.
	 */
	private static String getRandomString(int count) {
		Random random = new Random();

		StringBuilder builder = new StringBuilder();
		while (count-- > 0) {
			int character = random.nextInt(ALLOWED_CHARACTERS.length());
			builder.append(ALLOWED_CHARACTERS.charAt(character));
		}
		return builder.toString();
	}
	
	
	/**
	 * Needed for the Android ID lookup and for creating the Volley queue.
	 */
	Context context;

	private EFAProfileManager(Activity activity, Context context,
			EFAProfileListener listener) {
		this.activity = activity;
		this.context = context;
		this.profileListener = listener;

	}

	private EFAProfileManager(Context context,
			EFAProfileListener listener) {
		this.context = context;
		this.profileListener = listener;

	}

    public void getAllMonitoredServiceLines() {
    	getAllMonitoredServiceLines(null);
    }
    
	/**
	 * Blocking GET on a worker thread. A 200 answer replaces monitoredServices and its cached
	 * copy; any other status falls back to the cache. The notification lines are then re-marked,
	 * and listener is called on the worker thread, not the main thread.
	 */
	public void getAllMonitoredServiceLines(final PushNotificationLineSelectionListener listener) {
		String userProfileJson = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_USER);
		if (userProfileJson == null)
			efaUserProfile = EFAUserProfile.create();
		else
			efaUserProfile = EFAUserProfile.create(userProfileJson);

		String efaName = ProfileManager.getInstance().getActiveEfaKey();

		baseUrl = AppConfig.getInstance().EfaConfigs.get(efaName).EFAProfile_BaseUrl + "/";

		final String url = baseUrl + URL_GET_ALL_MONITORED_SERVICE_LINES;

		new AsyncTask<Void, Void, Void>() {

			protected Void doInBackground(Void... params) {

				DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				get.addHeader("Accept", HEADER_ACCEPT);
				get.addHeader("Authorization", efaUserProfile.base64Authentication);
				HttpResponse response;

				try {
					response = defaultHttpClient.execute(get);
					
					// Only a 200 is parsed; any other status, such as an auth failure, takes the
					// cache branch below and still reports success.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String resultString = EntityUtils.toString(response.getEntity());

						JsonParser parser = new JsonParser();
						JsonElement json = parser.parse(resultString);

						// A body that is not an object with a "value" array throws an unchecked
						// exception, which the listener hears of as an error, as of a failed
						// request.
						if (json != null) {
							JsonObject jsonObject = json.getAsJsonObject();
							JsonArray valueArray = jsonObject.getAsJsonArray("value");
							// Replaced before filling, so if a field is missing part way, the list
							// stays half filled and the comparison below is skipped.
							monitoredServices = new ArrayList<EFAProfileServiceObject>();

							for (JsonElement jsonElement : valueArray) {
								JsonObject serviceObjectJson = jsonElement.getAsJsonObject();
								EFAProfileServiceObject monitoredService = EFAProfileServiceObject
										.create();

								// ID is the server's key, used in the DELETE URL by
								// stopMonitoringLine; ServiceID is the key matched against
								// notification lines.
								monitoredService.efaId = serviceObjectJson.get("ID")
										.getAsInt();
								monitoredService.profileId = serviceObjectJson.get(
										"ProfileID").getAsInt();
								monitoredService.usage = serviceObjectJson.get(
										"Usage").getAsInt();
								monitoredService.serviceId = serviceObjectJson.get(
										"ServiceID").getAsString();
								monitoredServices.add(monitoredService);

							}

							// An empty list removes the cached key instead of storing "[]".
							if (monitoredServices.size() > 0) {
								String monitoredServicesJson = new Gson()
										.toJson(monitoredServices);
								ProfileManager
										.getInstance()
										.setAppPreference(
												EFAProfileManager.PROFILE_EFA_MONITORED_SERVICES,
												monitoredServicesJson);
							} else {
								ProfileManager.getInstance().removeAppPreference(
										EFAProfileManager.PROFILE_EFA_MONITORED_SERVICES);
							}
							
						}
						Log.i("KA","GetAllmonited Returned");
					} else {

						String monitoredLinesJson = ProfileManager.getInstance()
								.getAppPreference(PROFILE_EFA_MONITORED_SERVICES);
						if (monitoredLinesJson != null) {
							Gson gson = new Gson();
							Type collectionType = new TypeToken<ArrayList<EFAProfileServiceObject>>() {
							}.getType();
							monitoredServices = gson.fromJson(monitoredLinesJson,
									collectionType);
						} else
							monitoredServices = new ArrayList<EFAProfileServiceObject>();
						Log.i("KA","GetAllmonitored didnt return");
					}
					
					//Synching Monitored services with already selected service lines for Push Notification
					monitoredServiceComparison();

					// true with a null line signals that the sync as a whole finished.
					if (listener != null)
						listener.onResponse(true, null);

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					// Both arguments are null, so the listener cannot tell which request or line
					// failed.
					if (listener != null)
						listener.onError(null, null);

				} catch (IOException | RuntimeException e) {
					e.printStackTrace();
					if (listener != null)
						listener.onError(null, null);

				}

				
				return null;
			}

		}.execute();

	}

	/**
	 * Encodes "login:pass" after "Basic "; for example "ab" and "ab" give "Basic YWI6YWI=".
	 * URL_SAFE swaps '+' and '/' for '-' and '_', and NO_WRAP keeps the header on one line.
	 */
	private String getB64Auth(String login, String pass) {
		String source = login + ":" + pass;
		return "Basic "
				+ Base64.encodeToString(source.getBytes(), Base64.URL_SAFE
						| Base64.NO_WRAP);
	}
	
	/**
	 * Loads from the cached preference only while nothing is held in memory; returns null when
	 * neither exists.
	 */
	public ArrayList<EFAProfileServiceObject> getMonitoredServices() {

		if (monitoredServices == null) {
			String monitoredLinesJson = ProfileManager.getInstance()
					.getAppPreference(PROFILE_EFA_MONITORED_SERVICES);
			if (monitoredLinesJson != null) {
				Gson gson = new Gson();
				Type collectionType = new TypeToken<ArrayList<EFAProfileServiceObject>>() {
				}.getType();
				monitoredServices = gson.fromJson(monitoredLinesJson,
						collectionType);
			}
		}

		return monitoredServices;

	}

	/**
	 * Resets every notification line to false, then sets true for each line whose key net + ":" +
	 * branch + id equals a service's serviceId, ignoring case. For example net "abc", branch "1"
	 * and id "23" give "abc:123". The result is written back through ProfileManager.
	 */
	protected void monitoredServiceComparison() {
		HashMap<Line, Boolean> notificationLines = ProfileManager
				.getInstance().getNotificationLines();

		if (notificationLines != null) {

			for (Line line : notificationLines.keySet()) {
				// Replacing the value of an existing key is not a structural change, so this does
				// not break the keySet iteration.
				notificationLines.put(line, false);
			}

			if (monitoredServices != null) {
				for (EFAProfileServiceObject mService : monitoredServices) {

					for (Line line : notificationLines.keySet()) {
						if (mService.serviceId.equalsIgnoreCase(line.getNet()
								+ ":" + line.getBranch() + line.getId()))
							notificationLines.put(line, true);

					}
				}
			}

			ProfileManager.getInstance().updateNotificationLines(
					notificationLines);

		}
	}

	/**
	 * Needs efaUserProfile already loaded, as register does; the answer reaches profileListener
	 * tagged REQUEST_TYPE_SEND_DEVICE_TOKEN.
	 */
	public void sendRegistrationIdToBackend() {

		String efaName = ProfileManager.getInstance().getActiveEfaKey();

		baseUrl = AppConfig.getInstance().EfaConfigs.get(efaName).EFAProfile_BaseUrl + "/";

		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("OsType", "256");
			jsonObject.put("PushReference", efaUserProfile.deviceToken);
			jsonObject.put("SmsNotification", "f");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		send(Request.Method.POST, baseUrl + URL_INSERT_MOBIL_DEVICE, jsonObject,
				efaUserProfile.base64Authentication, profileListener, REQUEST_TYPE_SEND_DEVICE_TOKEN);
	}
	

	/**
	 * Posts the line under the same net:branch+id key that monitoredServiceComparison matches on.
	 * monitoredServices is not updated, so the line cannot be stopped until
	 * getAllMonitoredServiceLines has fetched its server ID.
	 */
	public void startMonitoringLine(final Line line, final PushNotificationLineSelectionListener listener) {

		String efaName = ProfileManager.getInstance().getActiveEfaKey();

		baseUrl = AppConfig.getInstance().EfaConfigs.get(efaName).EFAProfile_BaseUrl + "/";

		final String tdsServiceID = line.getNet() + ":" + line.getBranch()
				+ line.getId();
		// Null description or name are sent as empty strings.
		String description = (line.getDescription() != null ? line.getDescription() : "");
		String name = (line.getName() != null ? line.getName() : "");

		final JSONObject jsonObject = new JSONObject();
		try {
			// On a fresh object accumulate stores the value just as put would.
			jsonObject.accumulate("ServiceID", tdsServiceID);
			jsonObject.accumulate("Description", description);
			jsonObject.accumulate("Name", name);
			jsonObject.accumulate("Usage", "7");

			

		} catch (JSONException e) {
			e.printStackTrace();
		}
		send(Request.Method.POST, baseUrl + URL_ADD_SERVICE_TO_MONITOR, jsonObject,
				efaUserProfile.base64Authentication, reportTo(listener, line, true), null);
	}

	/**
	 * Deletes the server entry whose serviceId matches the line, addressed by its ID. For example
	 * ID 42 gives ".../Personalization/Data/Service(42)". If several match, the last one wins.
	 * With no match the suffix stays empty and the DELETE goes to the collection URL.
	 */
	public void stopMonitoringLine(final Line line, final PushNotificationLineSelectionListener listener) {

		String efaServiceId = "";
		String tdsServiceId = "";

		for (EFAProfileServiceObject eObject : monitoredServices) {
			tdsServiceId = line.getNet() + ":" + line.getBranch() + line.getId();

			if (eObject.serviceId.equalsIgnoreCase(tdsServiceId)) {
				efaServiceId = "(" + eObject.efaId + ")";
				
			}
		}

		String efaName = ProfileManager.getInstance().getActiveEfaKey();

		baseUrl = AppConfig.getInstance().EfaConfigs.get(efaName).EFAProfile_BaseUrl + "/";

		final String deleteErviceUrl = baseUrl + URL_ADD_SERVICE_TO_MONITOR + efaServiceId;

		
		Log.i(TAG, "Delete Url: " + deleteErviceUrl);
		send(Request.Method.DELETE, deleteErviceUrl, null, efaUserProfile.base64Authentication,
				reportTo(listener, line, false), null);
	}

	/**
	 * Deletes only the first profile ID, so the list must not be empty. It authenticates with the
	 * Android ID directly rather than the stored profile.
	 */
	public void deleteProfile(ArrayList<Integer> response) {

		Integer profileId = response.get(0);

		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		String userProfileJson = ProfileManager.getInstance().getAppPreference(
				PROFILE_EFA_USER);
		if (userProfileJson == null)
			efaUserProfile = EFAUserProfile.create();
		else
			efaUserProfile = EFAUserProfile.create(userProfileJson);

		String efaName = ProfileManager.getInstance().getActiveEfaKey();

		baseUrl = AppConfig.getInstance().EfaConfigs.get(efaName).EFAProfile_BaseUrl + "/";

		send(Request.Method.DELETE, baseUrl + URL_PROFILE_CHECK + "(" + profileId + ")", null,
				getB64Auth(androidId, androidId), profileListener, null);
	}
	

	/**
	 * Creates a minimal profile with notifications off, authenticated by the Android ID; the
	 * answer reaches profileListener with a null tag.
	 */
	protected void createNewProfileForUser() {

		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		String efaName = ProfileManager.getInstance().getActiveEfaKey();

		baseUrl = AppConfig.getInstance().EfaConfigs.get(efaName).EFAProfile_BaseUrl + "/";


		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.accumulate("Language", "de");
			jsonObject.accumulate("Layout", "");
			jsonObject.accumulate("Notification", 0);
			

		} catch (JSONException e) {
			e.printStackTrace();
		}
		send(Request.Method.POST, baseUrl + URL_PROFILE_CHECK, jsonObject,
				getB64Auth(androidId, androidId), profileListener, null);
	}
	

	/**
	 * Sets Notification to 1 or 0 on the stored profile's ID; the answer goes to the given
	 * listener, not profileListener.
	 */
	public void enableDisableNotification(boolean enabled,
			final EFAProfileListener listener) {

		String userProfileJson = ProfileManager.getInstance().getAppPreference(
				PROFILE_EFA_USER);
		if (userProfileJson == null)
			efaUserProfile = EFAUserProfile.create();
		else
			efaUserProfile = EFAUserProfile.create(userProfileJson);

		String efaName = ProfileManager.getInstance().getActiveEfaKey();

		baseUrl = AppConfig.getInstance().EfaConfigs.get(efaName).EFAProfile_BaseUrl + "/";

		int profileId = efaUserProfile.profileId;

		final JSONObject jsonObject = new JSONObject();
		try {
			if(enabled)
			jsonObject.accumulate("Notification", 1);
			else
				jsonObject.accumulate("Notification", 0);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		send(Request.Method.PUT, baseUrl + URL_PROFILE_CHECK + "(" + profileId + ")", jsonObject,
				efaUserProfile.base64Authentication, listener, null);
	}

	/**
	 * Looks up the profiles for this device's Android ID on a worker thread. A 200 with IDs
	 * deletes the first one only on a new installation, and a 200 with none creates one. Any other
	 * status registers again, but only on a new installation. Failures are only printed, and no
	 * listener hears of this request itself.
	 */
	public void checkProfile(final boolean newInstallation) {

		final String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		String userProfileJson = ProfileManager.getInstance().getAppPreference(
				PROFILE_EFA_USER);
		if (userProfileJson == null)
			efaUserProfile = EFAUserProfile.create();
		else
			efaUserProfile = EFAUserProfile.create(userProfileJson);

		String efaName = ProfileManager.getInstance().getActiveEfaKey();

		baseUrl = AppConfig.getInstance().EfaConfigs.get(efaName).EFAProfile_BaseUrl + "/";

		final String url = baseUrl + URL_PROFILE_CHECK;

		new AsyncTask<Void, Void, Void>() {

			protected Void doInBackground(Void... params) {

				DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				get.addHeader("Accept", HEADER_ACCEPT);
				get.addHeader("Authorization", getB64Auth(androidId, androidId));

				HttpResponse response;

				try {
					response = defaultHttpClient.execute(get);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String resultString = EntityUtils.toString(response
								.getEntity());
						JsonParser parser = new JsonParser();
						JsonElement json = parser.parse(resultString);

						if (json != null) {
							JsonObject jsonObject = json.getAsJsonObject();
							JsonArray valueArray = jsonObject
									.getAsJsonArray("value");

							ArrayList<Integer> profileIds = new ArrayList<Integer>();

							for (JsonElement jsonElement : valueArray) {
								JsonObject userProfileJson = jsonElement
										.getAsJsonObject();
								profileIds.add(userProfileJson.get("ID")
										.getAsInt());
							}

							// if found on a new installation, delete the profile.
							if (!profileIds.isEmpty()) {

								if (newInstallation) {
									deleteProfile(profileIds);
								}

							}
							// if not found, create a new one.
							else {
								createNewProfileForUser();
							}

						}
					} else {
						if (newInstallation) {
							
							// Uses the regId field, so it must be set before checkProfile runs;
							// otherwise the empty default is sent as the device token.
							register(regId);
							
						}
					}

				} catch (ClientProtocolException e) {
					e.printStackTrace();

				} catch (IOException | RuntimeException e) {
					// Also a 200 whose body is not an object with a "value" array.
					e.printStackTrace();

				}

				return null;
			}

		}.execute();

	}

	/**
	 * Device token that checkProfile passes to register; empty until set by a caller.
	 */
	public String regId = "";
	
	/**
	 * Stores the token and the Android ID credentials in the saved profile, then posts
	 * RegisterProfile with that username and password; the answer reaches profileListener tagged
	 * REQUEST_TYPE_REGISTER.
	 */
	public void register(String id) {

		String userProfileJson = ProfileManager.getInstance()
				.getAppPreference(PROFILE_EFA_USER);
		if (userProfileJson == null)
			efaUserProfile = EFAUserProfile.create();
		else
			efaUserProfile = EFAUserProfile.create(userProfileJson);

		String efaName = ProfileManager.getInstance().getActiveEfaKey();

		baseUrl = AppConfig.getInstance().EfaConfigs.get(efaName).EFAProfile_BaseUrl + "/";

		// Must run before the body is built, since it fills in the username, password and auth
		// header used below.
		updateEfaUserProfile(id);

		final JSONObject jsonObject = new JSONObject();
		try {

			jsonObject.put("Username", efaUserProfile.username);
			jsonObject.put("Password", efaUserProfile.password);
			jsonObject.put("Language", "de");
			jsonObject.put("Layout", "");
			jsonObject.put("Emails", JSONObject.NULL);
			jsonObject.put("Devices", JSONObject.NULL);
			jsonObject.put("TimeWindows", JSONObject.NULL);
			jsonObject.put("Notification", 0);

			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		send(Request.Method.POST, baseUrl + URL_REGISTRATION, jsonObject,
				efaUserProfile.base64Authentication, profileListener, REQUEST_TYPE_REGISTER);
	}

	/**
	 * Applies each line's change with its own call: 1 starts monitoring the line, 0 stops it (the
	 * same 1 and 0 as the profile's Notification). The listener hears about each line.
	 */
	public void batchSelectedLines(HashMap<Line, Integer> batch, final PushNotificationLineSelectionListener listener){
		// Each line is a separate request and the answers may arrive in any order; any value other
		// than 1 stops the line.
		for (Line line : batch.keySet()) {
			if (batch.get(line) == 1)
				startMonitoringLine(line, listener);
			else
				stopMonitoringLine(line, listener);
		}
	}

	/**
	 * Sends the body (null for none) with the given Authorization header and reports the answer
	 * to the listener, if there is one, on the main thread, where Volley delivers. DELETE and PUT
	 * are answered 204 with no body, which counts as an empty object rather than a parse error.
	 */
	private void send(int method, String url, JSONObject body, final String authorization,
			final EFAProfileListener listener, final String requestType) {
		// Needs a non-null context.
		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(context);
		requestQueue.add(new JsonObjectRequest(method, url, body, new Response.Listener<JSONObject>() {
			public void onResponse(JSONObject response) {
				if (listener != null)
					listener.onResponse(response, requestType);
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				if (listener != null)
					listener.onError(error, requestType);
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", HEADER_ACCEPT);
				headers.put("Authorization", authorization);
				return headers;
			}

			@Override
			protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
				if (response.data.length == 0)
					return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
				return super.parseNetworkResponse(response);
			}
		});
	}

	/**
	 * Tells a line's listener whether the line is now monitored. Volley's error carries no
	 * HttpResponse, so onError gets null.
	 */
	private EFAProfileListener reportTo(final PushNotificationLineSelectionListener listener,
			final Line line, final boolean monitored) {
		// A null listener gives null, which send treats as no one to tell.
		if (listener == null)
			return null;
		return new EFAProfileListener() {
			public void onResponse(JSONObject response, String requestType) {
				listener.onResponse(monitored, line);
			}

			public void onError(VolleyError error, String requestType) {
				listener.onError(null, line);
			}
		};
	}
	

	/**
	 * Username and password are both the Android ID; the profile is saved before any request uses
	 * it.
	 */
	private void updateEfaUserProfile(String deviceToken) {

		efaUserProfile.deviceToken = deviceToken;
		efaUserProfile.username = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		efaUserProfile.password = efaUserProfile.username;

		efaUserProfile.base64Authentication = getB64Auth(
				efaUserProfile.username, efaUserProfile.password);

		ProfileManager.getInstance().setAppPreference(
				PROFILE_EFA_USER,
				efaUserProfile.serialize());
		
		Log.i(TAG,"Username " + efaUserProfile.username);
	}
	
	/**
	 * Does nothing while ProfileManager has no notification lines; otherwise it clears the
	 * completion flag and starts the fetch that marks those lines.
	 */
	public void synchronize(final PushNotificationLineSelectionListener listener){
		
		if(ProfileManager.getInstance().getNotificationLines() != null){
			ProfileManager.getInstance().monitoredLinesSynchIsCompleted = false;
			getAllMonitoredServiceLines(listener);
		}
	}

}
