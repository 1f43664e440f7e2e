/*
 * Prefixes each log category with an organisation number read from the context and each message
 * with the current user id, then hands both to EMPLog.log. The two overloads run the same steps,
 * except that the first passes a null throwable and the second forwards the caller's. Any
 * exception from a context read is swallowed, so logging still goes ahead with the fallback
 * values.
 */
package com.lanrovio.cmis.log;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.log.EMPLog;

/**
 * CMIS日志系统
 *
 *
 */
public class CMISLog extends EMPLog {

  /**
   * This field is public, static and not final, so any code can change which context data name is
   * read for the organisation number.
   */
  public static String distnoDataName = "S_distno";
  public static String currentuseridDataName = "currentUserId";
  public static String defaultDistNo = "0000";
  
  public CMISLog() {
    super();
  }
  /**
   * level:
   * DEBUG, INFO, WARNING, ERROR, FATAL
   */
  public static void log(Context context, String category, int type, int level, String message) {
    String distNo = null;
    String currentuserid = null;
    //设置类别（机构号）
    try {
      //获取机构号
      distNo = (String) context.getDataValue(distnoDataName);
    }
    catch (Exception e) {}
    
    // A missing or empty value, or a failed read, falls back to defaultDistNo, so a context
    // without S_distno logs under category "0000".
    if (distNo == null || "".equals(distNo)) {
      distNo = defaultDistNo;
    }
    
    // For example, distNo "0101" with category "loan" gives "0101.loan", while a null or empty
    // category gives just "0101".
    if (category != null && !"".equals(category)) {
      category = distNo + "." + category;
    }
    else {
      category = distNo;
    }
    
    //添加用户ID到日志信息（前缀:[currentuserid]）
    try {
      //获取当前用户ID
      currentuserid = (String) context.getDataValue(currentuseridDataName);
    }
    catch (Exception e) {}
    // If the user id read failed or found nothing, the prefix becomes "[null]", so a message
    // "saved" becomes "[null] saved".
    if(message != null)
        message = "[" + currentuserid + "] " + message;
    else
        message = "[" + currentuserid + "]" ;
    EMPLog.log(category, type, level, message, null);
  }

  /**
   * level: DEBUG, INFO, WARNING, ERROR, FATAL
   *
   * @param context
   * @param category
   * @param type
   * @param level
   * @param message
   * @param t
   */
  public static void log(Context context, String category, int type, int level, String message,
      Throwable t) {
    String distNo = null;
    String currentuserid = null;
    //设置类别（机构号）
    try {
      //获取机构号
      distNo = (String) context.getDataValue(distnoDataName);
    }
    catch (Exception e) {}
    
    if (distNo == null || "".equals(distNo)) {
      distNo = defaultDistNo;
    }
    
    if (category != null && !"".equals(category)) {
      category = distNo + "." + category;
    }
    else {
      category = distNo;
    }
    
    //添加用户ID到日志信息（前缀:[currentuserid]）
    try {
      //获取当前用户ID
      currentuserid = (String) context.getDataValue(currentuseridDataName);
    }
    catch (Exception e) {}
    if(message != null)
        message = "[" + currentuserid + "] " + message;
    else
        message = "[" + currentuserid + "]" ;
    // Unlike the other overload, this one forwards the caller's throwable so it is logged with the
    // message.
    EMPLog.log(category, type, level, message, t); 
  }

}
