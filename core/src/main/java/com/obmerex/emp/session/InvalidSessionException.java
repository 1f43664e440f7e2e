package com.obmerex.emp.session;

/**
 * The session of a request is invalid; controllers end it when they see this exception.
 */
public class InvalidSessionException extends SessionException {

	public InvalidSessionException() {
		super();
	}

	public InvalidSessionException(String message) {
		super(message);
	}
}
