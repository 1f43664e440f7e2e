package com.obmerex.emp.flow;

import com.obmerex.emp.accesscontrol.AccessInfo;
import com.obmerex.emp.accesscontrol.EMPAccessException;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.DataUtility;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.format.FormatElement;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.Service;
import com.obmerex.emp.transaction.EMPTransactionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Title: 
 *         EMPFlows is a group of resource for its Action.
 * Resource Includes:
 * <li>Services: group of service of this flow;</li>
 * <li>DataElement: A map of DataElement of this Flow</li>
 * <li>FormatElement: A map of FormatElement of this Flow</li>
 * <li>Action: Action of this flow</li>
 * <li>Transition: Transition of this flow</li>
 * <p>

 */
public class EMPBusinessLogic extends EMPFlow{
	/**
	 * Operations are keyed by name, so adding a second operation with the same name replaces the
	 * first.
	 */
	protected Map operations=new HashMap();

	/**
	 * Set by addOperation. If several operations are marked default, the last one added wins, and
	 * it stays null if none is.
	 */
	private Operation dftOperation;

	/**
	 * execute the default operation of this flow
	 * @param context context object for this flow
	 * @return the execute result
	 */
	public String execute(Context context) throws Exception{
		return execute(context,(String)null);
	}

	/**
	 * execute one operation of this flow,identified by id
	 * @param context context object for this flow
	 * @param op operation id of this flow, null for the default operation
	 * @return the execute result
	 */
	public String execute(Context context,String op) throws Exception{
		String retValue=null;
		Operation operation;

		// Access is checked before the operation lookup, so a denied flow fails even when the
		// operation name is unknown.
		if(!super.isAccessable()){
			throw new EMPAccessException("Flow "+this.getName()+" is not allowed to access!");
		}

		if(op==null){
			operation=dftOperation;
		}
		else{
			operation=(Operation)operations.get(op);
		}

		// Reached for an unknown operation name, or for a null name when no default operation was
		// added.
		if(operation==null){
			EMPLog.log(EMPConstance.EMP_FLOW,EMPLog.ERROR,0,"Operation ["+op+"] not found in EMPFlow: ["+this.getName()+"].");
			throw new EMPException("operation "+op+" not defined in EMP business logic: "+this.getName());
		}

		EMPTransactionManager transactionManager=(EMPTransactionManager)context
				.getService(EMPConstance.TRX_SVC_NAME);

		EMPLog.log(EMPConstance.EMP_FLOW,EMPLog.DEBUG,0,"Begin to execute the EMP Business flow ["+
				this.getName()+"].["+op+"]...");

		retValue=operation.execute(context);
		
		EMPLog.log(EMPConstance.EMP_FLOW,EMPLog.DEBUG,0,"Execute the EMP Business flow ["+this.getName()+"] end.",
				null);

		return retValue;
	}

	/**
	 * Same lookup as execute, but a missing operation is only logged and null is returned instead
	 * of an exception.
	 */
	public DataElement getInput(String op){
		Operation operation;
		if(op==null){
			operation=dftOperation;
		}
		else{
			operation=(Operation)operations.get(op);
		}

		if(operation==null){
			EMPLog.log(EMPConstance.EMP_FLOW,EMPLog.ERROR,0,"Operation ["+op+"] not found in EMPFlow: ["+this.getName()+"].");
			return null;
		}
		return operation.getInput();
	}

	public DataElement getOutput(String op){
		Operation operation;
		if(op==null){
			operation=dftOperation;
		}
		else{
			operation=(Operation)operations.get(op);
		}

		if(operation==null){
			EMPLog.log(EMPConstance.EMP_FLOW,EMPLog.ERROR,0,"Operation ["+op+"] not found in EMPFlow: ["+this.getName()+"].");
			return null;
		}
		return operation.getOutput();
	}

	/**
	 * get the output data of this flow and set the output data value from the specific context
	 * @param context context object for this flow
	 * @param op operation id of this flow, null for the default operation
	 * @return the output data of this flow
	 * @throws EMPException if exception occured during setting output data value
	 */
	public DataElement getOutput(Context context,String op) throws EMPException{
		Operation operation;
		if(op==null){
			operation=dftOperation;
		}
		else{
			operation=(Operation)operations.get(op);
		}

		if(operation==null){
			EMPLog.log(EMPConstance.EMP_FLOW,EMPLog.ERROR,0,"Operation ["+op+"] not found in EMPFlow: ["+this.getName()+"].");
			throw new EMPException("Operation ["+op+"] not found in EMPFlow: ["+this.getName()+"].");
		}

		KeyedCollection kColl=operation.getOutput();

		if(kColl==null){
			return null;
		}
		else{
			// The operation's output definition is cloned so that it is not filled with this
			// context's values. Only the copy receives the data from the context.
			kColl=kColl.clone();
			DataUtility.copyData(context,kColl);
			return kColl;
		}
	}

	/**
	 * add one Operation to this flow
	 * @param operation
	 */
	public void addOperation(Operation operation){
		operations.put(operation.getName(),operation);
		if(operation.isDefault()){
			dftOperation=operation;
		}

		// The operation takes the flow's current name, so the flow name must be set before
		// operations are added.
		operation.setBizId(super.getName());
	}

	/**
	 * create a xml string represent for this flow(include subelement format,service,operation, action,transitions)
	 * @return xml string
	 */
	public String toString(){
		StringBuffer buf=new StringBuffer();
		buf.append("<EMPFlow id=\"");
		buf.append(super.getName());
		buf.append("\" contextName=\"");
		buf.append(super.getContextName());
		buf.append("\">\n");
		
		
		// Operations come out in HashMap iteration order, so their order in the XML is not fixed.
		Object[] opNames=operations.keySet().toArray();
		for(int i=0;i<opNames.length;i++){
			String key=(String)opNames[i];
			Operation op=(Operation)operations.get(key);
			buf.append(op.toString());
			buf.append("\n");
		}
		if(services!=null){
			Object[] keys=services.keySet().toArray();
			for(int i=0;i<keys.length;i++){
				String key=(String)keys[i];
				Service service=(Service)services.get(key);
				buf.append("\t<refService refId=\"");
				buf.append(service.getName());
				buf.append("\" alias=\"");
				buf.append(service.getAlias());
				buf.append("\"/>\n");
			}
		}
		if(formats!=null){
			Object[] keys=formats.keySet().toArray();
			for(int i=0;i<keys.length;i++){
				String key=(String)keys[i];
				FormatElement fmt=(FormatElement)formats.get(key);
				buf.append("\t<refFormat name=\"");
				buf.append(key);
				buf.append("\" refId=\"");
				buf.append(fmt.getName());
				buf.append("\"/>\n");
			}
		}
		buf.append("</EMPFlow>");
		return buf.toString();
	}
  /**
   * get All the operations registered
   * @return the operations' Map
   */
  public Map getOperations(){
    return this.operations;
  }
  
  public AccessInfo getAccessInfo( String opId){
    Operation op = opId==null ? dftOperation : (Operation)this.operations.get(opId);
    if(op==null){
      EMPLog.log(EMPConstance.EMP_FLOW,EMPLog.ERROR,0,"Operation ["+opId+"] not found in EMPFlow: ["+this.getName()+"].");
      return null;
    }
    return op.getAccessInfo();
  }
  
  
	/**
	 * The monitor flag is pushed to every operation registered now. Operations added later do not
	 * receive it.
	 */
	public void setMonitorOpened(boolean monitorOpened){
		super.setMonitorOpened(monitorOpened);
		Object[] keys=operations.keySet().toArray();
		for(int i=0;i<keys.length;i++){
			Operation op=(Operation)operations.get(keys[i]);
			op.setMonitorOpened(monitorOpened);
		}
	}

}
