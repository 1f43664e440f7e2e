package com.obmerex.emp.timerecorder;

import java.util.Map;

/**
 * Implementation behind EMPTimerRecorder: logStart/logEnd time one access (the source map
 * carries the start between them), addThreadValue records timings of the current thread.
 */
public interface TimeRecorderIF
{
  public void setEnable(boolean enabled);

  public long logStart(Map source);

  public long addThreadValue(String key, long value);

  public long addThreadValue(String key, long value, String msg);

  public void logEnd(Map source, Map extra);
}
