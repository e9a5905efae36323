package com.milera.twain;

class RegistrationErrorListener implements com.a.a.v {
	final ChatController owner;

	RegistrationErrorListener(ChatController chatController) {
		owner = chatController;
	}

	@Override
	public void a(com.a.a.ab arg0) {
		owner.registerUser();
	}
}
