package com.obmerex.emp.flow;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.InvalidArgumentException;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.transaction.EMPTransaction;
import com.obmerex.emp.transaction.EMPTransactionDef;
import com.obmerex.emp.transaction.TransactionSynchronizer;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Title: abstract base class ,and also be the base of business model
 *         define the get out set in of a business flow,
 * <p>

 */

public abstract class EMPAction implements Action {
	protected Flow flow;

	private String name;

	private String label;

	/**
	 * Ordered list of Transition objects, created on the first addTransition. Null means none were
	 * ever added.
	 */
	private List transitions;

	/**
	 * execute this action
	 * @param context context object for this flow
	 */
	public abstract String execute(Context context) throws EMPException;

	/**
	 * get the transaction define of the action
	 * @return the transaction define of the action
	 */
	public EMPTransactionDef getTransactionDef(){
		return null;
	}

	/**
	 * get the transaction object of current action
	 * @return the transaction object of current action
	 */
	public EMPTransaction getTransaction(){
		return TransactionSynchronizer.getTransaction();
	}

	/**
	 * according to the return code of last action , to get the dest action id
	 * @param context
	 * @param retCode return code of last action
	 * @return the action id of dest action
	 */
	public String getDestAction(Context context,String retCode){
		String result;

		// With no transitions the flow goes to "next". Once any transition exists, a code that
		// matches none yields null instead.
		if(transitions==null||transitions.size()==0) return "next";

		// Transitions are tried in the order they were added, and the first non-null destination
		// wins.
		for(int i=0;i<transitions.size();i++){
			Transition transition=(Transition)transitions.get(i);

			result=transition.getDest(context,retCode);
			if(result!=null) return result;
		}
		return null;
	}

	/**
	 * get the dest action according to the exception thrown by service
	 * @param context
	 * @param ex exception thrown by this service
	 * @return the action id of dest action
	 *@retval null no action found to send to
	 */
	public String getDestAction(Context context,Exception ex){
		String result;

		// Unlike the return-code lookup, having no transitions gives no destination (null) rather
		// than "next".
		if(transitions==null) return null;

		for(int i=0;i<transitions.size();i++){
			Transition transition=(Transition)transitions.get(i);

			result=transition.getDest(context,ex);
			if(result!=null) return result;
		}
		return null;
	}

	/**
	 * set the id , which is unique in single flow; same as <code>setName</code>
	 * @param value
	 */
	public void setId(String value){
		// Shares the field with setName, so whichever is called last decides the name.
		name=value;
	}

	/**
	 * get the name of this action
	 * name of an action is unique in an flow
	 * @return the name of this action
	 */
	public String getName(){
		return this.name;
	}

	/**
	 * set the  name of this action
	 * name of an action is unique in an flow
	 * @param argName
	 */
	public void setName(String argName){
		this.name=argName;
	}

	/**
	 * get the full name of an <code>Action</code> object,
	 * the format is : originName(label)
	 * @return the full name of an action
	 */
	public String getFullName(){
		
		// For example, name "a" with label "b" gives "a(b)". Without a label only the name is
		// returned.
		if(label != null){
			return name + "(" + label + ")";
		}
		return name;	
	}
	
	/**
	 * get the monitor lable for this action
	 * @return the label for the action
	 */
	public String getLabel(){
		return this.label;
	}
	
	/**
	 * set the monitor label for thi action
	 * @param newLabel
	 */
	public void setLabel(String newLabel){
		this.label = newLabel;
	}
	
	/**
	 * to xml string of this action
	 * @return the xml string of this action
	 */
	public String toString(){
		if(transitions==null){
			return "\t<EMPAction id=\""+name+"\"/>";
		}
		StringBuffer buf=new StringBuffer();
		buf.append("	<EMPAction id=\"");
		buf.append(getName());
		buf.append("\">\n");
		for(int i=0;i<transitions.size();i++){
			Transition transition=(Transition)transitions.get(i);

			String transitionStr=transition.toString();
			buf.append("		");
			buf.append(transitionStr);
			buf.append("\n");
		}
		buf.append("</EMPAction>");
		return buf.toString();
	}

	/**
	 * add one transition to this action
	 * @param transition
	 */
	public void addTransition(Transition transition){
		if(transitions==null) transitions=new ArrayList(5);
		transitions.add(transition);
	}

	public void setFlow(Flow flow){
		this.flow=flow;
	}

	/**
	 * get the owner flow of this action
	 * @return
	 */
	public Flow getFlow(){
		return this.flow;
	}

	/**
	 * to check whether a parameter is null or not
	 * @param parameterName name of the parameter
	 * @param parameterValue value of the  parameter
	 * @throws InvalidArgumentException if the  parameter is null
	 */
	public void checkParamNull(String parameterName,Object parameterValue)
			throws InvalidArgumentException{
		// A String must hold at least one non-whitespace character, while any other value only has
		// to be non-null. Both failures are logged before the throw.
		String msg="Parameter ["+parameterName+"] should not be null or empty"+" for ["+getFullName()+"]!";

		if(parameterValue instanceof String){
			if(parameterValue==null||((String)parameterValue).trim().length()==0){
				EMPLog.log(EMPConstance.EMP_ACTION,EMPLog.ERROR,0,msg);
				throw new InvalidArgumentException(msg);
			}
		}
		else{
			if(parameterValue==null){
				EMPLog.log(EMPConstance.EMP_ACTION,EMPLog.ERROR,0,msg);
				throw new InvalidArgumentException(msg);
			}
		}
	}

	/**
	 * get the value of parameter , if value of this parameter begin with Dollar($), will get datafield value from context
	 * @param context
	 * @param parameterName name of the parameter
	 * @param parameterValue object value of the parameter
	 * @param checkNull whether to check the value to locate is null or not;true:checking if it's null
	 * @return value of the parameter.
	 * @throws InvalidArgumentException if the parameter is begin with Dollar, but the value of corresponding datafield is null,then throw this exception
	 */
	public Object getParamValue(Context context,String parameterName,String parameterValue,boolean checkNull)
			throws InvalidArgumentException{
		Object result;

		// After this check the value has length > 0, so charAt(0) cannot fail. A value with a
		// leading space is taken literally.
		checkParamNull(parameterName,parameterValue);

		// Only a leading '$' marks a context reference, e.g. "$amount" reads the data field
		// "amount". Any other value is returned as given.
		if(parameterValue.charAt(0)!='$') return parameterValue;
		try{
			String key=parameterValue.substring(1);
			result=context.getDataValue(key);
		}
		catch(EMPException ex){
			EMPLog.log(EMPConstance.EMP_ACTION,EMPLog.ERROR,0,"Get parameter value from datafield ["+parameterValue
					+"] failed!",ex);
			throw new InvalidArgumentException("Get parameter value from datafield ["+parameterValue+"] failed! "
					+ex.getMessage());
		}

		// Without checkNull, a referenced field may yield null or a blank String.
		if(checkNull){
			checkParamNull(parameterName,result);
		}
		return result;
	}
}
