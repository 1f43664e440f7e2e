/*
 * Base for actions that talk to a host: execute passes the context straight to the subclass's
 * doExecute and returns its result unchanged.
 */
package com.obmerex.emp.flow.reversal;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPAction;

/**
 * 访问主机的Action：子类在doExecute中完成与主机的通讯
 */
public abstract class HostAccessAction extends EMPAction {

	public String execute(Context context) throws EMPException {
		return doExecute(context);
	}

	public abstract String doExecute(Context context) throws EMPException;
}
