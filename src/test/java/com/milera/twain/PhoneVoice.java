package com.milera.twain;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The phone's speech engine: it queues utterances and finishes them when Phone lets it, in
 * order, with onStart and onDone as an engine does. stop() finishes the utterance being spoken
 * and drops the rest; QUEUE_FLUSH does the same before it queues. It is speaking while an
 * utterance is left.
 */
@Implements(TextToSpeech.class)
public class PhoneVoice extends ShadowTextToSpeech {
	final Deque<String[]> queue = new ArrayDeque<>();
	boolean headStarted;
	boolean interrupted;

	@Implementation
	@Override
	protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
		if (queueMode == TextToSpeech.QUEUE_FLUSH)
			stop();
		super.speak(text, queueMode, params, null);
		queue.add(new String[] { text.toString(), utteranceId });
		return TextToSpeech.SUCCESS;
	}

	@Implementation
	@Override
	protected int stop() {
		super.stop();
		if (headStarted) {
			String[] head = queue.peek();
			queue.clear();
			queue.add(head);
			interrupted = true;
		} else {
			queue.clear();
		}
		return TextToSpeech.SUCCESS;
	}

	@Implementation
	protected boolean isSpeaking() {
		return !queue.isEmpty();
	}
}
