package server;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a request to the stand-in's routing endpoints. The app encodes values in
 * UTF-8 or, before its start-up switches the charset, in ISO 8859-1 (the routing server's URL
 * encoding); a value that is not valid UTF-8 is therefore read as ISO 8859-1. A parameter given
 * twice keeps its last value.
 */
final class EfaQuery {

	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	EfaQuery(URI uri) {
		String query = uri.getRawQuery();
		if (query == null) {
			return;
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			parameters.put(decode(key), decode(value));
		}
	}

	String get(String name) {
		return parameters.get(name);
	}

	String get(String name, String fallback) {
		String value = parameters.get(name);
		return value == null || value.length() == 0 ? fallback : value;
	}

	boolean isTrue(String name) {
		String value = parameters.get(name);
		return "true".equalsIgnoreCase(value) || "1".equals(value);
	}

	int getInt(String name, int fallback) {
		try {
			return Integer.parseInt(parameters.get(name).trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	double getDouble(String name, double fallback) {
		try {
			return Double.parseDouble(parameters.get(name).trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	/**
	 * A coordinate value "x:y:MAP:" (the map name and a trailing level may follow), as {x, y}; null
	 * when it is not one.
	 */
	static double[] parseCoord(String value) {
		if (value == null) {
			return null;
		}
		String[] parts = value.split(":");
		if (parts.length < 2) {
			return null;
		}
		try {
			return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The map name of a coordinate value "x:y:MAP:", or null.
	 */
	static String coordMap(String value) {
		String[] parts = value == null ? new String[0] : value.split(":");
		return parts.length > 2 ? parts[2] : null;
	}

	private static String decode(String raw) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < raw.length(); i++) {
			char c = raw.charAt(i);
			if (c == '%' && i + 2 < raw.length()) {
				bytes.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+') {
				bytes.write(' ');
			} else {
				bytes.write(c);
			}
		}
		byte[] data = bytes.toByteArray();
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
		} catch (CharacterCodingException e) {
			return new String(data, StandardCharsets.ISO_8859_1);
		}
	}
}
