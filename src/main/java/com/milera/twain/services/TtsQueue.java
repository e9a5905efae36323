package com.milera.twain.services;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * Text to speech that counts the utterances it has queued until finishUtterance() is called as
 * each one is done. isSpeaking() is the engine's answer while one is left: one finished is not
 * speech any more, even while the engine still reports it. An empty text speaks the default
 * sentence.
 */
public class TtsQueue extends TextToSpeech {
	private final String defaultSentence;
	private int queued;

	public TtsQueue(Context context, OnInitListener listener, String defaultSentence) {
		super(context, listener);
		this.defaultSentence = defaultSentence;
	}

	private synchronized int enqueue(String text, String utteranceId, int queueMode) {
		if (queueMode == QUEUE_FLUSH)
			queued = 0;
		queued++;
		if (text == null || text.isEmpty())
			text = defaultSentence;
		return speak(text, queueMode, null, utteranceId);
	}

	/** Replaces whatever is queued. */
	public int speak(String text, String utteranceId) {
		return enqueue(text, utteranceId, QUEUE_FLUSH);
	}

	/** Adds to the queue, as the sections of a book. */
	public int speakQueued(String text, String utteranceId) {
		return enqueue(text, utteranceId, QUEUE_ADD);
	}

	/** A silence of delayMillis, then the text, both added to the queue. */
	public int speakWithDelay(String text, String utteranceId, long delayMillis) {
		playSilentUtterance(delayMillis, QUEUE_ADD, null);
		return speakQueued(text, utteranceId);
	}

	public synchronized void finishUtterance() {
		if (queued > 0)
			queued--;
	}

	@Override
	public synchronized boolean isSpeaking() {
		return queued > 0 && super.isSpeaking();
	}

	@Override
	public synchronized int stop() {
		queued = 0;
		return super.stop();
	}
}
