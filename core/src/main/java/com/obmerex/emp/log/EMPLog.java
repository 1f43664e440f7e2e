package com.obmerex.emp.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 
 * EMPLog is used to provide logging mechanism in EMP.
 * EMPLog has only a static interface, and actual logging actions are performed by an actual log implemented object.
 * The log implemented object implements the interface Log.
 * 
 * 
 */
public class EMPLog {
	
	/**
	 * Set by nothing in this class; log and init do not read or change it.
	 */
	public static boolean initialized = false;
	
	public static int DEBUG = 0 ;
	public static int TRACE = 1 ;
	public static int INFO = 2 ;
	public static int WARNING = 3 ;
	public static int ERROR = 4 ;
	/**
	 * FATAL has the same value as ERROR, so a fatal call cannot be told apart from an error call
	 * and prints as "ERROR".
	 */
	public static int FATAL = ERROR ;
	
	public static String[] typeInfo = {"DEBUG","TRACE","INFO","WARNING","ERROR"} ;
	
	
    public static Log logInstance= null;
    
    public static List logInterceptors = new ArrayList();
    public static boolean appendUniqId = false;
    public static int uniqIdLen=6;
    /**
     *Record log information.
     *<p>
     *This method is equals to method "public static void log(String component,int type,int level,String message,Throwable te)" with te set to null.
     *</p>
     *
     */
    public static void log(String component,int type,int level,String message)
    {
    	log(component,type,level,message,null) ;
    }
    
    /**
     * 
     * @param component compnent ID
     * @param type log's type
     * @param level log's level
     * @param message log's content
     * @param te 错误对象
     */
    public static void log(String component,int type,int level,String message,Throwable te)
    {
    	boolean  done = false;
        // Every registered interceptor is called, even after one has returned true. The message
        // skips the normal output if any of them returned true.
        for(int i =0 ;i<logInterceptors.size();i++){
        	LogInterceptor inter=(LogInterceptor)logInterceptors.get(i);
        	if(inter.log(component,type,level,message,te))
        		done=true;
        }
        if(done)
        	return;
        String tmpMsg ;
        // The id is kept per thread, so every message on a thread carries the same id until
        // UniqRequestId.endRequest clears it.
        if(appendUniqId){
        	String logId=UniqRequestId.getLogId(uniqIdLen);
            tmpMsg =logId+" "+message;
        } 
        else{
        	tmpMsg =message;
        }

    	// With no logInstance set, the line goes to standard output. The milliseconds are not
    	// zero-padded, so 5 ms prints as "5", not "005".
    	if(logInstance==null) {
    		StringBuffer buf = new StringBuffer() ;
    		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ") ;
    		buf.append(fmt.format(Calendar.getInstance().getTime())) ;
    		buf.append(System.currentTimeMillis()%1000) ;
    		buf.append(" ");
    		buf.append(component) ;
    		buf.append(" ");
    		// type indexes typeInfo, so it must be 0 to 4 or this throws
    		// ArrayIndexOutOfBoundsException.
    		buf.append(typeInfo[type]) ;
    		buf.append(" ");
    		buf.append(tmpMsg) ;
    		if(te!= null) {
    			StringWriter sw = new StringWriter() ;
    			te.printStackTrace(new PrintWriter(sw)) ;
    			buf.append(sw.getBuffer()) ;
    		}

    		System.out.println(buf.toString()) ;

    	} else {
    		logInstance.log(component,type,level,tmpMsg,te) ;
        }
    	
    }
    
	/**
     * Initialize the log.
     * <p>
     * logInstance is created from the class logImplClass and initialized with logSettingFile.
     * </p>
     *
     */
    public static void init(String logImplClass,String logSettingFile)
    {
    	try {
    		// If the class cannot be loaded or created, the old logInstance stays. If only init
    		// fails, the new, partly set-up instance is kept. Either failure is only printed.
    		logInstance = (Log) Class.forName(logImplClass).newInstance() ;
    		logInstance.init(logSettingFile) ;
    	} catch (Exception e) {
    		e.printStackTrace() ;
    	}
    	
    }
    
    public static Log getLogInstance(){
    	return logInstance;
    }
    
    /**
     * Regist a log interceptor.
     *
     */
    public static void registLogInterceptor(LogInterceptor inter){
    	logInterceptors.add(inter);
    }
    
    /**
     * Cancel registeration of a log interceptor.
     *
     */
    public static void unregistLogInterceptor(LogInterceptor inter){
    	logInterceptors.remove(inter);
    }
}
