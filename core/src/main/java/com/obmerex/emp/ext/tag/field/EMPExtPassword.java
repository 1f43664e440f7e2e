/*
 * Reuses the text field's input rendering with input type password, client class
 * EMP.field.Password and its own default element class.
 */
package com.obmerex.emp.ext.tag.field;

/**
 * Password input field.
 */
public class EMPExtPassword extends EMPExtText {

	private static final long serialVersionUID = 1L;

	public EMPExtPassword() {
		super();
		cssElementClass = "emp_field_password_input";
	}

	protected String getType() {
		return "Password";
	}

	protected String getInputType() {
		return "password";
	}
}
