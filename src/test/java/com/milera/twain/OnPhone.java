package com.milera.twain;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tests that run the app on a new phone (a recognizer, location off) each. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnPhone {
	Phone phone;

	@Before
	public void setUp() throws Exception {
		phone = new Phone(true, null);
	}

	@After
	public void tearDown() {
		phone.close();
	}
}
