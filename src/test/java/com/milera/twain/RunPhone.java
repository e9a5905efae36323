/*
 * main runs the one session test through JUnit so that the Robolectric runner builds the sandbox,
 * and turns the result into the exit code. session reads standard input on a daemon thread into a
 * queue and loops while an activity is on top. Every 100 ms it advances the phone by the wall time
 * that has passed and prints speech and events. Each command line goes through command and then
 * the screen is printed too. Phone data is copied in from a kept folder before launch and copied
 * back after the loop, so a registration lasts between runs.
 */
package com.milera.twain;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start (./run): the app on the Robolectric phone, with the stand-in servers, driven by
 * commands on standard input, one a line (see README). Time on the phone follows the clock while
 * it waits for a command. It is not a test: JUnit only opens the sandbox for it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunPhone {
	/** Standard output; Robolectric's own chatter goes to standard error. */
	static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

	public static void main(String[] args) {
		// From here on System.out is standard error, so anything else that prints there stays out
		// of the command output, which only out writes.
		System.setOut(System.err);
		Result result = new JUnitCore().run(Request.aClass(RunPhone.class));
		for (Failure failure : result.getFailures())
			failure.getException().printStackTrace(out);
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void session() throws Exception {
		// -Drecognizer=none and -Dtts=none build a phone without a recognizer or without a speech
		// engine. The location property is passed as given and is null when unset.
		Phone phone = new Phone(!"none".equals(System.getProperty("recognizer")), System.getProperty("location"));
		phone.ttsEngine = !"none".equals(System.getProperty("tts"));
		File kept = new File(System.getProperty("phone.data", "target/phone"));
		// Before launch, the kept folder's data is copied into the phone, so a user registered in
		// an earlier run starts out already registered.
		Phone.copyTree(kept, phone.dataDir());
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;)
					lines.add(line);
			} catch (Exception e) {
				// end of input
			}
			// Queued at end of input or on a read error, so the loop stops just as it does after a
			// typed quit.
			lines.add("quit");
		});
		// A daemon thread, so a readLine that is still waiting does not keep the JVM alive after
		// the session.
		reader.setDaemon(true);
		reader.start();

		// Qualifiers are set before launch so that the activity is built with them.
		if (System.getProperty("qualifiers") != null)
			RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
		phone.launch();
		show(phone, true);
		long last = System.currentTimeMillis();
		while (phone.top() != null) {
			// Waits at most 100 ms, so the phone's time keeps up with the clock even when no
			// command comes.
			String line = lines.poll(100, TimeUnit.MILLISECONDS);
			long now = System.currentTimeMillis();
			// Advances the phone by the real time since the last step. For example, a line
			// arriving 350 ms after the last poll moves the phone on 350 ms.
			phone.advance(now - last);
			last = now;
			if (line == null) {
				// Without a command only speech and events are printed. The screen is printed
				// after commands, not every 100 ms.
				show(phone, false);
				continue;
			}
			line = line.trim();
			if (line.isEmpty())
				continue;
			out.println("> " + line);
			if (line.equals("quit"))
				break;
			command(phone, line);
			show(phone, true);
			// Restarts the timing after the command, so the wall time spent running it is not
			// added to the phone's clock on the next pass.
			last = System.currentTimeMillis();
		}
		// Copies the data back for the next run, both after quit and when the app closed itself.
		Phone.copyTree(phone.dataDir(), kept);
		phone.close();
	}

	static void command(Phone phone, String line) throws Exception {
		// The first word picks the command and the rest is its argument. For example, type
		// edittext_password secret gives type and edittext_password secret, and type then splits
		// the argument once more into field and text.
		String[] words = line.split("\\s+", 2);
		String rest = words.length > 1 ? words[1] : "";
		switch (words[0]) {
		case "say":
			phone.say(rest);
			break;
		case "tap":
			phone.tap(rest);
			break;
		case "type":
			String[] field = rest.split("\\s+", 2);
			phone.type(field[0], field.length > 1 ? field[1] : "");
			break;
		case "menu":
			phone.menu(rest);
			break;
		case "back":
			phone.back();
			break;
		case "pick":
			phone.pick(rest);
			break;
		case "shot":
			phone.shot(rest);
			break;
		case "notification":
			// Runs only while the service runs, and sends the content intent of the service's last
			// foreground notification.
			if (phone.serviceController != null)
				shadowOf(phone.service()).getLastForegroundNotification().contentIntent.send();
			phone.settle();
			break;
		case "offline":
			phone.server.stop();
			break;
		// Any unknown word prints the list of commands and changes nothing.
		default:
			out.println("(commands: say TEXT, tap NAME, type NAME TEXT, menu ID, back, pick PATH, shot FILE.png, notification, offline, quit)");
		}
	}

	/** Prints what the bear said and what the phone did; with screen, the top window's texts. */
	static void show(Phone phone, boolean screen) {
		for (String said : phone.takeSaid())
			out.println("bear: " + said);
		for (String event : phone.events)
			out.println(event);
		// Cleared after printing, so each event is shown once.
		phone.events.clear();
		if (screen && phone.top() != null)
			out.println("screen: " + String.join(" | ", phone.screen()));
	}
}
