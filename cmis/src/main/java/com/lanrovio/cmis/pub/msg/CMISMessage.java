/*
 * Looks up message definitions by code in the pool that CMISMessageLoader.init fills; before that
 * call every lookup finds nothing. It formats text as "code : description" and reports whether a
 * message is still active.
 */
package com.lanrovio.cmis.pub.msg;

import com.lanrovio.cmis.pub.msg.domain.SMsg;

public class CMISMessage {

	public static String MessageLevelError = "ERROR";
	public static String MessageLevelWarn = "WARN";
	public static String MessageLevelInfo = "INFO";
	
	public static String MessageStatusInvalid = "I";
	public static String MessageStatusActive = "A";

	public static String getMessage(String code){
		return getMessage(code,null);
	}
	
	public static String getMessage(String code,String[] param){
		SMsg msgCfgInfo = CMISMessageLoader.getMessageCfgPool().get(code);
		// An unknown code gives empty text rather than the code itself.
		if(msgCfgInfo == null) return "";
		String msg = msgCfgInfo.getMsgDesc();
		// substitute the {n} placeholders with the given parameters
		if(param != null && param.length >0){
			if(msg != null){
				for(int n=0;n<param.length;n++){
					String _p =param[n];
					// Index n replaces "{n}", and a null parameter prints as "null"; e.g. "{0}
					// missing" with ["x"] under code E01 gives "E01 : x missing".
					msg = msg.replace("{"+n+"}", String.valueOf(_p));
				}
			}
		}
		return code +" : " +msg;
	}
	
	public static boolean isNeed(String code){
		SMsg msgCfgInfo = CMISMessageLoader.getMessageCfgPool().get(code);
		return isNeed(msgCfgInfo);
	}
	
	public static boolean isNeed(SMsg msgCfgInfo){
		// A missing message or null status counts as not needed; only status "I" (after trimming)
		// disables an otherwise present message.
		if(msgCfgInfo == null || msgCfgInfo.getMsgSts() ==null ) return false;
		if(msgCfgInfo.getMsgSts().trim().equals(MessageStatusInvalid)) return false;
		return true;
	}
	
	
}
