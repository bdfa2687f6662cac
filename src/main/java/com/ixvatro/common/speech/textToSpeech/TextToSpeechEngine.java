/*
 * Wraps Android TextToSpeech to speak transit announcements built from localized speech patterns.
 * The constructor starts the engine asynchronously. onInit later sets the native language, loads
 * the pattern bundle and helper, attaches the speaker as utterance listener and marks the engine
 * ready; speak calls made before that are only logged. Place names wrapped in $ markers are spoken
 * in the map language by switching the engine language around them.
 */
package com.ixvatro.common.speech.textToSpeech;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.TripEvent;

import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TextToSpeechEngine implements TextToSpeech.OnInitListener {
	private static final String CLASS_TAG = "TextToSpeechEngine";
	private TextToSpeech engine = null;
	private boolean isReady = false;
	private Locale nativeLocale = null;
	private Locale mapLocale = null;
	private ResourceBundle speechPatterns;
	private final HashMap<String,String> speechParams = new HashMap<String,String>();
	private TextToSpeechHelper ttsHelper = null;
	private ITextToSpeechSpeaker speaker = null;
	/**
	 * Passed to the speaker on every speak call.
	 */
	AudioManager audioManager = null;

	/**
	 * Leaves the engine null and isReady false, so speak calls only log a warning.
	 */
	public TextToSpeechEngine() {
		super();
	}

	public TextToSpeechEngine(Context context, String textToSpeechLanguage, String mapLanguage) {
		super();
		if (textToSpeechLanguage != null) {
			engine = new TextToSpeech(context, this);
			nativeLocale = new Locale(textToSpeechLanguage);
		}
		else {
			throw new IllegalArgumentException("Need a language to work with. You have given nulls");
		}
		if (mapLanguage == null) {
			Log.d(CLASS_TAG, "No map locale given, using 'de' as default one.");
			mapLanguage = "de";
		}
		mapLocale = new Locale(mapLanguage);
		Log.d(CLASS_TAG, "Generate locale: " + mapLocale.getLanguage() + " from config value: " + mapLanguage);
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		try {
			// The speaker is created by class name; if that fails, speaker stays null and the
			// error is only logged.
			speaker = (ITextToSpeechSpeaker) Class.forName("com.ixvatro.common.speech.textToSpeech.TextToSpeechSpeakerApiLevel8AndGreater").newInstance();
		} catch (Exception e) {
			Log.e(CLASS_TAG, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * A missing key, or patterns that failed to load, map to an empty string, so absent patterns
	 * yield empty text.
	 */
	protected String getPattern(String key) {
		if (speechPatterns == null)
			return "";
		try {
			return speechPatterns.getString(key);
		} catch (MissingResourceException mre) {
			return "";
		}
	}

	public boolean isReady() {
		return isReady;
	}

	@Override
	public void onInit(int status) {
		Log.d("TextToSpeech", System.currentTimeMillis() + " on init called");
		if (status == TextToSpeech.SUCCESS) {
			Log.d("TextToSpeech", "SUCCESS");
			// Only the exact LANG_AVAILABLE result sets the language; any other result leaves the
			// engine on its default language.
			if (engine.isLanguageAvailable(nativeLocale) == TextToSpeech.LANG_AVAILABLE) {
				engine.setLanguage(nativeLocale);
				Log.i(CLASS_TAG, "Setting language '" + nativeLocale.getLanguage() + "'.");
			} else {
				Log.e(CLASS_TAG, "Language '" + nativeLocale.getLanguage() + "' is not available!");
			}
			try {
				// If loading fails, speechPatterns and ttsHelper stay null, so patterns read as
				// empty strings and the trip-event methods return without speaking.
				speechPatterns = ResourceBundle.getBundle("res.raw.speech_patterns", nativeLocale);
				ttsHelper = new TextToSpeechHelper(speechPatterns);
				Log.d(CLASS_TAG, "Susccessfully loaded speech patterns for '" + nativeLocale.toString() + "'.");
			} catch (Exception e) {
				Log.e(CLASS_TAG, "Failed to load speech patterns for '" + nativeLocale.toString() + "'.");
			}
		} else {
			Log.d(CLASS_TAG, "ERROR");
        }

		// isReady is set whenever the engine exists, even if initialisation did not report
		// SUCCESS.
		if (engine != null) {
			engine.setOnUtteranceCompletedListener(speaker);
			isReady = true;
		}

	}

	public void shutdown() {
		if ((engine != null) && isReady) {
			engine.shutdown();
		}
	}

	public void speak(String text) {
		speak(text, TextToSpeech.QUEUE_ADD);
	}

	protected void speak(String text, int queueMode) {

		if (isReady) {
			Log.d(CLASS_TAG, "speaker: " + speaker.getClass() + " text: " + text);
			speaker.speak(audioManager, engine, speechParams, text, queueMode);
		} else {
			Log.w(CLASS_TAG, "I'm not ready!");
		}
	}

	public void speakDeparture(Departure departure, int minutes) {
		String departureMessage = getPattern("speech.notifyAboutDeparture");
		// The mode of transport picks its own key, so mot 4 reads "speech.mot4"; replaceAll treats
		// '$' and '\' in the replacement text specially.
		departureMessage = departureMessage.replaceAll("%mot", getPattern("speech.mot" + departure.getMot()));
		departureMessage = departureMessage.replaceAll("%line", departure.getLineName());
		String departureTime;
		// FESTLEGEN DER UHRZEIT ENTSPRECHEND DER MINUTEN BIS ZUR ABFAHRT
		if( minutes == 0 ) {
			departureTime = getPattern( "speech.now" );
		}else if( minutes == 1 ) {
			departureTime = getPattern("speech.in" ) + " " + getPattern("speech.1minute" ) + " " + getPattern("speech.minute");
		} else {
			// For example, minutes 5 joins the speech.in pattern, the number 5 and the
			// speech.minutes pattern with spaces.
			departureTime = getPattern("speech.in") + " " + minutes + " " + getPattern("speech.minutes");
		}
		departureMessage = departureMessage.replaceAll("%time", departureTime);
		departureMessage = departureMessage.replaceAll("%stop", departure.getDeparturePoint().getName());
		speak(departureMessage);
	}

	public void speakDestinationReached() {
		speak(getPattern("speech.destination_reached"));
	}

	public void speakDestinationWillBeReachedSoon() {
		speak(getPattern("speech.destination_will_be_reached_soon"));
	}

	private void speakLocalizedLocation(String location) {
		if (location == null) {
			return;
		}
		if ((mapLocale == null) || (mapLocale.equals(nativeLocale))) {
			speak(location);
		} else {
			// The language is switched for this one utterance and then set back to the native
			// locale.
			engine.setLanguage(mapLocale);
			speak(location);
			engine.setLanguage(nativeLocale);
		}
	}

	protected void speakLocalizedText(String message) {
		// Pieces alternate between plain text and locations, so "Turn at $Main St$ now" splits
		// into "Turn at ", "Main St" and " now"; empty pieces are skipped.
		String[] messagePieces = message.split("\\$");
		int i = 0;
		for (i = 0; i < messagePieces.length; i++) {
			int is_odd = i % 2;
			if ((is_odd == 0) && (messagePieces[i].length() > 0)) {
				// this is a trip event text piece
				speak(messagePieces[i]);
			} else if ((is_odd == 1) && (messagePieces[i].length() > 0)) {
				// this is a location!
				speakLocalizedLocation(messagePieces[i]);
			}
		}
	}

	public void speakNoCurrentLocation() {
		speak(getPattern("speech.no_current_position"));
	}

	public void speakNow(String text) {
		// QUEUE_FLUSH discards queued utterances before speaking this one.
		this.speak(text, TextToSpeech.QUEUE_FLUSH);
	}

	public void speakPattern(String patternName) {
		speak(getPattern(patternName));
	}

	public void speakPatternNow(String patternName) {
		speakNow(getPattern(patternName));
	}

	public void speakToFile(String text, String pathToWavFile) {
		if (isReady) { // TODO notify somehow if not ready
			// Nothing is written when the engine is not ready, and the result code is only logged.
			int result = engine.synthesizeToFile(text, null, pathToWavFile);
			Log.v(CLASS_TAG, "SpeakToFile() returned " + result);
		}
	}

	public void speakTripEventDistance(TripEvent event, int distance) {
		if (ttsHelper == null) {
			return;
		}
		String chunks = ttsHelper.speakTripEventDistance(event, distance);
		speakLocalizedText(chunks);
	}

	public void speakTripEventTime(TripEvent event, long timeToTripEvent, boolean immediatelly) {
		if (ttsHelper == null) {
			return;
		}
		String chunks = ttsHelper.speakTripEventTime(event, timeToTripEvent);
		speakLocalizedText(chunks);
	}

	public void speakTurnOff() {
		speak(getPattern("speech.hermes_off"));
	}

	public void speakTurnOn() {
		speak(getPattern("speech.hermes_on"));
	}

	public void stopAll() {
		// Stops the current utterance and drops the queue.
		engine.stop();
	}

}
