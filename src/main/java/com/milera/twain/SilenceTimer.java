/*
 * Silence detector armed by RecognitionHandler. On expiry it either reports long silence to the
 * client or asks the service, through message 2 with arg 1, to stop recognition with code 1, which
 * can schedule a retry.
 */
package com.milera.twain;

import android.os.CountDownTimer;

import com.milera.twain.messaging.MessageSender;

public class SilenceTimer extends CountDownTimer {
    final RecognitionHandler owner;

    Boolean promptSent = false;

    public SilenceTimer(RecognitionHandler owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }

    @Override
    public void onFinish() {
        synchronized(this) {
            // The increment comes after the comparison, so message 6 goes out on the eleventh
            // timeout in a row and the count then resets. Otherwise the stop request is sent at
            // most once per arming.
            if(owner.silentCount++ == 10) {
                MessageSender.sendMessage(6, owner.service.replyMessenger);
                owner.silentCount = 0;
            } else if(!promptSent) {
                MessageSender.sendWithArg(2, 1,
                        owner.service.messenger);
                promptSent = true;
            }
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }
}
