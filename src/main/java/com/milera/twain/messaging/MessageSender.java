/*
 * Every send goes through sendWithArgAndText, which builds one Message with what, arg1, arg2 0 and
 * the text as obj; the other three methods pass 0 for arg1 or null for the text.
 */
package com.milera.twain.messaging;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Sends Messenger messages. A null messenger (no screen bound yet) sends nothing.
 */
public final class MessageSender {

	private MessageSender() {
	}

	public static void sendMessage(int what, Messenger messenger) {
		sendWithArgAndText(what, 0, null, messenger);
	}

	public static void sendWithArg(int what, int arg1, Messenger messenger) {
		sendWithArgAndText(what, arg1, null, messenger);
	}

	/** The text goes in msg.obj. */
	public static void sendWithText(int what, String text, Messenger messenger) {
		sendWithArgAndText(what, 0, text, messenger);
	}

	public static void sendWithArgAndText(int what, int arg1, String text, Messenger messenger) {
		if (messenger == null)
			return;
		try {
			messenger.send(Message.obtain(null, what, arg1, 0, text));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
