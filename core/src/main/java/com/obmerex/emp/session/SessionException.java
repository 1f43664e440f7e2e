package com.obmerex.emp.session;

import com.obmerex.emp.core.EMPException;

/**
 * Session not established, timed out or otherwise unusable.
 */
public class SessionException extends EMPException {

	public SessionException() {
		super();
	}

	public SessionException(String message) {
		super(message);
	}
}
