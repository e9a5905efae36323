package com.milera.twain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	Phone phone;

	@Before
	public void setUp() throws Exception {
		phone = new Phone(true, null);
	}

	@After
	public void tearDown() {
		phone.close();
	}

	@Test
	public void firstLaunchRegistersAndGreets() throws Exception {
		phone.launch();
		System.out.println(phone.screen());
		phone.type("edittext_email", "ann@example.com");
		phone.type("edittext_first_name", "Ann");
		phone.type("edittext_bear_name", "Ted");
		phone.type("edittext_password", "secret");
		phone.type("edittext_confirm_passord", "secret");
		phone.tap("button_register");
		System.out.println(phone.events);
		System.out.println(phone.takeSaid());
		System.out.println(phone.screen());
		System.out.println(phone.server.queries());
		phone.say("what time is it in paris");
		System.out.println(phone.takeSaid());
		System.out.println(phone.screen());
	}
}
