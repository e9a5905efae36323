/*
 * Dispatches messages sent to the service's messenger by their what code, each to a step on the
 * recognizer, synthesizer, speaker or book reader. The service is held through a WeakReference, so
 * queued messages do not keep it alive, and messages arriving after it is collected are dropped.
 * Pause and resume toggle isPaused and stop or restart recognition. Codes 21, 22, 23, 29 and 30
 * require an active bookReader.
 */
package com.milera.twain;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.milera.twain.messaging.MessageSender;

import java.lang.ref.WeakReference;

class ServiceHandler extends Handler {
	private WeakReference<EnTwainService> serviceRef;

	ServiceHandler(EnTwainService service) {
		serviceRef = new WeakReference<EnTwainService>(service);
	}

	/**
	 * Listening restarts only when speaker.setActive(true) returns false and the synthesizer is
	 * not speaking. isPaused is cleared either way.
	 */
	private void resumeListening(EnTwainService service) {
		if(service.isPaused) {
			if(!service.speaker.setActive(true) && !service.synthesizer.isSpeaking()) {
				startRecognizer(service, true);
			}
			service.isPaused = false;
		}
	}

	/**
	 * Recognition is stopped before speaking. The text is msg.obj when set, or else the string
	 * resource msg.arg1. The "listen" utterance id makes TtsProgressListener start listening again
	 * when the speech ends.
	 */
	private void speakResource(EnTwainService service, Message msg) {
		stopRecognition(service, 0);
		service.synthesizer.speak(msg.obj != null ? (String) msg.obj : service.getString(msg.arg1), "listen");
	}

	private void startRecognizer(EnTwainService service, boolean timed) {
		service.recognitionHandler.startListening();
	}

	/**
	 * If recognition is live, stopping it is enough; otherwise any ongoing speech is stopped.
	 */
	private void pauseListening(EnTwainService service) {
		if(!service.isPaused) {
			service.speaker.setActive(false);
			service.isPaused = true;

			if(service.recognitionHandler.listening) {
				stopRecognition(service, 0);
			} else {
				service.synthesizer.stop();
			}
		}
	}

	/**
	 * The reply messenger is stored first so that every report below reaches the new client. A
	 * pending error is reported instead. A request for the intro is spoken now if TTS is ready;
	 * otherwise speakIntro defers it to TtsInitListener.
	 */
	private void handleStart(EnTwainService service, Message msg) {
		synchronized(this) {
			service.replyMessenger = msg.replyTo;

			if(service.pendingErrorCode == 0) {
				Bundle extras = msg.getData();

				if(extras != null && extras.getBoolean("speak intro")) {
					if(service.ttsReady) {
						service.synthesizer.speak(service.getString(R.string.intro), "speak intro");
					} else {
						service.speakIntro = true;
					}
				} else {
					service.reportStatus();
				}
			} else {
				service.reportError(service.pendingErrorCode);
			}
		}
	}

	/**
	 * The speaker receives the saved reading info, and the reader is dropped before listening
	 * resumes.
	 */
	private void finishReading(EnTwainService service) {
		synchronized(this) {
			service.speaker.sendQuery(service.bookReader.saveReadingInfo());
			service.bookReader = null;
		}
		startRecognizer(service, false);
	}

	private void stopAndGreet(EnTwainService service) {
		synchronized(this) {
			stopRecognition(service, 0);
			service.speakGreeting();
		}
	}
	
	/**
	 * Code 0 only stops recognition. Codes 1 and 2 add the retry and unmute behaviour of
	 * RecognitionHandler.stop.
	 */
	void stopRecognition(EnTwainService service, int handlingErrorCode) {
		service.recognitionHandler.stop(handlingErrorCode);
	}

	@Override
	public void handleMessage(Message msg) {
		EnTwainService service = serviceRef.get();

		if(service != null) {
			switch(msg.what) {
			case 4:
				handleStart(service, msg);
				break;
			case 103:
				service.stopSelf();
				break;
			case 2:
				stopRecognition(service, msg.arg1);
				break;
			case 13:
				pauseListening(service);
				break;
			case 14:
				resumeListening(service);
				break;
			case 1:
				startRecognizer(service, msg.arg1 == 0);
				break;
			case 5:
				service.replyMessenger = null;
				break;
			case 22:
				service.bookReader.rewind();
				break;
			case 29:
				service.bookReader.pause();
				break;
			// cancelled is cleared first so that a reader cancelled earlier reads again.
			case 21:
				service.bookReader.cancelled = false;
				service.bookReader.readCurrentSection();
				break;
			case 30:
				service.bookReader.cancel();
				break;
			case 23:
				finishReading(service);
				break;
			case 31:
				service.synthesizer.stop();
				break;
			case 11:
				stopAndGreet(service);
				break;
			case 12:
				speakResource(service, msg);
				break;
			case 20:
				service.recognitionHandler.setLanguage((String) msg.obj);
				service.synthesizer.setLanguage(LanguageUtils.toLocale((String) msg.obj));
				break;
			case 28:
				service.speaker.registerUser();
				break;
			// Unmutes the service and echoes the text back to the client under the same code.
			case 35:
				service.setMuted(false);
				MessageSender.sendWithText(35, (String) msg.obj, service.replyMessenger);
				break;
			case 34:
				service.startTimedListening();
				break;
			}
		}
	}
}
