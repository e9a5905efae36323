/*
 * Counts down a reading time limit for a BookReader. When it ends, it tells the reader's listener
 * about the timeout and sends message 24 through the reader's messenger; ticks do nothing.
 */
package com.milera.twain;

import android.os.CountDownTimer;

import com.milera.twain.messaging.MessageSender;

public class ReadingTimer extends CountDownTimer {
    final BookReader owner;
    
    public ReadingTimer(BookReader owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }

    @Override
    public void onFinish() {
        owner.listener.onTimeout();
        MessageSender.sendMessage(24, owner.messenger);
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }
    
}
