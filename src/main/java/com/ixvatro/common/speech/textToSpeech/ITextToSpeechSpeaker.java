package com.ixvatro.common.speech.textToSpeech;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

/**
 * Says one text on the engine for TextToSpeechEngine, and hears when an utterance is done; the
 * implementation is loaded by name so that each can use what its platform offers around speech.
 */
public interface ITextToSpeechSpeaker extends TextToSpeech.OnUtteranceCompletedListener {

	void speak(AudioManager audioManager, TextToSpeech engine, HashMap<String, String> params, String text, int queueMode);
}
