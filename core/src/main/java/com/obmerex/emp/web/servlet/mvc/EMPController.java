/*
 * Setter-only contract through which a controller is given its root and JSP root paths, flow
 * component factory, session manager and transaction manager.
 */
package com.obmerex.emp.web.servlet.mvc;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.session.SessionManager;
import com.obmerex.emp.transaction.TransactionManager;

public interface EMPController {
	
	public void setRootPath (String rootPath) ;
	public void setJspRootPath(String jspRootPath); 
	
	public void setEMPFlowComponentFactory(EMPFlowComponentFactory empFactory);
	
	public void setSessionManager(SessionManager sessionManager);
	
	public void setTransactionManager(TransactionManager transactionManager);
	
}
