/*
 * Turns utterance callbacks into client messages: 32 on start and 33 on completion. Unless the
 * service is paused, it chains the next step by utterance id: listen again, finish the intro, or
 * advance the book reader.
 */
package com.milera.twain;

import android.speech.tts.UtteranceProgressListener;

import com.milera.twain.messaging.MessageSender;

public class TtsProgressListener extends UtteranceProgressListener {
	final EnTwainService service;

	public TtsProgressListener(EnTwainService service) {
		this.service = service;
	}
	
	@Override
	public void onDone(String utteranceId) {
		service.isStarted = false;
		MessageSender.sendMessage(33, service.replyMessenger);
		if(!service.isPaused) {
			service.synthesizer.finishUtterance();
			if("listen".equals(utteranceId)) {
				MessageSender.sendMessage(1, service.messenger);
			} else if("speak intro".equals(utteranceId)) {
				service.ttsReady = true;
				service.reportStatus();
			} else if("read next".equals(utteranceId) && service.bookReader != null) {
				service.bookReader.advance();
			}
		}
	}

	@Override
	public void onError(String utteranceId) {
	}

	@Override
	public void onStart(String utteranceId) {
		// RecognitionHandler mutes the service while listening, so the service is unmuted before
		// the speech is heard.
		if(service.isMuted) {
			service.setMuted(false);
		}
		if(!service.isPaused) {
			MessageSender.sendMessage(32, service.replyMessenger);
		}
	}
	
}
