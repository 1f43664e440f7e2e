package com.obmerex.emp.timerecorder;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-thread timing store. While enabled, addThreadValue adds a value (e.g. milliseconds) to the
 * current thread's total under a key, in first-use order; the three-argument form also records
 * a message line. ThreadTimeRecordorUtil writes the values and messages at the end of an access
 * and clears them. While disabled nothing is recorded and 0 is returned.
 */
public class ThreadTimeRecordor
{
  private static volatile boolean enable = false;

  private static final ThreadLocal values = new ThreadLocal();
  private static final ThreadLocal msgs = new ThreadLocal();

  public static void setEnable(boolean flag)
  {
    enable = flag;
  }

  public static boolean isEnable()
  {
    return enable;
  }

  /** True when the current thread has recorded messages. */
  public static boolean isEnableMsg()
  {
    StringBuffer buf = (StringBuffer) msgs.get();
    return buf != null && buf.length() > 0;
  }

  /** Returns the new total under key. */
  public static long addThreadValue(String key, long value)
  {
    if (!enable)
      return 0L;
    Map map = (Map) values.get();
    if (map == null) {
      map = new LinkedHashMap();
      values.set(map);
    }
    Long old = (Long) map.get(key);
    long total = (old == null) ? value : old.longValue() + value;
    map.put(key, Long.valueOf(total));
    return total;
  }

  public static long addThreadValue(String key, long value, String msg)
  {
    if (!enable)
      return 0L;
    long total = addThreadValue(key, value);
    StringBuffer buf = (StringBuffer) msgs.get();
    if (buf == null) {
      buf = new StringBuffer();
      msgs.set(buf);
    }
    if (buf.length() > 0)
      buf.append('\n');
    buf.append(key).append('[').append(value).append("]:").append(msg);
    return total;
  }

  /** "key=total,key=total" of the current thread, "" when none. */
  public static String getThreadValueStr()
  {
    Map map = (Map) values.get();
    if (map == null)
      return "";
    StringBuffer buf = new StringBuffer();
    for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      if (buf.length() > 0)
        buf.append(',');
      buf.append(e.getKey()).append('=').append(e.getValue());
    }
    return buf.toString();
  }

  /** The current thread's message lines, "" when none. */
  public static String getThreadMsgStr()
  {
    StringBuffer buf = (StringBuffer) msgs.get();
    return buf == null ? "" : buf.toString();
  }

  public static void clearThreadValue()
  {
    values.remove();
    msgs.remove();
  }
}
