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

	private void resumeListening(EnTwainService service) {
		if(service.isBound) {
			if(!service.speaker.setActive(true) && !service.synthesizer.isSpeaking()) {
				startRecognizer(service, true);
			}
			service.isBound = false;
		}
	}

	private void speakResource(EnTwainService service, Message msg) {
		stopRecognition(service, 0);
		service.synthesizer.speak(msg.obj != null ? (String) msg.obj : service.getString(msg.arg1), "listen");
	}

	private void startRecognizer(EnTwainService service, boolean timed) {
		service.sessionConfig.startListening();
	}

	private void pauseListening(EnTwainService service) {
		if(!service.isBound) {
			service.speaker.setActive(false);
			service.isBound = true;

			if(service.sessionConfig.listening) {
				stopRecognition(service, 0);
			} else {
				service.synthesizer.stop();
			}
		}
	}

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

	private void finishReading(EnTwainService service) {
		synchronized(this) {
			service.speaker.sendQuery(service.pendingTask.saveReadingInfo());
			service.pendingTask = null;
		}
		startRecognizer(service, false);
	}

	private void stopAll(EnTwainService service) {
		synchronized(this) {
			stopRecognition(service, 0);
			service.speakGreeting();
		}
	}
	
	void stopRecognition(EnTwainService service, int handlingErrorCode) {
		service.sessionConfig.stop(handlingErrorCode);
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
				service.pendingTask.rewind();
				break;
			case 29:
				service.pendingTask.pause();
				break;
			case 21:
				service.pendingTask.cancelled = false;
				service.pendingTask.readCurrentSection();
				break;
			case 30:
				service.pendingTask.cancel();
				break;
			case 23:
				finishReading(service);
				break;
			case 31:
				service.synthesizer.stop();
				break;
			case 11:
				stopAll(service);
				break;
			case 12:
				speakResource(service, msg);
				break;
			case 20:
				service.sessionConfig.setLanguage((String) msg.obj);
				service.synthesizer.setLanguage(LanguageUtils.toLocale((String) msg.obj));
				break;
			case 28:
				service.speaker.registerUser();
				break;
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
