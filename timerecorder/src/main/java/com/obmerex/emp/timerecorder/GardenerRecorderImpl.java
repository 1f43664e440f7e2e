/*
 * Adapts the static per-thread recorder and logging helpers to TimeRecorderIF by delegating each
 * call. logStart stamps a start time into threadInfo, and logEnd reads it back while taking the
 * transaction fields from envInfo.
 */
package com.obmerex.emp.timerecorder;

import java.util.Map;

public class GardenerRecorderImpl implements TimeRecorderIF  {
	public void setEnable(boolean isEnable) {
		ThreadTimeRecordor.setEnable(isEnable);
	}
	
	public long addThreadValue(String valueName, long value) {
		return ThreadTimeRecordor.addThreadValue(valueName, value);
	}
	public long addThreadValue(String valueName, long value, String msg) {
		return ThreadTimeRecordor.addThreadValue(valueName, value, msg);
	}
	public void logEnd(Map threadInfo, Map envInfo) {
		String txcode = (String)envInfo.get("txcode");
		String userId = (String)envInfo.get("userId");
		String branchCode = (String)envInfo.get("branchCode");
		String sequenceNo = (String)envInfo.get("sequenceNo");
		String errCode = (String)envInfo.get("errCode");
		String hostErrCode = (String)envInfo.get("hostErrCode");
		
		// The channel id comes from threadInfo rather than envInfo and becomes the logger's app
		// name, so a null one falls back to "EMP".
		String channelId = (String)threadInfo.get("channelId");

		ThreadTimeRecordorUtil.logEnd(channelId, threadInfo, txcode, userId, branchCode, sequenceNo, errCode, hostErrCode);
	}
	public long logStart(Map threadInfo) {
		return ThreadTimeRecordorUtil.logStart(threadInfo);
	}
}
