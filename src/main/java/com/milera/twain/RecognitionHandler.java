/*
 * Drives the platform speech recognizer for the service. startListening mutes the service, arms a
 * 4.5-second silence timer and starts recognition. The listener callbacks cancel that timer once
 * speech begins, report readiness and end of speech to the reply messenger, and route results to
 * the book reader or the speaker. The listening and timerActive flags keep recognition and the
 * timer from being started or stopped twice. Recognizer errors, and stop code 1 while the service
 * is not started, schedule a retry through a one-second ListenTimer.
 */
package com.milera.twain;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.milera.twain.messaging.MessageSender;

import java.util.ArrayList;

class RecognitionHandler implements RecognitionListener {
    SpeechRecognizer recognizer;
    Intent recognizeIntent;
    boolean listening;
    boolean timerActive;
    final EnTwainService service;

    /**
     * Silence timeouts in a row. SilenceTimer increments it, and it resets on every non-empty
     * result.
     */
    int silentCount;

    SilenceTimer silenceTimer;

    public RecognitionHandler(EnTwainService service) {
        this.service = service;
        recognizer = SpeechRecognizer.createSpeechRecognizer (service.getApplicationContext ());
        recognizer.setRecognitionListener(this);

        recognizeIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizeIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizeIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, LanguageUtils.getNativeLanguage(service));
        recognizeIntent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[0]);
        recognizeIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, service.getPackageName());

        // A single 4500 ms countdown; the tick interval equals the span, so only the finish
        // callback matters.
        silenceTimer = new SilenceTimer(this, 4500, 4500);
    }

    /**
     * The timer is cancelled and cleared only if it is armed. The recognizer is destroyed in every
     * case, so this instance cannot listen afterwards.
     */
    public void release() {
        if(timerActive) {
            synchronized(silenceTimer) {
                silenceTimer.cancel();
                silenceTimer = null;
            }
        }
        recognizer.destroy();
    }

    /**
     * promptSent is set before cancel so that a timer callback already in flight does not send its
     * prompt. Code 2 also unmutes a muted service, and code 1 schedules a new attempt one second
     * later unless the service is started.
     */
    public synchronized void stop(int handlingErrorCode) {
        if(timerActive) {
            if(silenceTimer != null) {
                synchronized(silenceTimer) {
                    silenceTimer.promptSent = true;
                }
                silenceTimer.cancel();
            }
            timerActive = false;
        }
        if(listening) {
            recognizer.stopListening();
            recognizer.cancel();
            listening = false;
        }
        if(service.isMuted && 2 == handlingErrorCode) {
            service.setMuted(false);
        }
        if(1 == handlingErrorCode && !service.isStarted) {
            new ListenTimer(service, 1000L, 1000L).start();
        }
    }

    public void setLanguage(String lang) {
        recognizeIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
    }

    /**
     * An armed timer is cancelled before start so the 4.5 s window begins again. promptSent is
     * cleared afterwards so a fresh silence can prompt. The recognizer is started only if it is
     * not already listening.
     */
    public void startListening() {
        if(!timerActive) {
            timerActive = true;
        } else {
            silenceTimer.cancel();
        }

        // The service stays muted while the microphone is open. TtsProgressListener.onStart and
        // stop code 2 unmute it.
        if(!service.isMuted) {
            service.setMuted(true);
        }

        if(silenceTimer != null) {
            silenceTimer.start();

            synchronized(silenceTimer) {
                silenceTimer.promptSent = false;
            }
        }
        if(!listening) {
            listening = true;
            recognizer.startListening (recognizeIntent);
        }
    }

    /**
     * Once speech begins, the silence prompt is suppressed and the timer stopped. Clearing
     * timerActive lets a later onError schedule the retry itself.
     */
    @Override
    public void onBeginningOfSpeech() {
        synchronized(silenceTimer) {
            silenceTimer.promptSent = true;
        }
        silenceTimer.cancel();
        timerActive = false;
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        MessageSender.sendMessage(2, service.replyMessenger);
    }

    /**
     * Any recognizer error ends the session. If the silence timer is not running, listening is
     * retried after one second; otherwise the timer's expiry leads to stop code 1.
     */
    @Override
    public void onError(int error) {
        listening = false;
        if(!timerActive) {
            new ListenTimer(service, 1000L, 1000L).start();
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    /**
     * Message 1 tells the client the recognizer is ready. The silence window restarts from this
     * moment unless speech or a stop has already set promptSent.
     */
    @Override
    public void onReadyForSpeech(Bundle params) {
        MessageSender.sendMessage(1, service.replyMessenger);
        synchronized(silenceTimer) {
            if(!silenceTimer.promptSent) {
                silenceTimer.cancel();
                silenceTimer.start();
            }
        }
    }

    /**
     * Only the first hypothesis, trimmed, goes to the book reader and to the client as message 3
     * with arg 1. The speaker receives the whole list. Missing or empty results leave silentCount
     * as it was.
     */
    @Override
    public void onResults(Bundle results) {
        listening = false;

        if(results != null) {
            ArrayList<String> reco = results.getStringArrayList (SpeechRecognizer.RESULTS_RECOGNITION);

            if(reco != null && !reco.isEmpty()) {
                silentCount = 0;
                if(service.awaitingBookChoice) {
                    service.bookReader.handleAnswer(reco.get(0).trim());
                } else {
                    service.speaker.sendRecognized(reco);
                }
                MessageSender.sendWithArgAndText(3,
                        1,
                        reco.get (0).trim(), service.replyMessenger);
            }
        }
    }

    @Override
    public void onRmsChanged (float rmsdB) {

    }
}
