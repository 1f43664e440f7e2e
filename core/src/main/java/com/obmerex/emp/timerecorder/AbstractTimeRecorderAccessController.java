/*
 * Records timing for each access check. checkAccess does not decide anything: it returns a map
 * holding the channel id, the request and the action id. beginAccess passes that map to
 * EMPTimerRecorder.logStart. endAccess reads the same map back, gets a context from the request
 * through the subclass hook, and builds a second map of transaction details for
 * EMPTimerRecorder.logEnd. So both begin and end expect the map that checkAccess returned.
 */
package com.obmerex.emp.timerecorder;

import com.obmerex.emp.accesscontrol.AccessController;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractTimeRecorderAccessController
  implements AccessController
{
  /**
   * Stays null until set, so every checkInfo map carries a null channelId unless setChannelId was
   * called.
   */
  private String channelId = null;
  /**
   * These fields hold the context names that handleTranInfo looks up; the keys written to the
   * output map stay fixed, such as "userId", whatever these names are set to.
   */
  private String userIdField = "userId";
  private String branchCodeField = "branchCode";
  private String sequenceNoField = "sequenceNo";
  private String errCodeField = "errCode";
  private String hostErrCodeField = "hostErrCode";

  public void beginAccess(Object checkInfo)
  {
    // The cast throws ClassCastException for anything other than a Map, such as a request object
    // passed by mistake.
    Map source = (Map)checkInfo;
    EMPTimerRecorder.logStart(source);
  }

  public Object checkAccess(Context ctx, Object request, String actionId)
    throws EMPException
  {
    Map source = new HashMap();

    source.put("channelId", this.channelId);
    source.put("request", request);
    source.put("actionId", actionId);
    return source;
  }

  public void endAccess(Object checkInfo, long beginTimeStamp)
  {
    // The "request" and "actionId" keys read below are the ones checkAccess put in this map.
    Map source = (Map)checkInfo;
    Object request = source.get("request");
    // A null context leaves the destination map with only txcode, because handleTranInfo then adds
    // nothing.
    Context ctx = getRequestContext(request);
    String actionId = (String)source.get("actionId");

    Map destination = new HashMap();
    // txcode is written before the context fields, and handleTranInfo never writes that key, so
    // the subclass-derived code is what reaches logEnd.
    String txCode = getTranCode(request, ctx, actionId);
    destination.put("txcode", txCode);
    handleTranInfo(ctx, actionId, destination);

    EMPTimerRecorder.logEnd(source, destination);
  }

  protected abstract Context getRequestContext(Object paramObject);

  /**
   * Each lookup has its own try, so a failing name drops only its own key: if reading branchCode
   * throws, userId, sequenceNo and both error codes are still recorded. A lookup that returns null
   * still adds its key with a null value.
   */
  protected void handleTranInfo(Context ctx, String actionId, Map extra)
  {
    if (ctx != null) {
      try
      {
        Object userId = ctx.getDataValue(this.userIdField);
        extra.put("userId", userId);
      }
      catch (Exception ex) {
      }
      try {
        Object branchCode = ctx.getDataValue(this.branchCodeField);
        extra.put("branchCode", branchCode);
      }
      catch (Exception ex) {
      }
      try {
        Object sequenceNo = ctx.getDataValue(this.sequenceNoField);
        extra.put("sequenceNo", sequenceNo);
      }
      catch (Exception ex) {
      }
      try {
        Object errCode = ctx.getDataValue(this.errCodeField);
        extra.put("errCode", errCode);
      }
      catch (Exception ex) {
      }
      try {
        Object errCode = ctx.getDataValue(this.hostErrCodeField);
        extra.put("hostErrCode", errCode); }
      catch (Exception ex) {
      }
    }
  }

  /**
   * By default the transaction code is the action id, for example "login" gives txcode "login";
   * override this to derive it from the request or the context.
   */
  protected String getTranCode(Object request, Context ctx, String actionId)
  {
    return actionId;
  }

  public void setBranchCodeField(String branchCodeField)
  {
    this.branchCodeField = branchCodeField;
  }

  public void setErrCodeField(String errCodeField) {
    this.errCodeField = errCodeField;
  }

  public void setHostErrCodeField(String hostErrCodeField) {
    this.hostErrCodeField = hostErrCodeField;
  }

  public void setSequenceNoField(String sequenceNoField) {
    this.sequenceNoField = sequenceNoField;
  }

  public String getUserIdField() {
    return this.userIdField;
  }

  public void setUserIdField(String userIdField) {
    this.userIdField = userIdField;
  }

  public String getBranchCodeField() {
    return this.branchCodeField;
  }

  public String getSequenceNoField() {
    return this.sequenceNoField;
  }

  public String getErrCodeField() {
    return this.errCodeField;
  }

  public String getHostErrCodeField() {
    return this.hostErrCodeField;
  }

  public String getChannelId() {
    return this.channelId;
  }

  public void setChannelId(String channelId) {
    this.channelId = channelId;
  }
}
