/*
 * Signals a request submitted again; carries only a message.
 */
package com.obmerex.emp.web.servlet.mvc;

import com.obmerex.emp.core.EMPException;

public class DuplicateSubmitException extends EMPException {

	public DuplicateSubmitException(String message) {
		super(message);
	}
}
