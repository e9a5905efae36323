package com.milera.twain;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milera.twain.messaging.MessageSender;

/**
 * The main screen and EnTwainService's only client. It is bound between onStart and onStop, and
 * the service's messages arrive through replyMessenger (see HomeHandler).
 */
public class HomeFragment extends Fragment implements View.OnClickListener {
	/** The service's Messenger while connected, null otherwise. */
	Messenger serviceMessenger;
	final Messenger replyMessenger = new Messenger(new HomeHandler(this));
	final HomeServiceConnection serviceConnection = new HomeServiceConnection(this);
	private boolean bound;
	/** Set by the first 101, so the greeting is asked for only once. */
	private boolean readyReceived;

	private TextView statusView;
	private TextView heardView;
	private TextView answerView;
	private TextView bookTitleView;
	private LinearLayout readingLayout;

	/**
	 * Sends 4 with this fragment's Messenger as replyTo, so the service replies here. A connection
	 * made while resumed also sends 14, the resume that onResume could not send before it.
	 */
	void registerClient() {
		Message msg = Message.obtain(null, 4);
		msg.replyTo = replyMessenger;
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (isResumed())
			MessageSender.sendMessage(14, serviceMessenger);
	}

	void showStatus(int stringId) {
		statusView.setText(stringId);
	}

	/** The child's words. */
	void showHeard(String text) {
		heardView.setText(text);
	}

	/** The bear's words, or an error text. */
	void showAnswer(String text) {
		answerView.setText(text);
	}

	/**
	 * The service is ready. With listening 0 on the first 101, 11 asks for the greeting, after
	 * which the service listens.
	 */
	void onServiceReady(int listening) {
		((MainCallbacks) getActivity()).enableOptions();
		if (!readyReceived) {
			readyReceived = true;
			if (listening == 0)
				MessageSender.sendMessage(11, serviceMessenger);
		}
	}

	void showReading(String title) {
		bookTitleView.setText(title);
		readingLayout.setVisibility(View.VISIBLE);
	}

	void hideReading() {
		readingLayout.setVisibility(View.GONE);
		bookTitleView.setText(null);
	}

	/** The service asked to shut down: it is stopped and the app closes. */
	void shutdown() {
		Activity activity = getActivity();
		activity.stopService(new Intent(activity, EnTwainService.class));
		activity.finish();
	}

	/** A menu opened: the bear stops speaking. */
	public void onMenuOpened() {
		MessageSender.sendMessage(31, serviceMessenger);
	}

	/** The wide layout shows a menu beside Home: the service pauses. */
	public void onMenuShownWide() {
		MessageSender.sendMessage(13, serviceMessenger);
	}

	/** The wide layout closed its menu: the service resumes. */
	public void onMenuClosedWide() {
		MessageSender.sendMessage(14, serviceMessenger);
	}

	/** Back on Home leaves the app: the service stops itself. */
	public void beforeFinish() {
		MessageSender.sendMessage(103, serviceMessenger);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_talk:
			MessageSender.sendWithArg(1, 0, serviceMessenger);
			break;
		case R.id.button_pause:
			MessageSender.sendMessage(30, serviceMessenger);
			break;
		case R.id.button_resume:
			MessageSender.sendMessage(21, serviceMessenger);
			break;
		case R.id.button_back:
			MessageSender.sendMessage(22, serviceMessenger);
			break;
		case R.id.button_skip:
			MessageSender.sendMessage(29, serviceMessenger);
			break;
		case R.id.button_stop:
			// The service saves the position and ends the book; the controls go with it.
			MessageSender.sendMessage(23, serviceMessenger);
			hideReading();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);

		statusView = view.findViewById(R.id.textview_status);
		heardView = view.findViewById(R.id.textview_heard);
		answerView = view.findViewById(R.id.textview_answer);
		bookTitleView = view.findViewById(R.id.textview_book_title);
		readingLayout = view.findViewById(R.id.layout_reading);

		view.findViewById(R.id.button_talk).setOnClickListener(this);
		view.findViewById(R.id.button_pause).setOnClickListener(this);
		view.findViewById(R.id.button_resume).setOnClickListener(this);
		view.findViewById(R.id.button_back).setOnClickListener(this);
		view.findViewById(R.id.button_skip).setOnClickListener(this);
		view.findViewById(R.id.button_stop).setOnClickListener(this);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		bound = getActivity().bindService(new Intent(getActivity(), EnTwainService.class),
				serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onResume() {
		super.onResume();
		MessageSender.sendMessage(14, serviceMessenger);
	}

	@Override
	public void onPause() {
		super.onPause();
		MessageSender.sendMessage(13, serviceMessenger);
	}

	/**
	 * Sends 5 so the service stops replying here, then unbinds.
	 */
	@Override
	public void onStop() {
		super.onStop();
		MessageSender.sendMessage(5, serviceMessenger);
		if (bound) {
			getActivity().unbindService(serviceConnection);
			bound = false;
		}
		serviceMessenger = null;
	}
}
