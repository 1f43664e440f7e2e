package com.obmerex.emp.web.servlet.view;

/**
 * The page shown for an exception of the class named by the exception attribute (or a subclass);
 * without that attribute it takes any exception.
 */
public class ExceptionView extends JSPView {

	private String exception;

	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}

	public boolean handles(Exception e) {
		if (exception == null)
			return true;
		for (Class c = e.getClass(); c != null; c = c.getSuperclass()) {
			if (c.getName().equals(exception))
				return true;
		}
		return false;
	}
}
