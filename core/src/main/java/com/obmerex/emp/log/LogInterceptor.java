package com.obmerex.emp.log;

/**
 * EMPLog calls every registered implementation in registration order. A true result from any of
 * them stops EMPLog's own output.
 */
public interface LogInterceptor {
	/**
	*Record log information.
	*<p>
	* Returns true if the message has been handled by this interceptor,
	* in which case EMPLog does not log it itself.
	*</p>
	*
	* @param component the log identifer,here same as logger name of log4j-log record
	* @param type the log type, one of the type values of EMPLog
	* @param level the log level, an index into EMPLog.typeInfo
	* @param message the log record.
	* @param exception the exception that occurs, may be null.
	*/
	public boolean log(String component , int type , int level , String message,Throwable exception);
	
}
