package com.ixvatro.common.speech.textToSpeech;

import com.ixvatro.efa.basic.TripEvent;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Builds the spoken instruction of a trip event from the speech patterns, e.g. "In 80 metres
 * turn left into $Leopoldstraße$". Place names are wrapped in '$' so that TextToSpeechEngine can
 * speak them in the map's language.
 */
public class TextToSpeechHelper {

	private final ResourceBundle speechPatterns;

	public TextToSpeechHelper(ResourceBundle speechPatterns) {
		this.speechPatterns = speechPatterns;
	}

	/** The instruction with the metres left to the event. */
	public String speakTripEventDistance(TripEvent event, int distance) {
		return pattern("speech.distance").replace("%distance", String.valueOf(distance)) + " " + instruction(event);
	}

	/** The instruction with the time left to the event, in milliseconds, told in whole minutes. */
	public String speakTripEventTime(TripEvent event, long timeToTripEvent) {
		long minutes = Math.round(timeToTripEvent / 60000.0);
		String time;
		if (minutes == 0) {
			time = pattern("speech.now");
		} else if (minutes == 1) {
			time = pattern("speech.in") + " " + pattern("speech.1minute") + " " + pattern("speech.minute");
		} else {
			time = pattern("speech.in") + " " + minutes + " " + pattern("speech.minutes");
		}
		return time + " " + instruction(event);
	}

	/**
	 * What to do at the event and where: a turn by its direction ("turn left into $street$"),
	 * any other event by its action ("get off at $stop$"). A direction without a pattern is said
	 * as its code reads.
	 */
	private String instruction(TripEvent event) {
		String name = event.getLocation() != null ? event.getLocation().getName() : null;
		String place = name != null && name.length() > 0 ? " $" + name + "$" : "";
		if (event.getAction() == TripEvent.Action.TURN) {
			String turn = pattern("speech.turn." + event.getActionName());
			if (turn.length() == 0) {
				turn = event.getActionName().toLowerCase().replace('_', ' ');
			}
			return place.length() > 0 ? turn + " " + pattern("speech.into") + place : turn;
		}
		return pattern("speech.action." + event.getAction().name()).replace("%line", event.getDisplayLineName()) + place;
	}

	private String pattern(String key) {
		try {
			return speechPatterns.getString(key);
		} catch (MissingResourceException e) {
			return "";
		}
	}
}
