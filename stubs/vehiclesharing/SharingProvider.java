package vehiclesharing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a vehicle-sharing provider's service (sign-in and booking), which can't be had
 * here; one stand-in serves every provider type. It only lets the booking screens run: any user
 * name with a password signs in, and any vehicle can be reserved at any time. A booking itself
 * is billing, and this stand-in answers it unpaid ({@link #UNPAID}): nothing is ever booked,
 * unless a test sets {@link #paid}.
 */
public final class SharingProvider {

	/** The session is missing or unknown; the app signs in again. */
	public static final int NOT_SIGNED_IN = 401;
	/** The booking was not paid. */
	public static final int UNPAID = 402;
	/** User name or password missing. */
	public static final int WRONG_LOGIN = 403;

	/** Set only by tests, to have bookings paid. */
	public static volatile boolean paid = false;

	private static final String SESSION = "session:";
	private static final String LOGIN_KEY = "login:";
	/** Paid bookings (vehicle ids) by user. */
	private static final Map<String, List<String>> BOOKINGS = new HashMap<String, List<String>>();

	/** A refusal, with the provider's code and text. */
	public static final class Refused extends Exception {
		private static final long serialVersionUID = 1L;
		public final int code;

		Refused(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** A session, and the key that opens a new one without the password. */
	public static final class SignIn {
		public final String session;
		public final String loginKey;

		SignIn(String user) {
			session = SESSION + user;
			loginKey = LOGIN_KEY + user;
		}
	}

	private SharingProvider() {
	}

	public static SignIn signIn(String user, String password) throws Refused {
		if (user == null || user.length() == 0 || password == null || password.length() == 0) {
			throw new Refused(WRONG_LOGIN, "User name and password are needed");
		}
		return new SignIn(user);
	}

	/** A new session for the key of an earlier sign-in. */
	public static String renew(String loginKey) throws Refused {
		if (loginKey == null || !loginKey.startsWith(LOGIN_KEY)) {
			throw new Refused(WRONG_LOGIN, "Please sign in again");
		}
		return new SignIn(loginKey.substring(LOGIN_KEY.length())).session;
	}

	/** Whether the vehicle can be booked from..to (ms; 0 for from now on); it always can. */
	public static void checkVehicle(String session, String vehicleId, long from, long to) throws Refused {
		user(session);
	}

	/** Books the vehicle and answers the booking's number, once it is paid. */
	public static String book(String session, String vehicleId, long from, long to) throws Refused {
		String user = user(session);
		if (!paid) {
			throw new Refused(UNPAID, "The booking was not paid");
		}
		synchronized (BOOKINGS) {
			if (!BOOKINGS.containsKey(user)) {
				BOOKINGS.put(user, new ArrayList<String>());
			}
			BOOKINGS.get(user).add(vehicleId);
			return user + "-" + BOOKINGS.get(user).size();
		}
	}

	/** The ids of the vehicles the user has booked. */
	public static List<String> bookings(String session) throws Refused {
		String user = user(session);
		synchronized (BOOKINGS) {
			return BOOKINGS.containsKey(user) ? new ArrayList<String>(BOOKINGS.get(user)) : new ArrayList<String>();
		}
	}

	private static String user(String session) throws Refused {
		if (session == null || !session.startsWith(SESSION)) {
			throw new Refused(NOT_SIGNED_IN, "Not signed in");
		}
		return session.substring(SESSION.length());
	}
}
