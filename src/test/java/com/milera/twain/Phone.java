package com.milera.twain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/**
 * The phone that the tests and ./run give the app, inside a Robolectric sandbox: it starts and
 * stops the app's activities and service as Android would, plays the TTS engine (PhoneVoice),
 * the speech recognizer and the location, and points the app at the stand-in servers. It does
 * the phone's part and no more: all the rest is the app's own code.
 */
public class Phone {
	/** Milliseconds the engine takes for each character of a book section. */
	static final long MILLIS_PER_CHAR = 50;

	final Application app = RuntimeEnvironment.getApplication();
	final StandInServer server;
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	final Map<Activity, Object[]> requesters = new HashMap<>();
	ServiceController<EnTwainService> serviceController;
	boolean ttsEngine = true;
	private TextToSpeech initialised;
	private boolean readyDelivered;
	private long sectionStarted;
	private Object[] pendingPick;
	private int startId;
	private int toasts;
	/** What the bear began to say and what the phone did, since last taken. */
	final List<String> said = new ArrayList<>();
	final List<String> events = new ArrayList<>();

	/**
	 * @param recognizer whether a speech recognition service is installed
	 * @param location "LAT,LON" for the phone's fix, or null for location off
	 */
	public Phone(boolean recognizer, String location) throws IOException {
		server = StandInServer.start();
		System.setProperty("twain.server", server.url());
		System.setProperty("twain.weather", server.url());
		// The app keeps these in static fields; a new phone starts without them.
		ChatController.clientId = null;
		ChatController.sessionData = new JSONObject();
		if (recognizer) {
			ComponentName cn = new ComponentName("com.phone.speech", "com.phone.speech.Recognizer");
			shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
			shadowOf(app.getPackageManager()).addIntentFilterForService(cn,
					new IntentFilter(RecognitionService.SERVICE_INTERFACE));
		}
		ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
		lm.setLocationEnabled(location != null);
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, location != null);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		if (location != null) {
			String[] latLon = location.split(",");
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(Double.parseDouble(latLon[0].trim()));
			fix.setLongitude(Double.parseDouble(latLon[1].trim()));
			fix.setTime(System.currentTimeMillis());
			lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		}
		// A bind to the service creates it, as BIND_AUTO_CREATE does.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, EnTwainService.class), new ServiceBinder());
	}

	class ServiceBinder extends Binder {
		@Override
		public IInterface queryLocalInterface(String descriptor) {
			return service().onBind(null).queryLocalInterface(descriptor);
		}
	}

	EnTwainService service() {
		if (serviceController == null) {
			serviceController = Robolectric.buildService(EnTwainService.class).create();
			events.add("(service started)");
		}
		return serviceController.get();
	}

	/** Opens the app from the launcher, as the manifest names it. */
	public Activity launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(intent, null, -1);
		settle();
		return top();
	}

	Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	private void open(Intent intent, Activity requester, int requestCode) throws Exception {
		ComponentName cn = intent.getComponent();
		if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
			if (Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
				pendingPick = new Object[] { requester, requestCode };
				// The gallery covers the app, which is paused and stopped until it comes back.
				stack.get(stack.size() - 1).pause().stop();
				events.add("(the gallery is open: pick a picture)");
			} else {
				events.add("(the phone opens " + intent.getAction() + " " + (intent.getData() == null ? "" : intent.getData()) + ")");
			}
			return;
		}
		ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (previous != null)
			previous.pause();
		ActivityController<? extends Activity> c = Robolectric
				.buildActivity(Class.forName(cn.getClassName()).asSubclass(Activity.class), intent).setup();
		stack.add(c);
		requesters.put(c.get(), new Object[] { requester, requestCode });
		if (previous != null)
			previous.stop();
	}

	/** Runs the app until it is quiet: nothing due, no request out, nothing left to say but a book section. */
	public void settle() throws Exception {
		long giveUp = System.currentTimeMillis() + 20000;
		boolean changed = true;
		while (changed && System.currentTimeMillis() < giveUp) {
			ShadowLooper.shadowMainLooper().idle();
			changed = system() | speakStep(false);
			if (networkBusy()) {
				Thread.sleep(5);
				changed = true;
			}
			changed |= !ShadowLooper.shadowMainLooper().isIdle();
		}
	}

	/** Lets time pass on the phone: timers fire and book sections are read to their end. */
	public void advance(long millis) throws Exception {
		for (long passed = 0; passed < millis; passed += 100) {
			ShadowLooper.shadowMainLooper().idleFor(java.time.Duration.ofMillis(Math.min(100, millis - passed)));
			PhoneVoice voice = voice();
			String[] head = voice == null ? null : voice.queue.peek();
			if (head != null && voice.headStarted
					&& SystemClock.uptimeMillis() - sectionStarted >= head[0].length() * MILLIS_PER_CHAR)
				speakStep(true);
			settle();
		}
	}

	PhoneVoice voice() {
		EnTwainService s = serviceController == null ? null : serviceController.get();
		return s == null || s.synthesizer == null ? null : (PhoneVoice) Shadow.extract(s.synthesizer);
	}

	/** The engine starts or finishes its next utterance; a book section only finishes when let. */
	boolean speakStep(boolean finishSection) {
		PhoneVoice voice = voice();
		String[] head = voice == null ? null : voice.queue.peek();
		if (head == null)
			return false;
		UtteranceProgressListener listener = voice.getUtteranceProgressListener();
		if (!voice.headStarted) {
			voice.headStarted = true;
			sectionStarted = SystemClock.uptimeMillis();
			said.add(head[0]);
			if (listener != null && head[1] != null)
				listener.onStart(head[1]);
			return true;
		}
		if ("read next".equals(head[1]) && !voice.interrupted && !finishSection)
			return false;
		voice.queue.poll();
		voice.headStarted = false;
		voice.interrupted = false;
		if (listener != null && head[1] != null)
			listener.onDone(head[1]);
		return true;
	}

	/** Android's part: services, activities, the engine's start and the recognizer's readiness. */
	private boolean system() throws Exception {
		boolean changed = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			service();
			serviceController.withIntent(intent).startCommand(0, ++startId);
			changed = true;
		}
		EnTwainService s = serviceController == null ? null : serviceController.get();
		if (s != null && (shadowOf(app).getNextStoppedService() != null || shadowOf(s).isStoppedBySelf())) {
			serviceController.destroy();
			serviceController = null;
			events.add("(service stopped)");
			s = null;
			changed = true;
		}
		if (s != null && s.synthesizer != null && s.synthesizer != initialised) {
			initialised = s.synthesizer;
			((PhoneVoice) Shadow.extract(s.synthesizer)).getOnInitListener()
					.onInit(ttsEngine ? TextToSpeech.SUCCESS : TextToSpeech.ERROR);
			changed = true;
		}
		RecognitionHandler recognizer = s == null ? null : s.recognitionHandler;
		if (recognizer == null || !recognizer.listening) {
			readyDelivered = false;
		} else if (!readyDelivered) {
			readyDelivered = true;
			recognizer.onReadyForSpeech(new Bundle());
			changed = true;
		}
		Activity requester = top();
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			open(intent, requester, requestCodeOf(intent));
			changed = true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (!c.get().isFinishing())
				continue;
			boolean wasTop = i == stack.size() - 1;
			if (wasTop)
				c.pause();
			stack.remove(i);
			Object[] asked = requesters.remove(c.get());
			if (asked[0] != null && (Integer) asked[1] >= 0)
				shadowOf((Activity) asked[0]).callOnActivityResult((Integer) asked[1],
						shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
			if (wasTop && !stack.isEmpty())
				stack.get(stack.size() - 1).restart().resume();
			c.stop().destroy();
			if (stack.isEmpty())
				events.add("(the app is closed)");
			changed = true;
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			events.add("toast: " + ShadowToast.getTextOfLatestToast());
		}
		return changed;
	}

	private int requestCodeOf(Intent intent) {
		org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(app).getNextStartedActivityForResult();
		return forResult != null && forResult.intent == intent ? forResult.requestCode : -1;
	}

	private boolean networkBusy() throws Exception {
		RequestQueue queue = ChatController.requestQueue;
		if (queue == null)
			return false;
		Field field = RequestQueue.class.getDeclaredField("mCurrentRequests");
		field.setAccessible(true);
		Collection<?> current = (Collection<?>) field.get(queue);
		synchronized (current) {
			return !current.isEmpty();
		}
	}

	// ---- what a person does ----

	/** Opens the app and registers Ann (bear Ted, password "secret") as a new user would. */
	public void register() throws Exception {
		launch();
		type("edittext_email", "ann@example.com");
		type("edittext_first_name", "Ann");
		type("edittext_bear_name", "Ted");
		type("edittext_password", "secret");
		type("edittext_confirm_passord", "secret");
		tap("button_register");
	}

	/** The recognizer hears text, if the app is listening. */
	public void say(String text) throws Exception {
		EnTwainService s = serviceController == null ? null : serviceController.get();
		RecognitionHandler recognizer = s == null ? null : s.recognitionHandler;
		if (recognizer == null || !recognizer.listening) {
			events.add("(nobody is listening)");
			return;
		}
		recognizer.onBeginningOfSpeech();
		recognizer.onEndOfSpeech();
		Bundle results = new Bundle();
		ArrayList<String> heard = new ArrayList<>();
		heard.add(text);
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, heard);
		recognizer.onResults(results);
		settle();
	}

	/** The top window: a showing dialog of the top activity, else the activity. */
	View window() {
		Dialog dialog = topDialog();
		if (dialog != null)
			return dialog.getWindow().getDecorView();
		return top() == null ? null : top().getWindow().getDecorView();
	}

	/** The newest showing dialog of the top activity (or of no activity, as a preference's). */
	Dialog topDialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog d = dialogs.get(i);
			if (d.isShowing() && (d.getOwnerActivity() == null || d.getOwnerActivity() == top()))
				return d;
		}
		return null;
	}

	/** Views of the top window whose id name, text, hint or description is name. */
	List<View> find(String name) {
		List<View> found = new ArrayList<>();
		View root = window();
		if (root != null)
			collect(root, name, found);
		return found;
	}

	private void collect(View v, String name, List<View> found) {
		if (!v.isShown())
			return;
		String id = null;
		if (v.getId() > 0) {
			try {
				id = v.getResources().getResourceEntryName(v.getId());
			} catch (RuntimeException e) {
				// no name
			}
		}
		if (name.equals(id) || v.getContentDescription() != null && name.equalsIgnoreCase(v.getContentDescription().toString())
				|| v instanceof TextView && (name.equalsIgnoreCase(((TextView) v).getText().toString())
						|| ((TextView) v).getHint() != null && name.equalsIgnoreCase(((TextView) v).getHint().toString())
						|| link((TextView) v, name) != null))
			found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), name, found);
	}

	private static ClickableSpan link(TextView v, String name) {
		if (!(v.getText() instanceof Spanned))
			return null;
		Spanned text = (Spanned) v.getText();
		int at = text.toString().indexOf(name);
		ClickableSpan[] spans = at < 0 ? new ClickableSpan[0] : text.getSpans(at, at + name.length(), ClickableSpan.class);
		return spans.length == 0 ? null : spans[0];
	}

	/** Picks "NAME" or, with a trailing number, the nth view of that name. */
	View view(String name) {
		List<View> found = find(name);
		int nth = 1;
		if (found.isEmpty() && name.matches(".* \\d+")) {
			nth = Integer.parseInt(name.substring(name.lastIndexOf(' ') + 1));
			found = find(name.substring(0, name.lastIndexOf(' ')));
		}
		return found.size() < nth ? null : found.get(nth - 1);
	}

	public boolean tap(String name) throws Exception {
		View v = view(name);
		if (v == null) {
			events.add("(nothing called " + name + " on the screen)");
			return false;
		}
		ClickableSpan span = v instanceof TextView ? link((TextView) v, name) : null;
		if (span != null) {
			span.onClick(v);
		} else if (!v.hasOnClickListeners() && row(v) != null) {
			View row = row(v);
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			int position = list.getPositionForView(row);
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		} else {
			v.performClick();
		}
		settle();
		return true;
	}

	/** The row of a list that holds v (a text of a row, as a preference's title), or null. */
	private static View row(View v) {
		while (v.getParent() instanceof View && !(v.getParent() instanceof AdapterView))
			v = (View) v.getParent();
		return v.getParent() instanceof AdapterView ? v : null;
	}

	public boolean type(String name, String text) throws Exception {
		View v = view(name);
		if (!(v instanceof EditText)) {
			events.add("(no field called " + name + ")");
			return false;
		}
		((EditText) v).setText(text);
		settle();
		return true;
	}

	/** Chooses an item of the top activity's options menu, as far as the activity offers it. */
	public boolean menu(String name) throws Exception {
		Activity a = top();
		Menu menu = new com.android.internal.view.menu.MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		MenuItem item = findItem(menu, name);
		if (item == null) {
			events.add("(no menu item " + name + ")");
			return false;
		}
		a.onOptionsItemSelected(item);
		settle();
		return true;
	}

	private MenuItem findItem(Menu menu, String name) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			String id = item.getItemId() > 0 ? app.getResources().getResourceEntryName(item.getItemId()) : "";
			if (name.equals(id) || name.equalsIgnoreCase(String.valueOf(item.getTitle())))
				return item;
			MenuItem inner = item.hasSubMenu() ? findItem(item.getSubMenu(), name) : null;
			if (inner != null)
				return inner;
		}
		return null;
	}

	public void back() throws Exception {
		Dialog dialog = topDialog();
		if (pendingPick != null) {
			pendingPick = null;
			stack.get(stack.size() - 1).restart().resume();
			events.add("(the gallery is closed)");
		} else if (dialog != null) {
			dialog.onBackPressed();
		} else if (top() != null) {
			top().onBackPressed();
		}
		settle();
	}

	/** The gallery answers the app's pending request with the picture at path. */
	public boolean pick(String path) throws Exception {
		if (pendingPick == null) {
			events.add("(the gallery is not open)");
			return false;
		}
		Object[] asked = pendingPick;
		pendingPick = null;
		// As Android does: the app restarts, gets the result, then resumes.
		ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
		c.restart();
		shadowOf((Activity) asked[0]).callOnActivityResult((Integer) asked[1], Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(path))));
		c.resume();
		settle();
		return true;
	}

	/** The top window drawn to a PNG file. */
	public void shot(String file) throws IOException {
		View root = window();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		events.add("(saved " + file + ")");
	}

	/** The texts shown on the top window, in order; hints in brackets, red ones marked. */
	public List<String> screen() {
		List<String> texts = new ArrayList<>();
		View root = window();
		if (root != null)
			texts(root, texts);
		return texts;
	}

	private static void texts(View v, List<String> texts) {
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			if (t.getText().length() > 0)
				texts.add(t.getText().toString());
			else if (v instanceof EditText && t.getHint() != null)
				texts.add("(" + (t.getCurrentHintTextColor() == Color.RED ? "red hint: " : "hint: ") + t.getHint() + ")");
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), texts);
	}

	/** What the bear began to say since the last call, emptied. */
	public List<String> takeSaid() {
		List<String> copy = new ArrayList<>(said);
		said.clear();
		return copy;
	}

	/** Leaves the phone: the stand-in stops. */
	public void close() {
		server.stop();
	}

	/** Copies the app's data (database, settings) between dir and the phone, for later starts. */
	static void copyTree(File from, File to) throws IOException {
		if (!from.exists())
			return;
		if (from.isDirectory()) {
			to.mkdirs();
			for (File f : from.listFiles())
				copyTree(f, new File(to, f.getName()));
		} else {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	File dataDir() {
		return app.getDataDir();
	}
}
