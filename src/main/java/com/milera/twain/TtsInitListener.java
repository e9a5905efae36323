/*
 * Completes service setup once the text-to-speech engine reports its init status. On success with
 * recognition available, it creates the RecognitionHandler, sets the native language, plays a
 * deferred intro or marks TTS ready, reports status and attaches the progress listener. Otherwise
 * it reports an error, code 2 when recognition is missing, then shuts down and clears the
 * synthesizer.
 */
package com.milera.twain;

import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

class TtsInitListener implements TextToSpeech.OnInitListener {
    final EnTwainService service;

    TtsInitListener(EnTwainService service) {
        this.service = service;
    }

    @Override
    public void onInit(int status) {
        if(TextToSpeech.SUCCESS == status) {
            if(SpeechRecognizer.isRecognitionAvailable(service)) {
                service.recognitionHandler = new RecognitionHandler(service);
                service.synthesizer.setLanguage(LanguageUtils.getNativeLocale(service));
                synchronized(this) {
                    // Pairs with ServiceHandler.handleStart. If a start asked for the intro before
                    // init finished, the intro is spoken now and its onDone sets ttsReady.
                    // Otherwise ttsReady lets the next start speak the intro directly.
                    if(service.speakIntro) {
                        service.synthesizer.speak(service.getString(R.string.intro), "speak intro");
                        service.speakIntro = false;
                    } else {
                        service.ttsReady = true;
                    }
                }
                service.reportStatus();
                service.synthesizer.setOnUtteranceProgressListener(service.progressListener);
            } else {
                service.synthesizer.speak(service.getString(R.string.speech_recognition_unavailable), null);
                service.reportError(2);
                synchronized(this) {
                    service.synthesizer.shutdown();
                    service.synthesizer = null;
                }
            }
        } else {
            service.reportError(status);
            synchronized(this) {
                service.synthesizer.shutdown();
                service.synthesizer = null;
            }
        }
    }
}
