package com.ixvatro.common.i18n;

import com.ixvatro.efa.basic.TripEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Texts of the shared code that are picked by a key built at run time (error codes, mot numbers,
 * trip actions, server-side names), so they cannot be Android string resources looked up by id.
 * They live in the text table texts.properties next to this class, in the app's language.
 * <p>
 * A key without a text comes back unchanged, which callers use to tell "no translation" apart.
 */
public class I18n {

	/**
	 * Code of the language the texts are in; requests ask the server for the same language so that
	 * its names and messages match the app.
	 */
	public static String usedLanguage = "en";

	private static final Properties texts = load();

	public static String get(String key) {
		return texts.getProperty(key, key);
	}

	/**
	 * The name of a means of transport, e.g. "Bike" for 107; the bare number when the table has
	 * no name for it.
	 */
	public static String getMot(int mot) {
		return texts.getProperty("Mot." + mot, String.valueOf(mot));
	}

	/**
	 * The text of a trip event's action, e.g. "get off" for EXIT_VEHICLE; the constant's name when
	 * the table has none.
	 */
	public static String getTripAction(TripEvent.Action action) {
		return texts.getProperty("TripAction." + action.name(), action.name());
	}

	private static Properties load() {
		Properties properties = new Properties();
		InputStream in = I18n.class.getResourceAsStream("texts.properties");
		try {
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			in.close();
		} catch (IOException e) {
			throw new IllegalStateException("Text table texts.properties cannot be read", e);
		}
		return properties;
	}
}
