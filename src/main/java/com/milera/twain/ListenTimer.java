/*
 * One-shot countdown. When it ends, it posts message 1 to the service's own messenger, which
 * ServiceHandler turns into a new listening attempt. Ticks are ignored.
 */
package com.milera.twain;

import android.os.CountDownTimer;

import com.milera.twain.messaging.MessageSender;

class ListenTimer extends CountDownTimer {
	final EnTwainService service;

	public ListenTimer(EnTwainService service, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.service = service;
	}

	@Override
	public void onFinish() {
		// While Home is hidden, its return starts listening.
		if (!service.isPaused)
			MessageSender.sendMessage(1, service.messenger);
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}
}
