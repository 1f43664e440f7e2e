package com.obmerex.emp.log;

/**
 * The class to get a uniq ID to identify a request.
 */
public class UniqRequestId {
	private static int logId=0;
	private static Object synObj=new Object();

	private static ThreadLocal resources=new ThreadLocal();

	/**
	 * get uniq ID of the current request.
	 * @return the uniq ID
	 */
	public static String getLogId(int idLen){
	    // One id is kept per thread and returned on every call until endRequest, even if idLen
	    // differs between calls.
	    String logIdStr = (String)resources.get();

	    if(logIdStr == null){
	        int id=getNewLogId();
	        String tmp=String.valueOf(id);
	        char[] chrTmp=new char[idLen];
	        int len=tmp.length();
	        // A number longer than idLen keeps its leading digits: idLen 6 and id 1234567 give
	        // "123456".
	        if(len > idLen)len=idLen;
	        tmp.getChars(0,len,chrTmp,idLen-len);
	        for(int i=0;i<idLen-len;i++)
	            chrTmp[i] = '0'; 
	        logIdStr = new String(chrTmp);
	        resources.set(logIdStr);
	        return logIdStr;
	    }
	    return logIdStr;
	}
	
	/**
	 * clear resources the current request. this method  arrange a new empRequestId  for the next request.
	 */
	public static void endRequest(){
	    resources.set(null);
	}
	
	private static int getNewLogId(){
        int id;
        synchronized(synObj){
            logId++;
            // Wraps after 99999999 so ids never exceed 8 digits. The sequence goes 99999999, 0, 1,
            // so ids repeat after the wrap.
            if(logId>99999999)
            	logId=0;
        	id=logId;
        }
        return id;
	}
}
