package com.obmerex.emp.session;

import com.obmerex.emp.core.EMPException;

/**
 * The session a request needs is missing, timed out or unusable.
 */
public class SessionException extends EMPException {

	public SessionException() {
		super();
	}

	public SessionException(String message) {
		super(message);
	}
}
