package com.obmerex.emp.log;

/**
 * Basic Log interface.
 * The actual log implemention class, such as EMPLog4jLog, implements interface Log.
 * <p>
 * In order to use the actual log to perform logging agency,
 * it must be set to EMPLog as it's logInstance.
 * </p>
 * 
 */
public interface Log {
	/**
	 *Record log information.
	 *<p>
	 * This method is equals to method <code>public void log(String component , int type , int level , String message,Throwable exception) </code>
     * except that the field <code>Throwable exception=null</code> in second method.
	 *</p>
     *
	 * @param component the log identifer,here same as logger name of log4j-log record
	 * @param type the log type, one of the type values of EMPLog
	 * @param level the log level, an index into EMPLog.typeInfo
	 * @param message the log record.
	 */
	public void log(String component , int type , int level , String message) ;
	/**
	* Record log information.
	*
	* @param component the log identifer,here same as logger name of log4j-log record
	* @param type the log type, one of the type values of EMPLog
	* @param level the log level, an index into EMPLog.typeInfo
	* @param message the log record.
	* @param exception the exception that occurs, may be null.
	*/
	public void log(String component , int type , int level , String message,Throwable exception) ;
	
	/**
	* Initialize the log file.
	*
	* @param logSettingFile Configuration for initializing the log.
	*/

	public void init(String logSettingFile) ;	
	/**
    * set the name of this log
    * 
	* @param name The name of this log
    */

	public void setName(String name) ;

}
