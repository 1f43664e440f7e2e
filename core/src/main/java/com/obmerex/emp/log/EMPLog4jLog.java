package com.obmerex.emp.log;

import com.obmerex.emp.jmx.support.EMPJMXManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * <p>
 * In order to use the EMPLog4jLog to perform logging agency,
 * it must be set to EMPLog as it's logInstance.
 *</p>
 * 
 *This class is an implement of interface Log based on Log4j.
 *
 */
public class EMPLog4jLog implements Log {
	/**
	 * Sent as the source name of every JMX log notification.
	 */
	private String name = "EMPLog4jLog";
	private String notifyFilter = "*" ;
	
	private String notifyLevel = "ERROR" ;
	/**
	 * Kept in step with notifyLevel by setNotifyLevel; this int is the threshold sendNotify
	 * actually compares with.
	 */
	private int notifyLevelInt = EMPLog.ERROR ;
	
	/**
	 * Keys are component names and values are level names, as set by setComponentNotifyLevel.
	 */
	private Map notifyLevelMap = new HashMap() ;
	
	/**
	 * Record log information.
	 * <p>
	 * This method is similar to method <code>public void log(String component , int type , int level , String message,Throwable exception) </code>except that the field <code>Throwable exception=null</code> in second method.
	 *</p>
	 *
	 * @param component the log identifer,here same as logger name of log4j-log record
	 * @param type the log type, one of the type values of EMPLog
	 * @param level the log level
	 * @param message the log record.
	 */	
	public void log(String component , int type , int level , String message){
		log(component,type,level,message,null);
	}

	/**
	 * Record log inforamtion.
	 * <p>
	 * A JMX notification is sent first, then the message is written to the log4j logger named by component.
	 * </p>
	 *
	 * @param component the log identifer,here same as logger name of log4j-log record
	 * @param type the log type, one of the type values of EMPLog
	 * @param level the log level
	 * @param message the log record.
     * @param exception the exception that occurs, may be null.
	 */		
	public void log(String component , int type , int level , String message,Throwable exception){
		Logger logger = Logger.getLogger(component) ;		
		// The notification is sent before any log4j level check, so it goes out even when the
		// logger filters the message.
		sendNotify(component,type,level,message,exception);

		switch(type) {
		    case 0 : // DEBUG
		        if(logger.isDebugEnabled()) {
		            if (exception ==  null)
		                logger.debug(message) ;
		            else
		                logger.debug(message,exception) ;	            
		        }
		        break ;
            // TRACE has no log4j counterpart here and is written at debug level.
            case 1 : // TRACE
                if(logger.isDebugEnabled()) {
                    if (exception ==  null)
                        logger.debug(message) ;
                    else
                        logger.debug(message,exception) ;                   
                }
                break ;		    
			case 2 : // INFO
				if(logger.isInfoEnabled())
					if (exception ==  null)
						logger.info(message) ;
					else
						logger.info(message,exception) ;
				break ;
			// From WARNING up there is no enabled check here; log4j filters inside warn, error and
			// fatal. A type outside 0 to 5 writes nothing to log4j.
			case 3 : // WARNING
				if (exception ==  null)
					logger.warn(message) ;
				else
					logger.warn(message,exception) ;
				break ;
			case 4 : // ERROR
				if (exception ==  null)
					logger.error(message) ;
				else
					logger.error(message,exception) ;
				break ;
			case 5 : // FATAL
				if (exception ==  null)
					logger.fatal(message) ;
				else
					logger.fatal(message,exception) ;
				break ;
		}			
	}
	
	/**
	 * Initialize the EMP log,
     * If logSettingFile file ends with ".xml", the initialized method
     * public static void DOMConfigurator.configure(String filename) will be called, 
     * else method public static void PropertyConfigurator.configure(String filename) will 
     * be called.
     *
     * @param logSettingFile Configuration for initializing log4j.
	 */	
	public void init(String logSettingFile){
		// A null file name throws NullPointerException here.
		if(logSettingFile.endsWith(".xml"))
		    DOMConfigurator.configure(logSettingFile);	
		else
			PropertyConfigurator.configure(logSettingFile);
	}
	/**
	 * Setting the level of the log4j root logger.
     *@param level The value of log level.
	 * 
	 */	
	public void setLogLevel(String level){
        Logger.getRootLogger().setLevel(Level.toLevel(level));
	}
	
	/**
	 * get the level of the log4j root logger.
	 * 
	 * @return The value of level.
	 */	
	public String getLogLevel()
    {
        return Logger.getRootLogger().getLevel().toString();
    }

    public String getComponentLogLevel(String component) {		
		if(component==null)
			return Logger.getRootLogger().getLevel().toString();
		else
			return Logger.getLogger(component).getEffectiveLevel().toString();
    }
	
    public void setComponentLogLevel(String component,String level) {
		if(component==null)
			Logger.getRootLogger().setLevel(Level.toLevel(level));
		else
			Logger.getLogger(component).setLevel(Level.toLevel(level));
    }
	


	/**
	 * set the value of the notification filter per instance 
	 * 
	 * @param filter The value of filter.
	 */
	
	public void setNotifyFilter(String filter) {
		this.notifyFilter = filter ;
	}

	/**
	 * get the value of the notification filter per instance 
	 * 
	 * @return The value of filter.
	 */	
	public String  getNotifyFilter() {
		return this.notifyFilter;
	}
	
	private void sendNotify(String component,int type , int level , String message,Throwable e) {
		if(EMPJMXManager.getInstance() == null)
			return ;
		
		int notifyLevel = this.notifyLevelInt ;
		
		try {

			// A level set for the component overrides the instance threshold. Any failure while
			// reading it keeps the instance threshold.
			String cnl = (String) notifyLevelMap.get(component) ;
			if(cnl != null) {
				notifyLevel = notifyLevelOf(cnl, notifyLevel) ;
			}
			
		} catch(Exception e1) {
		}
		
		// Only types at or above the threshold notify. With the default ERROR threshold and no
		// component entry, only types 4 and 5 do.
		if(type < notifyLevel)
			return ;
		
		StringBuffer buf = new StringBuffer() ;
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z") ;
		buf.append(fmt.format(Calendar.getInstance().getTime())) ;
		buf.append(" ");
		buf.append(System.currentTimeMillis()%1000) ;
		buf.append(" ");
		buf.append(component) ;
		buf.append(" ");
		// The text and the notification type are both named from type.
		buf.append(EMPLog.typeInfo[type]) ;
		buf.append(" ");
		buf.append(message) ;

		EMPJMXManager.sendLogNotification(this,name,EMPLog.typeInfo[type],buf.toString(),e);	
	}

	private int notifyLevelOf(String level, int defaultLevel) {
		if("DEBUG".equals(level))
			return EMPLog.DEBUG ;
		else if("TRACE".equals(level))
			return EMPLog.TRACE ;
		else if("INFO".equals(level))
			return EMPLog.INFO ;
		else if("WARNING".equals(level))
			return EMPLog.WARNING ;
		else if("ERROR".equals(level))
			return EMPLog.ERROR ;
		return defaultLevel ;
	}

	/**
	 * get the value of the notification level per instance 
	 * 
	 * @return The value of notifyLevel.
	 */	

	public String getNotifyLevel() {
		return notifyLevel;
	}
	/**
	 * set the value of the notification level per instance 
	 * the log notification will be sent only if the log type is not lower than it;
	 * 
	 * @param level The value of notifyLevel.
	 */	
	public void setNotifyLevel(String level) {
		// The string is always stored, but the threshold only changes for the five names below.
		// Any other name leaves the previous threshold in force.
		notifyLevel = level ;
		if("DEBUG".equals(level))
			notifyLevelInt = EMPLog.DEBUG ;
		else if("TRACE".equals(level))
			notifyLevelInt = EMPLog.TRACE ;		
		else if("INFO".equals(level))
			notifyLevelInt = EMPLog.INFO ;
		else if("WARNING".equals(level))
			notifyLevelInt = EMPLog.WARNING ;
		else if("ERROR".equals(level))
			notifyLevelInt = EMPLog.ERROR ;
	}
	
	/**
	 * get the value of the notification level of a component,
	 * or the notification level of this instance if none is set for it.
	 * 
	 * @return The value of notifyLevel.
	 */	
	
	public String getComponentNotifyLevel(String component) {
		// Falls back to the instance level when the component has no entry of its own.
		if(notifyLevelMap.get(component) != null)
			return (String) notifyLevelMap.get(component) ;
		else
			return notifyLevel ;
	}
	/**
	 * set the value of the notification level per component.
	 * 
	 * @param level The value of notifyLevel.
	 */	
	public void setComponentNotifyLevel(String component,String level) {
		notifyLevelMap.put(component,level) ;
	}
	/**
	 * get the name of EMPLog
	 * 
	 * @return The name of EMPLog
	 */
	public String getName() {
		return name;
	}
	/**
	 * Set the name of this log
	 * 
	 * @param name The name of this log
	 */	
	public void setName(String name) {
		this.name = name;
	}
}
