/*
 * Business exception that carries an optional error code and a message for the user, alongside the
 * ordinary message and cause.
 */
package com.lanrovio.cmis.base;

import com.obmerex.emp.core.EMPException;

/**
 * CMIS业务异常基类：错误码(key)和展示给用户的信息
 */
public class CMISException extends EMPException {

	private static final long serialVersionUID = 1L;

	/**
	 * Set only by the constructors that take a key; the others leave it null.
	 */
	private String errorCode;

	/**
	 * No constructor sets this; it stays null until setShowMessage is called.
	 */
	private String showMessage;

	public CMISException() {
		super();
	}

	public CMISException(String msg) {
		super(msg);
	}

	public CMISException(String key, String msg) {
		super(msg);
		this.errorCode = key;
	}

	public CMISException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public CMISException(String key, String msg, Throwable cause) {
		super(msg, cause);
		this.errorCode = key;
	}

	public CMISException(Throwable cause) {
		super(cause);
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getShowMessage() {
		return showMessage;
	}

	public void setShowMessage(String showMessage) {
		this.showMessage = showMessage;
	}
}
