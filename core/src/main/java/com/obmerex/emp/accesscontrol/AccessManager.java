/*
 * The object that checkAccess returns is the same value that beginAccess and endAccess take back,
 * so callers must hold on to it between the calls.
 */
package com.obmerex.emp.accesscontrol;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;

/**
 * 访问管理器，由接入服务(TCPIP、WebService)在处理请求前后调用
 */
public interface AccessManager {

	public Object checkAccess(Context context, Object requestObj, String accessItemId) throws EMPException;

	public void beginAccess(Object accessInfo);

	public void endAccess(Object accessInfo, long beginTimeStamp);
}
