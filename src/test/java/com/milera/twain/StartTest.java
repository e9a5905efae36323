/*
 * Tests what a launch does. The first launch registers, stores the encrypted password and is
 * greeted by name. A failed form shows red hints, and cancel closes everything. A later launch
 * syncs with the server, greets by name and enables the menu.
 */
package com.milera.twain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.milera.twain.messaging.AesEncryptor;

import java.util.Arrays;
import java.util.List;

/** First and later launches. */
public class StartTest extends OnPhone {
	@Test
	public void firstLaunchRegistersThenTheBearIntroducesItselfAndGreets() throws Exception {
		phone.register();
		List<String> said = phone.takeSaid();
		// The intro comes first, then the greeting with the registered name.
		assertEquals(phone.app.getString(R.string.intro), said.get(0));
		assertTrue(said.get(1), said.get(1).contains("Ann!"));
		assertTrue(phone.screen().contains(phone.app.getString(R.string.status_listening)));
		TimeZoneDatabase db = new TimeZoneDatabase(phone.app).open();
		// The password typed at registration is stored only in encrypted form.
		assertEquals(AesEncryptor.encrypt("secret", true), db.getPassword());
		db.close();
	}

	@Test
	public void emptyFieldsAndUnequalPasswordsShowRedHintsAndCancelClosesTheApp() throws Exception {
		phone.launch();
		phone.type("edittext_password", "secret");
		// The confirmation differs from the password, and the other fields stay empty.
		phone.type("edittext_confirm_passord", "other");
		phone.tap("button_register");
		List<String> screen = phone.screen();
		// All four hints show at once, so one tap reports every problem.
		assertTrue(screen.toString(), screen.containsAll(Arrays.asList(
				"(red hint: " + phone.app.getString(R.string.error_email) + ")",
				"(red hint: " + phone.app.getString(R.string.error_first_name) + ")",
				"(red hint: " + phone.app.getString(R.string.error_bear_name) + ")",
				"(red hint: " + phone.app.getString(R.string.error_password_not_match) + ")")));
		TimeZoneDatabase db = new TimeZoneDatabase(phone.app).open();
		// A failed registration stores no user.
		assertNull(db.getUsername());
		db.close();
		phone.tap("button_cancel");
		// Cancel leaves no activity and no service.
		assertNull(phone.top());
		assertNull(phone.serviceController);
	}

	@Test
	public void laterLaunchSyncsTurnsTheMenuOnAndGreetsByName() throws Exception {
		phone.register();
		phone.back();
		assertNull(phone.top());
		phone.takeSaid();
		// Clearing the queries makes indices 0 and 1 the first two queries of this launch: a sync
		// with a number, then the time greeting.
		phone.server.queries().clear();
		phone.launch();
		assertTrue(phone.server.queries().get(0), phone.server.queries().get(0).matches("syncdata \\d+"));
		assertTrue(phone.server.queries().get(1).startsWith("TIMEGREETING "));
		assertTrue(phone.takeSaid().get(0).contains("Ann!"));
		// menu returns true here, so the history menu is enabled for a registered user.
		assertTrue(phone.menu("action_history"));
	}
}
