/*
 * Runs as a foreground service that holds a partial wake lock, makes the music stream solo and
 * owns the TTS queue and the chat controller. Clients bind to get the binder of messenger, whose
 * handler receives this service. Replies go to replyMessenger once a client has set it. The flags
 * and fields are shared with helper objects built with this service, and the synchronized blocks
 * guard replyMessenger and bookReader. Errors raised before any client attaches wait in
 * pendingErrorCode. onStartCommand handles the shutdown extra sent by the notification and the
 * "speak intro" extra.
 */
package com.milera.twain;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Messenger;
import android.os.PowerManager;
import android.speech.tts.UtteranceProgressListener;

import com.milera.twain.services.TtsQueue;
import com.milera.twain.messaging.DateTimeUtil;
import com.milera.twain.messaging.MessageSender;

public class EnTwainService extends Service {
	ChatController speaker;
	boolean ttsReady;
	TtsQueue synthesizer;

	Messenger replyMessenger;

	RecognitionHandler recognitionHandler;
	ServiceCallbacks serviceCallbacks;
	boolean isSynced;

	boolean isFinished;
	boolean isPaused;

	/**
	 * Its binder is what onBind returns. It also receives message 103 when no client is attached.
	 */
	final Messenger messenger = new Messenger(new ServiceHandler(this));

	PowerManager.WakeLock wakeLock;
	Notification.Builder notificationBuilder;

	AudioManager audioManager;
	/**
	 * Tracks the current mute state so setStreamMute is called only when the state actually
	 * changes.
	 */
	boolean isMuted;
	boolean isStarted;

	UtteranceProgressListener progressListener;
	boolean speakIntro;
    /**
     * Holds the last error code seen while no client was attached, and is reset to 0 after an
     * error is delivered.
     */
    int pendingErrorCode;
    BookReader bookReader;
    boolean awaitingBookChoice;

    private void setSolo(boolean solo) {
        if(solo)
            audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, true);
        else
            audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, false);
    }

	private void initSynthesizer() {
		// The synthesizer is created once, but the progress listener is replaced on every call.
		if (synthesizer == null)
			synthesizer = new TtsQueue(this, new TtsInitListener(this),
					getString(R.string.default_sentence));
		progressListener = new TtsProgressListener(this);
	}

	private void sendShutdownToClient() {
		// With no client attached, message 103 goes to the service's own messenger instead.
		if (replyMessenger != null)
			MessageSender.sendMessage(103,
					replyMessenger);
		else
			MessageSender.sendMessage(103,
					messenger);
	}

	private void showForegroundNotification() {
		notificationBuilder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.twain_icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.shutdown));

		// Tapping the notification restarts this service with the shutdown extra set, which
		// onStartCommand reads.
		Intent killSelf = new Intent(this, EnTwainService.class);
		killSelf.putExtra(getString(R.string.shutdown), true);
		// FLAG_ONE_SHOT lets this pending intent fire only once.
		PendingIntent cancelPi = PendingIntent.getService(this, 0, killSelf,
				PendingIntent.FLAG_ONE_SHOT);
		notificationBuilder.setContentIntent(cancelPi);
		startForeground(1000, notificationBuilder.build());
	}

	private void acquireWakeLock() {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// The short class name is used as the wake lock tag.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				new ComponentName(this, EnTwainService.class)
						.getShortClassName());
		wakeLock.acquire();
	}

	/**
	 * Unmutes first in every case. Message 2 and the timer only happen while
	 * recognitionHandler.listening is true, so recognitionHandler must be non-null here.
	 */
	void startTimedListening() {
		setMuted(false);
		if (recognitionHandler.listening) {
			MessageSender.sendMessage(2, messenger);
			new ListenTimer(this, 1000L,
					1000L).start();
		}
	}

	void reportError(int errorCode) {
		// Locking on the service keeps the replyMessenger check and the send together with the
		// other synchronized blocks.
		synchronized (this) {
			if (replyMessenger != null) {
				String errMsg;
				// Codes 1 to 9 each map to their own string; any other code, including 0, gets the
				// generic error text.
				switch (errorCode) {
				case 2:
					errMsg = getString(R.string.error_recognizer_unavailable);
					break;
				case 1:
					errMsg = getString(R.string.error_language_not_set);
					break;
				case 6:
					errMsg = getString(R.string.error_user_insufficient_info);
					break;
				case 5:
					errMsg = getString(R.string.error_tts_fail_to_initialize);
					break;
				case 3:
					errMsg = getString(R.string.error_tts_language_not_supported);
					break;
				case 4:
					errMsg = getString(R.string.error_tts_language_missing_data);
					break;
				case 7:
					errMsg = getString(R.string.error_server);
					break;
				case 8:
					errMsg = getString(R.string.error_connection);
					break;
				case 9:
					errMsg = getString(R.string.error_no_response);
					break;
				default:
					errMsg = getString(R.string.error_unspecify);
				}
				MessageSender.sendWithText(100,
						errMsg, replyMessenger);
				pendingErrorCode = 0;
			} else
				pendingErrorCode = errorCode;
		}
	}

	/**
	 * A request to set the state the stream is already in does nothing.
	 */
	void setMuted(boolean mute) {
		if (mute) {
			if (!isMuted) {
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
				isMuted = true;
			}
		} else {
			if (isMuted) {
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
				isMuted = false;
			}
		}
	}

	/**
	 * Sends 101 with arg 1 while listening and 0 otherwise. This only happens with a client
	 * attached, the chat server synced and TTS ready.
	 */
	void reportStatus() {
		synchronized (this) {
			if (replyMessenger != null && isSynced && ttsReady)
				MessageSender.sendWithArg(
						101,
						recognitionHandler.listening ? 1 : 0, replyMessenger);
		}
	}

	void speakGreeting() {
		// The database is opened only long enough to read the stored username.
		TimeZoneDatabase db = new TimeZoneDatabase(this);
		db.open();
		String username = db.getUsername();
		db.close();
        String timeOfDay = DateTimeUtil.getTimeOfDay();
        // The username is left out when no user is stored.
        String sentence = "TIMEGREETING " + timeOfDay + " " + (username == null ? "" : username);

		// If no user is stored, the sentence ends in the time of day and a trailing space.
		speaker.sendQuery(sentence);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The synthesizer and callbacks are set up before ChatController, which receives the
		// callbacks.
		initSynthesizer();
		serviceCallbacks = new ServiceCallbacks(this);
		speaker = new ChatController(this, serviceCallbacks);
		showForegroundNotification();
		acquireWakeLock();
		// audioManager must be fetched before setSolo, which uses it.
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        setSolo(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        setSolo(false);
		// The stream is unmuted only if this service muted it.
		if (isMuted)
			setMuted(false);
		if (recognitionHandler != null)
			recognitionHandler.release();
		if (synthesizer != null)
			synthesizer.shutdown();
		synchronized (this) {
			if (bookReader != null)
				bookReader = null;
		}
		// Releasing the lock only when it is held avoids releasing it twice.
		if (wakeLock.isHeld())
			wakeLock.release();
		if(speaker != null)
			speaker.cancelAll();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// After a sticky restart the system may pass a null intent, which is ignored.
		if (intent != null)
			if (intent.getBooleanExtra(getString(R.string.shutdown), false))
				sendShutdownToClient();
			else if (intent.getBooleanExtra("speak intro", false))
				speakIntro = true;
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

}
