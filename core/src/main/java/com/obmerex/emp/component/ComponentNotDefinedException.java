/*
 * Exception that ComponentFactory.getComponent throws when no top-level element of the factory's
 * document has the requested id.
 */
package com.obmerex.emp.component;

import com.obmerex.emp.core.EMPException;

public class ComponentNotDefinedException extends EMPException {
	
	private static final long serialVersionUID = 1L;

	public ComponentNotDefinedException() {
		
	}
	
	public ComponentNotDefinedException(String message) {
		super(message);
	}
	
}
