/*
 * Adapts TimeRecorderIF to the per-thread recorder. The enable flag and thread values go straight
 * to ThreadTimeRecordor, while logging start and end goes through ThreadTimeRecordorUtil.
 */
package com.obmerex.emp.timerecorder;

import java.util.Map;

public class GardenerRecorderImpl
  implements TimeRecorderIF
{
  public void setEnable(boolean enabled)
  {
    ThreadTimeRecordor.setEnable(enabled);
  }

  public long addThreadValue(String key, long timeStamp)
  {
    return ThreadTimeRecordor.addThreadValue(key, timeStamp);
  }

  public long addThreadValue(String key, long timeStamp, String id)
  {
    return ThreadTimeRecordor.addThreadValue(key, timeStamp, id);
  }

  public void logEnd(Map source, Map extra)
  {
    // These keys match those written by AbstractTimeRecorderAccessController.endAccess. A context
    // value that is not a String fails the cast here, and EMPTimerRecorder.logEnd then catches the
    // exception, so that end record is lost.
    String txcode = (String)extra.get("txcode");
    String userId = (String)extra.get("userId");
    String branchCode = (String)extra.get("branchCode");
    String sequenceNo = (String)extra.get("sequenceNo");
    String errCode = (String)extra.get("errCode");
    String hostErrCode = (String)extra.get("hostErrCode");
    String appId = (String)source.get("appId");
    ThreadTimeRecordorUtil.logEnd(appId, source, extra, txcode, userId, branchCode, sequenceNo, errCode, hostErrCode);
  }

  public long logStart(Map source)
  {
    return ThreadTimeRecordorUtil.logStart(source);
  }
}
