/*
 * Subclass of EMPException with no state of its own; its one constructor takes no message or
 * cause.
 */
package com.obmerex.emp.jdbc;

import com.obmerex.emp.core.EMPException;

public class CoonectionNotEstablishException extends EMPException {
	public CoonectionNotEstablishException() {
	}
}
