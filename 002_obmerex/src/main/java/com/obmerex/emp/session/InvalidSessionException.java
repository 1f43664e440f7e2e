package com.obmerex.emp.session;

/**
 * The session is no longer valid; the controllers remove it.
 */
public class InvalidSessionException extends SessionException {

	public InvalidSessionException() {
		super();
	}

	public InvalidSessionException(String message) {
		super(message);
	}
}
