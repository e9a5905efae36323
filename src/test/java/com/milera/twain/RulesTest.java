/*
 * Three tests drive the app through the phone from the OnPhone base, each checking one rule at the
 * point where its caller applies it. A time limit given in speech ends a paused reading and saves
 * the place. The spoken time matches the clock of the named zone. A password change is stored only
 * after the current password is given correctly. Each test registers first, then reads results
 * from what the bear says, the screen texts, the server's recorded queries or the app's database.
 */
package com.milera.twain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milera.twain.messaging.AesEncryptor;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.LocalTime;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The rules, each through the caller that uses it: a spoken limit, the time in a zone, the stored password. */
public class RulesTest extends OnPhone {
	/**
	 * Registers and drops what was said meanwhile, the intro and the greeting, so the next
	 * takeSaid() holds only the answers to the test's own steps.
	 */
	void register() throws Exception {
		phone.register();
		phone.takeSaid();
	}

	@Test
	public void aSpokenLimitEndsTheReadingWhenItRunsOut() throws Exception {
		register();
		// The server answers with book 11, The Little Mermaid, and passes the spoken amount and
		// unit back with it, which the app uses as the limit.
		phone.say("read me a book called little mermaid for twenty five seconds");
		phone.tap("button_pause"); // the book stays open while paused, so only the limit ends it
		// 24.5 s is half a second short of the limit, so the book is still shown and nothing has
		// been saved yet.
		phone.advance(24500);
		assertTrue(phone.screen().contains("The Little Mermaid"));
		assertFalse(phone.server.queries().toString().contains("SAVEREADINGINFO"));
		// One more second reaches 25.5 s, past the limit. The paused reading never left the first
		// section, so the save names index 0 and position 0.
		phone.advance(1000);
		List<String> queries = phone.server.queries();
		assertEquals("SAVEREADINGINFO BOOKID 11 READINGINDEX 0 READINGPOSITION 0", queries.get(queries.size() - 1));
		assertFalse(phone.screen().contains("The Little Mermaid"));
	}

	@Test
	public void theTimeToldIsNowInThePlacesZone() throws Exception {
		register();
		// Sydney keeps summer time from October to April, New York from March to November
		String[][] asked = { { "what time is it in sydney", "Australia/Sydney" },
				{ "what time is it in new york", "America/New_York" },
				{ "what time is it", TimeZone.getDefault().getID() } };
		for (String[] q : asked) {
			phone.say(q[0]);
			String said = phone.takeSaid().get(0);
			// Hour and minutes are spoken apart, then am or pm follows a plain space or a narrow
			// no-break space (U+202F); locale data may put either before the day period.
			Matcher m = Pattern.compile("(\\d{1,2}) (\\d\\d)[ \u202f]+([ap]m)", Pattern.CASE_INSENSITIVE).matcher(said);
			assertTrue(said, m.find());
			// Minutes since midnight: 12 05 am gives 0*60+5 = 5, and 3 40 pm gives 180+40+720 =
			// 940.
			int told = Integer.parseInt(m.group(1)) % 12 * 60 + Integer.parseInt(m.group(2))
					+ (m.group(3).equalsIgnoreCase("pm") ? 720 : 0);
			int now = LocalTime.now(java.time.ZoneId.of(q[1])).toSecondOfDay() / 60;
			// The told time may equal now or be one minute behind, since the clock can turn a
			// minute between speaking and checking. Adding 1440 keeps midnight right: now 0 and
			// told 1439 give 1.
			assertTrue(said + " at " + LocalTime.now(java.time.ZoneId.of(q[1])), (now - told + 1440) % 1440 <= 1);
		}
	}

	@Test
	@Config(qualifiers = "h640dp") // tall enough to show the Password row of the settings
	public void aNewPasswordIsStoredOnlyWhenTheCurrentOneMatches() throws Exception {
		register();
		phone.menu("action_settings");
		phone.tap("Password");
		// The value stored before any attempt, used to show that the failed attempts leave it
		// alone.
		String stored = password();
		// Tapping with every field empty first asks for the current password.
		phone.tap("button_change_password");
		assertTrue(phone.screen().contains("(red hint: " + phone.app.getString(R.string.hint_password_current) + ")"));
		phone.type("edittext_old_password", "secret");
		phone.type("edittext_new_password", "honey");
		phone.type("edittext_new_password_repeat", "money");
		phone.tap("button_change_password");
		assertTrue(phone.screen().contains("(red hint: " + phone.app.getString(R.string.error_password_not_match) + ")"));
		phone.type("edittext_new_password_repeat", "honey");
		// The repeat now matches, but the current password differs only in case, and that alone is
		// refused.
		phone.type("edittext_old_password", "Secret");
		phone.tap("button_change_password");
		assertTrue(phone.screen().contains("(red hint: " + phone.app.getString(R.string.error_incorrect_current_password) + ")"));
		assertEquals(stored, password());

		phone.type("edittext_old_password", "secret");
		phone.tap("button_change_password");
		assertFalse(phone.screen().contains(phone.app.getString(R.string.title_dialog_change_password)));
		// The registered password was secret. Success closes the dialog and stores the new
		// password in the same encrypted form that registration uses.
		assertEquals(AesEncryptor.encrypt("honey", true), password());
	}

	/**
	 * Opens and closes its own database handle on each call, so no handle stays open between the
	 * steps of a test.
	 */
	String password() {
		TimeZoneDatabase db = new TimeZoneDatabase(phone.app).open();
		String password = db.getPassword();
		db.close();
		return password;
	}
}
