package com.ixvatro.common.speech.textToSpeech;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

/**
 * Speaker for platforms with audio focus (API level 8 on): other sound, such as music, is turned
 * down while the companion speaks and comes back after its last queued utterance.
 */
public class TextToSpeechSpeakerApiLevel8AndGreater implements ITextToSpeechSpeaker, AudioManager.OnAudioFocusChangeListener {

	private AudioManager audioManager;
	private int utteranceCount = 0;
	/** Focus is given back when this one is done; earlier ones are followed by more speech. */
	private volatile String lastUtteranceId;

	@Override
	public void speak(AudioManager audioManager, TextToSpeech engine, HashMap<String, String> params, String text, int queueMode) {
		this.audioManager = audioManager;
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		// The engine reports completion only for utterances that carry an id.
		lastUtteranceId = String.valueOf(++utteranceCount);
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, lastUtteranceId);
		engine.speak(text, queueMode, params);
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		if (utteranceId.equals(lastUtteranceId)) {
			audioManager.abandonAudioFocus(this);
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Speech is short; it goes on whatever other sound does.
	}
}
