package com.obmerex.emp.web.servlet.mvc;

import com.obmerex.emp.core.EMPException;

/**
 * Request data failed the input checks; the messages are in the context's error kColl.
 */
public class InvalidInputException extends EMPException {

	public InvalidInputException() {
		super();
	}

	public InvalidInputException(String message) {
		super(message);
	}
}
