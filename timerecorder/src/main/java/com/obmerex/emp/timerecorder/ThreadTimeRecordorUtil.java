/*
 * Times a transaction and logs a one-line summary of it. logStart puts the current millisecond
 * time into the caller's map under START_TIME. A later logEnd on the same map subtracts that time,
 * fills in defaults for missing fields, and writes the line at info level to the logger named
 * appName plus ".transAccess". The other logEnd and logEndUid overloads only supply null or
 * default arguments to the full form.
 */
package com.obmerex.emp.timerecorder;

import java.util.Map;

import org.apache.log4j.Logger;

public class ThreadTimeRecordorUtil {
	
	public static final String START_TIME = "_START_TIME";
	public static String DEFAULT_USER_ID = "-";  
	public static String DEFAULT_BRANCH_CODE = "99999";  
	public static String DEFAULT_RETURN_CODE = "OK";
	public static String DEFAULT_APP_NAME = "EMP";
	public static String DEFAULT_SEQUENCE_NO = "0";
	
	public static long logStart(Map threadInfo) {
		long start = System.currentTimeMillis();
		threadInfo.put(START_TIME, new Long(start));
		return start;
	}

	protected static String getLogMsg(long costTime, String txcode, String userId, String branchCode, String sequenceNo, String errCode, String hostErrCode ) {
		String msg = "";
		
		if (userId == null) userId = DEFAULT_USER_ID;
		if (branchCode == null) branchCode = DEFAULT_BRANCH_CODE;
		if (sequenceNo == null) sequenceNo = DEFAULT_SEQUENCE_NO;
		if (errCode == null) errCode = DEFAULT_RETURN_CODE;
		// The host code is joined after a comma, so errCode null with hostErrCode "E12" gives
		// R[OK,E12]; txcode has no default and prints as null.
		if (hostErrCode != null) errCode = errCode + "," + hostErrCode;

		msg = msg + "T[" + txcode + "]";
		msg = msg + ":U[" + userId  + "]";
		msg = msg + ":B[" + branchCode  + "]";
		msg = msg + ":S[" + sequenceNo  + "]";
		msg = msg + ":R[" + errCode   + "]";
		msg = msg + ":" + costTime;
		
		if (ThreadTimeRecordor.isEnable()) {
			msg = msg + ":{" + ThreadTimeRecordor.getThreadValueStr() + "}";
			if (ThreadTimeRecordor.isEnableMsg()) {
				msg = msg + "\n" + ThreadTimeRecordor.getThreadMsgStr();
			}
			// Recorder values go into the line only when recording is enabled, and
			// clearThreadValue runs right after they are read.
			ThreadTimeRecordor.clearThreadValue();
		}
		
		return msg;
	}
	
	public static void logEnd(String appName, Map threadInfo, String txcode, String userId, String branchCode, String sequenceNo, String errCode, String hostErrCode) {
		long end = System.currentTimeMillis();
		long start = 0;
		Long lStart = (Long) threadInfo.get(START_TIME);
		// If logStart was never called on this map, start stays 0 and costTime equals the current
		// epoch milliseconds.
		if (lStart != null) start = lStart.longValue();

		long costTime = end - start;

		if (appName == null) appName = DEFAULT_APP_NAME;
		String logMsg = getLogMsg(costTime, txcode, userId, branchCode, sequenceNo, errCode, hostErrCode);
		
		// With appName "EMP", the logger is named "EMP.transAccess".
		Logger log = Logger.getLogger(appName+".transAccess");
		
		log.info(logMsg);
	}

	public static void logEnd(String appName, Map threadInfo,
			String txcode, String branchCode, String sequenceNo, String errCode, String hostErrCode) {
		// This overload leaves userId null, which the summary shows as "-".
		logEnd(appName, threadInfo, txcode, null, branchCode, sequenceNo, errCode, hostErrCode);
	}

	public static void logEnd(Map threadInfo,
			String txcode,	String branchCode, String sequenceNo, String errCode, String hostErrCode) {
		logEnd(DEFAULT_APP_NAME, threadInfo, txcode, branchCode, sequenceNo, errCode, hostErrCode);
	}

	public static void logEnd(Map threadInfo,
			String txcode,	String branchCode, String sequenceNo, String errCode ) {
		logEnd(DEFAULT_APP_NAME, threadInfo, txcode, branchCode, sequenceNo, errCode, null);
	}
	public static void logEndUid(Map threadInfo,
			String txcode, String userId, String branchCode, String sequenceNo, String errCode, String hostErrCode ) {
		logEnd(DEFAULT_APP_NAME, threadInfo, txcode, userId, branchCode, sequenceNo, errCode, hostErrCode);
	}

	public static void logEndUid(Map threadInfo,
			String txcode, String userId, String branchCode, String sequenceNo, String errCode ) {
		logEnd(DEFAULT_APP_NAME, threadInfo, txcode, userId, branchCode, sequenceNo, errCode, null);
	}
}
