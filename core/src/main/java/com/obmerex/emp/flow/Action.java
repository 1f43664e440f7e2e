package com.obmerex.emp.flow;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.transaction.EMPTransactionDef;

/**
 * <p>
 * Title: 
 *         action for emp flow
 * <p>

 */
public interface Action {

	/**
	 * execute this action
	 * @param context context object for this flow
	 */
	String execute(Context context) throws EMPException;

	/**
	 * get the transaction define of the action
	 * @return the transaction define of the action
	 */
	EMPTransactionDef getTransactionDef();
	/**
	 * according to the return code of last action , to get the dest action id 
	 * @param context
	 * @param retCode return code of last action
	 * @return the action id of dest action
	 */
	String getDestAction(Context context,String retCode);
	/**
	 * get the dest action according to the exception thrown by service
	 * @param context
	 * @param ex exception thrown by this service
	 * @return the action id of dest action
	 * if no action found to send to, null will be return 
	 */
	String getDestAction(Context context,Exception ex);

	/**
	 * get the name of this action
	 * name of an action is unique in an flow
	 * @return the name of this action
	 */
	String getName();
	
	/**
	 * get the full name of an <code>Action</code> object,
	 * the format is : originName(label)
	 * @return the full name of an action
	 */
	String getFullName();
	
	/**
	 * get the monitor lable for this action
	 * @return the label for the action
	 */
	String getLabel();
	
	/**
	 * set the owner flow for this action
	 * @param flow
	 */	
	void setFlow(Flow flow);
	
}
