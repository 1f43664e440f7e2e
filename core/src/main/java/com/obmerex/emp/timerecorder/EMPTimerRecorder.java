/*
 * A static front for one pluggable TimeRecorderIF shared by all callers. Until setTimeRecorderIF
 * installs an implementation, every call does nothing, and the calls that return a value give 0.
 * Runtime failures inside the implementation are caught and discarded, so recording time cannot
 * break the caller's request.
 */
package com.obmerex.emp.timerecorder;

import java.util.Map;

public class EMPTimerRecorder
{
  private static TimeRecorderIF recordImpl = null;
  public static final String TYPE_JSP = "JSP";
  public static final String TYPE_COMM = "COM";
  public static final String TYPE_DBACCESS = "DB";

  /**
   * Replacing the implementation affects every later call from any thread; passing null turns
   * recording back off.
   */
  public static void setTimeRecorderIF(TimeRecorderIF impl)
  {
    recordImpl = impl;
  }

  public static void setEnable(boolean flag)
  {
    try {
      if (recordImpl != null)
        recordImpl.setEnable(flag);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * A result of 0 means either that no implementation is installed or that it threw, so callers
   * cannot tell those two cases apart.
   */
  public static long logStart(Map source)
  {
    try {
      if (recordImpl == null) {
        return 0L;
      }
      return recordImpl.logStart(source);
    }
    catch (Exception e)
    {
    }
    return 0L;
  }

  public static long addThreadValue(String key, long timeStamp)
  {
    try {
      if (recordImpl == null) {
        return 0L;
      }
      return recordImpl.addThreadValue(key, timeStamp);
    }
    catch (RuntimeException e)
    {
    }
    return 0L;
  }

  public static long addThreadValue(String key, long timeStamp, String debugInfo)
  {
    try {
      if (recordImpl == null) {
        return 0L;
      }
      return recordImpl.addThreadValue(key, timeStamp, debugInfo);
    }
    catch (RuntimeException e)
    {
    }
    return 0L;
  }

  public static void logEnd(Map source, Map extra)
  {
    try {
      if (recordImpl != null)
        recordImpl.logEnd(source, extra);
    }
    catch (RuntimeException e)
    {
    }
  }
}
