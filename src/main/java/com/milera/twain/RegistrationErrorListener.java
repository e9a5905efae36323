/*
 * Volley error listener for registration requests; it retries by calling registerUser again, whose
 * retryCount limits the attempts.
 */
package com.milera.twain;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class RegistrationErrorListener implements Response.ErrorListener {
	final ChatController owner;

	RegistrationErrorListener(ChatController chatController) {
		owner = chatController;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		owner.registerUser();
	}
}
