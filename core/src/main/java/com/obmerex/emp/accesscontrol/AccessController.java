/*
 * Declares an access check that rejects by throwing or returns a token for the begin and end calls
 * that follow.
 */
package com.obmerex.emp.accesscontrol;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;

/**
 * 访问控制器。checkAccess返回的对象在访问开始和结束时原样传回beginAccess/endAccess。
 */
public interface AccessController {

	/**
	 * 检查是否允许访问，不允许时抛出异常
	 * @return 交给beginAccess/endAccess的访问标识，可为null
	 */
	public Object checkAccess(Context context, Object requestObj, String accessItemId) throws EMPException;

	/**
	 * Implementations get whatever checkAccess returned, including null.
	 */
	public void beginAccess(Object accessInfo);

	public void endAccess(Object accessInfo, long beginTimeStamp);
}
