package com.obmerex.emp.web.servlet.mvc;

import com.obmerex.emp.core.EMPException;

import java.util.Map;

/**
 * A flow failure carrying the model (with the flow context) so that an error view can show it.
 */
public class BizLogicException extends EMPException {

	private Map model;

	private Exception exception;

	public BizLogicException(Map model, Exception e) {
		super(e == null ? null : e.getMessage(), e);
		this.model = model;
		this.exception = e;
	}

	public Map getModel() {
		return model;
	}

	public Exception getException() {
		return exception;
	}
}
