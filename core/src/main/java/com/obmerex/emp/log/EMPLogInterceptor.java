/*
 * Labels each log line with the request being served. As an access controller, checkAccess builds
 * a label from the session id read from the context and the (optionally mapped) action id, and
 * stores it in thread-local state. As a log interceptor, registered with EMPLog when constructed,
 * log puts that label in front of every message written on the same thread. endAccess must follow
 * checkAccess on that thread, or the label stays on the thread for whatever work it does next.
 */
package com.obmerex.emp.log;

import com.obmerex.emp.accesscontrol.AccessController;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;

import java.util.Map;

/**
 * checkAccess sets a per-thread component id. Until endAccess clears it, every EMPLog call on that
 * thread is sent to logInstance (without one, to EMPLog's log instance) with that id in front, and EMPLog's own
 * output is skipped.
 */
public class EMPLogInterceptor implements AccessController,LogInterceptor {
	
	/**
	 * Per-thread label set by checkAccess; null means no access is in progress, so log returns
	 * false.
	 */
	private ThreadLocal componentIdRes=new ThreadLocal();
	private ThreadLocal uniqIdRes=new ThreadLocal();
	private int uniqIdLen=8;
	/**
	 * Static, so all instances share one counter; it is only changed inside the synObj lock.
	 */
	private static int uniqId=0;
	private String sessionIdField=null;
	
	
	private Log logInstance=null;
	private String componentIdPrefix=null;
	private Map componentIdMap=null;
	private String noneMapedComponentId=null;
	private boolean remainNoneMapedComponentId=true;
	private boolean appendUniqId=false;
	
	private static Object synObj=new Object();

	/**
	 * Each new instance adds itself to EMPLog's interceptor list; nothing here ever removes it.
	 */
	public EMPLogInterceptor(){
		EMPLog.registLogInterceptor(this);
	}
	
    public boolean log(String component,int type,int level,String msg,Throwable te){
    	String logComponentId = (String)componentIdRes.get();
    	// Without setLog, the line goes to EMPLog's own log instance.
    	Log log = logInstance != null ? logInstance : EMPLog.getLogInstance();
    	// Returning false lets EMPLog log normally on threads with no access in progress, or with no log.
    	if(logComponentId==null || log==null){
    		return false;
    	}
    	String tmpMsg;
        if(appendUniqId){
        	tmpMsg =(String)uniqIdRes.get()+" "+msg;
        } 
        else{
        	tmpMsg =msg;
        }
    	// With prefix P, session S1, action A and unique id 00000001, the logged text is "P-S1-A
    	// 00000001 msg".
    	tmpMsg=logComponentId+" "+tmpMsg;
        log.log(component,type,level,tmpMsg,te);
        return true;
    }
    
    public Object checkAccess(Context context,Object requestObj,String actionId)  throws EMPException {
    	String sessionId=null;
    	try{
    		// Any exception while reading the session field falls back to a fixed placeholder
    		// instead of failing the access.
    		sessionId = (String) context.getDataValue(sessionIdField);
    	}
    	catch(Exception e){
    		sessionId="not session created";
    	}
    	String realId=actionId;
    	// An action missing from the map gives null and is handled by the unmapped-action rules
    	// below.
    	if(componentIdMap != null){
    		realId = (String)componentIdMap.get(actionId);
    	}
    	if(realId ==null){
    		if(remainNoneMapedComponentId){
    			realId = actionId;
    		}
    		else if(noneMapedComponentId == null){
    			// Returns without setting a label, so lines on this thread are not prefixed by
    			// this interceptor.
    			return null;
    		}else{
    			realId = noneMapedComponentId;
    		}
    	}
    	
    	realId = sessionId+"-"+realId;
    	
    	if(appendUniqId){
	        // Drawn once per access, so every line of the request carries the same id.
	        uniqIdRes.set(getUniqId());
    	}
    	
    	if(componentIdPrefix!=null){
    		realId = componentIdPrefix+"-"+realId;
    	}
    	componentIdRes.set(realId);
    	return actionId;
    }
    
    public void beginAccess(Object accessInfo){
    }
    
    public void endAccess(Object accessInfo,long beginTimeStamp)
    {
    	// On a pooled thread, clearing this sends later log calls back to EMPLog's normal
    	// handling.
    	componentIdRes.set(null);
    	if(appendUniqId){
	        uniqIdRes.set(null);
    	}
    }


	/**
	 * Zero-pads the counter to uniqIdLen chars: with id 42 and length 8 the result is "00000042".
	 * Longer numbers keep their leading digits: 123456789 becomes "12345678".
	 */
	private String getUniqId(){
        int id;
        synchronized(synObj){
        	uniqId++;
        	id=uniqId;
        }
        String tmp=String.valueOf(id);
        char[] chrTmp=new char[uniqIdLen];
        int len=tmp.length();
        if(len > uniqIdLen)
        	len=uniqIdLen;
        tmp.getChars(0,len,chrTmp,uniqIdLen-len);
        for(int i=0;i<uniqIdLen-len;i++)
            chrTmp[i] = '0'; 
        String logIdStr = new String(chrTmp);
        return logIdStr;
	}

	public void setLog(Log log){
		this.logInstance=log;
	}

	public Log getLog(){
		return logInstance;
	}

	public String getComponentIdPrefix() {
		return componentIdPrefix;
	}

	public void setComponentIdPrefix(String componentIdPrefix) {
		this.componentIdPrefix = componentIdPrefix;
	}

	public Map getComponentIdMap() {
		return componentIdMap;
	}

	public void setComponentIdMap(Map componentIdMap) {
		this.componentIdMap = componentIdMap;
	}

	public boolean isAppendUniqId() {
		return appendUniqId;
	}

	public void setAppendUniqId(boolean appendUniqId) {
		this.appendUniqId = appendUniqId;
	}

	public int getUniqIdLen() {
		return uniqIdLen;
	}

	public void setUniqIdLen(int uniqIdLen) {
		this.uniqIdLen = uniqIdLen;
	}

	public String getNoneMapedComponentId() {
		return noneMapedComponentId;
	}

	public void setNoneMapedComponentId(String noneMapedComponentId) {
		this.noneMapedComponentId = noneMapedComponentId;
	}

	public boolean isRemainNoneMapedComponentId() {
		return remainNoneMapedComponentId;
	}

	public void setRemainNoneMapedComponentId(boolean remainNoneMapedComponentId) {
		this.remainNoneMapedComponentId = remainNoneMapedComponentId;
	}

	public String getSessionIdField() {
		return sessionIdField;
	}

	public void setSessionIdField(String sessionIdField) {
		this.sessionIdField = sessionIdField;
	}
}
