package com.lanrovio.cmis.pub.exception;

/**
 * The Class DaoException 持久层异常类.
 */
public class DaoException extends ComponentException {
	/**
	 * Instantiates a new dao exception.
	 *
	 * @param message the message
	 */
	public DaoException(String message) {
		super(message);
	}

	/**
	 * Instantiates a new dao exception.
	 *
	 * @param id the id
	 * @param message the message
	 */
	public DaoException(String id, String message) {
		// The id is folded into the message, not passed as a key. For example, id "A1" and message
		// "not found" give "业务组件[A1] not found", and a null id prints as "null".
		super("业务组件[" + id + "] " + message);
	}

	/**
	 * Instantiates a new dao exception.
	 *
	 * @param id the id
	 * @param message the message
	 * @param originalException the original exception
	 */
	public DaoException(String id, String message, Exception originalException) {
		// Same prefix; the cause must be an Exception, not any Throwable.
		super("业务组件[" + id + "] " + message, originalException);
	}
}
