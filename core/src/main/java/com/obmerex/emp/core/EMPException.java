/*
 * Only supplies the four standard Exception constructors, passing message and cause straight
 * through.
 */
package com.obmerex.emp.core;

/**
 * EMP平台的基础异常，所有平台检查异常的父类
 */
public class EMPException extends Exception {

	public EMPException() {
		super();
	}

	public EMPException(String message) {
		super(message);
	}

	public EMPException(Throwable cause) {
		super(cause);
	}

	public EMPException(String message, Throwable cause) {
		super(message, cause);
	}
}
