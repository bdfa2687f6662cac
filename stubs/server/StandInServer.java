package server;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the region's server, which can't be had here: the EFA and cycle-path services at
 * https://rad.transit.example/... and the message of the day at https://www.transit.example/....
 * It serves HTTPS on port 443 of this machine; the JVM reaches it under those names through
 * -Djdk.net.hosts.file, and trusts its self-signed key (made at build time) through
 * -Djavax.net.ssl.trustStore. The key is read from the PKCS12 keystore named by the system
 * properties standin.keystore and standin.keystore.password.
 * Each endpoint is one handler class in this package, registered by path in endpoints(); a path
 * that none serves is answered with 404.
 */
public final class StandInServer {

	/**
	 * Marks a running server in the system properties, which all class loaders of a JVM share:
	 * Robolectric may load this class a second time in its sandbox, whose start() must then leave
	 * the port to the first server.
	 */
	private static final String RUNNING_PROPERTY = "standin.server.running";
	private static final int PORT = 443;

	private StandInServer() {
	}

	/**
	 * The endpoints by path, served under both host names.
	 */
	private static Map<String, HttpHandler> endpoints() {
		Map<String, HttpHandler> endpoints = new LinkedHashMap<String, HttpHandler>();
		// routing server (EFA): stop finder, coordinate search, trips and elevation profiles
		endpoints.put("/ultralite/XML_STOPFINDER_REQUEST", new StopFinderEndpoint());
		endpoints.put("/ultralite/XML_COORD_REQUEST", new CoordEndpoint());
		endpoints.put("/ultralite/XML_TRIP_REQUEST2", new TripEndpoint());
		endpoints.put("/ultralite/XML_ELEVATION_REQUEST", new ElevationEndpoint());
		endpoints.put(ElevationImageEndpoint.PATH, new ElevationImageEndpoint());
		endpoints.put("/ultralite/HERMES_LOG_UPLOAD", new LogUploadEndpoint());
		// themed routes: their list, lines and thumbnails
		endpoints.put(ThemedRoutesEndpoint.PATH, new ThemedRoutesEndpoint());
		endpoints.put(NetPathEndpoint.PATH, new NetPathEndpoint());
		endpoints.put(ThumbnailEndpoint.PATH, new ThumbnailEndpoint());
		// map tiles and their layer's config
		endpoints.put(TileEndpoint.PATH, new TileEndpoint());
		endpoints.put(TileLayerConfigEndpoint.PATH, new TileLayerConfigEndpoint());
		// tour portal: categories, regions, tour search and details, pictures
		endpoints.put(OutdoorActiveListEndpoint.CATEGORIES, OutdoorActiveListEndpoint.categories());
		endpoints.put(OutdoorActiveListEndpoint.REGIONS, OutdoorActiveListEndpoint.regions());
		endpoints.put(OutdoorActiveToursEndpoint.PATH, new OutdoorActiveToursEndpoint());
		endpoints.put(OutdoorActiveTourEndpoint.PATH, new OutdoorActiveTourEndpoint());
		endpoints.put(OutdoorActiveImageEndpoint.PATH, new OutdoorActiveImageEndpoint());
		// web site: message of the day, privacy statement
		endpoints.put(PageEndpoint.MESSAGE_OF_THE_DAY, PageEndpoint.messageOfTheDay());
		endpoints.put(PageEndpoint.PRIVACY, PageEndpoint.privacy());
		// disruption notes
		endpoints.put(AddInfoEndpoint.PATH, new AddInfoEndpoint());
		// profile (push notification) service
		endpoints.put(ProfileEndpoint.DATA, new ProfileEndpoint());
		endpoints.put(ProfileEndpoint.REGISTER, new ProfileEndpoint());
		return endpoints;
	}

	/**
	 * Starts the server unless one already runs in this JVM.
	 */
	public static void start() {
		synchronized (System.getProperties()) {
			if (System.getProperty(RUNNING_PROPERTY) != null) {
				return;
			}
			try {
				HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
				server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
				for (Map.Entry<String, HttpHandler> endpoint : endpoints().entrySet()) {
					server.createContext(endpoint.getKey(), endpoint.getValue());
				}
				// Daemon threads only, so that the server does not keep a finished JVM alive: the
				// handlers' pool, and the dispatcher, which takes its daemon state from the thread
				// that starts the server.
				server.setExecutor(Executors.newCachedThreadPool(runnable -> {
					Thread thread = new Thread(runnable, "StandInServer");
					thread.setDaemon(true);
					return thread;
				}));
				Thread starter = new Thread(server::start, "StandInServer-start");
				starter.setDaemon(true);
				starter.start();
				starter.join();
			} catch (Exception e) {
				throw new IllegalStateException("The stand-in server could not start on port " + PORT, e);
			}
			System.setProperty(RUNNING_PROPERTY, "127.0.0.1:" + PORT);
		}
	}

	private static SSLContext sslContext() throws Exception {
		String path = System.getProperty("standin.keystore");
		char[] password = System.getProperty("standin.keystore.password", "").toCharArray();
		if (path == null) {
			throw new IllegalStateException("-Dstandin.keystore is not set");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path)) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}
}
