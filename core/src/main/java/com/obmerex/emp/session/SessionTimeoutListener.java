/*
 * Callback interface that receives a timed-out session's id and its Context.
 */
package com.obmerex.emp.session;

import com.obmerex.emp.core.Context;

/**
 * session timeout listener,当session timeout的时候，执行该接口方法
 */
public interface SessionTimeoutListener {

	public void sessionTimeout(String sessionId, Context context);

}
