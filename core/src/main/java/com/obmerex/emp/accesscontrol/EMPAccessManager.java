/*
 * Chains access controllers. checkAccess asks each controller in the order it was added and
 * collects {controller, token} pairs into a list. beginAccess walks that list forward and
 * endAccess walks it backward, and both skip pairs whose token is null. If any controller throws,
 * the pairs gathered so far are begun and ended at once, and then the exception is rethrown.
 */
package com.obmerex.emp.accesscontrol;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;

import java.util.ArrayList;
import java.util.List;

/**
 * 访问管理器：依次调用所配置的各个访问控制器。
 * checkAccess返回各控制器的访问标识，beginAccess/endAccess把标识交回给各自的控制器。
 */
public class EMPAccessManager implements AccessManager {

	private String id;

	private List accessControllers = new ArrayList();

	public void addAccessController(AccessController controller) {
		accessControllers.add(controller);
	}

	public List getAccessControllers() {
		return accessControllers;
	}

	/**
	 * 某个控制器拒绝访问时，先开始并结束此前已通过检查的控制器的访问，再抛出异常
	 * @return 由{控制器, 访问标识}组成的列表
	 */
	public Object checkAccess(Context context, Object requestObj, String accessItemId) throws EMPException {
		List tokens = new ArrayList();
		// Taken once before the loop so that, on the failure path, every controller that already
		// passed gets the same start time.
		long beginTimeStamp = System.currentTimeMillis();
		for (int i = 0; i < accessControllers.size(); i++) {
			AccessController controller = (AccessController) accessControllers.get(i);
			try {
				Object token = controller.checkAccess(context, requestObj, accessItemId);
				tokens.add(new Object[] { controller, token });
			} catch (EMPException e) {
				// tokens holds only the controllers checked before the one that threw, so the
				// failing controller is never begun or ended.
				beginAccess(tokens);
				endAccess(tokens, beginTimeStamp);
				throw e;
			} catch (RuntimeException e) {
				beginAccess(tokens);
				endAccess(tokens, beginTimeStamp);
				throw e;
			}
		}
		return tokens;
	}

	public void beginAccess(Object accessInfo) {
		List tokens = (List) accessInfo;
		for (int i = 0; i < tokens.size(); i++) {
			Object[] pair = (Object[]) tokens.get(i);
			// A null token means the controller returned nothing to track, so it gets no begin or
			// end call.
			if (pair[1] != null)
				((AccessController) pair[0]).beginAccess(pair[1]);
		}
	}

	public void endAccess(Object accessInfo, long beginTimeStamp) {
		List tokens = (List) accessInfo;
		// Ends run in reverse order: for controllers A, B and C, C ends first and A ends last.
		for (int i = tokens.size() - 1; i >= 0; i--) {
			Object[] pair = (Object[]) tokens.get(i);
			if (pair[1] != null)
				((AccessController) pair[0]).endAccess(pair[1], beginTimeStamp);
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
