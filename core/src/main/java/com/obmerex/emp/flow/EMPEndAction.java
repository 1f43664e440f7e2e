package com.obmerex.emp.flow;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.log.EMPLog;

/**
 * <p>
 * Title: Business Flow: define the function of End Action,
 *			when hit the end action, stop execute the flow.
 *     
 * <p>
 *
 */
public class EMPEndAction extends EMPAction
{
	
	 /**
	  * Null by default, so no error code field is written unless one is configured.
	  */
	 private String errorCode = null;
	 private String errorMessage;
	 private String result;	 
	 
	 /**
	  * Names of the context fields written on end. They can be changed through the setters.
	  */
	 private String errorCodeField="errorCode";
	 private String errorMsgField="errorMsg";

	 /**
	  * execute this action
	  * 1.return value is result, otherwise errorCode, otherwise the "retValue" data of the context
	  * 2.if errorCode is not null, set it into the error code field
	  * 3.if error message is not null, set it into the error message field
	  */
	 public String execute( Context context)
	 {
	 	// Precedence is result, then errorCode, then the context's "retValue" field. The value may
	 	// still be null if all three are absent.
	 	String retValue = result;
	 	if(retValue == null)
	 	{
	 		retValue = errorCode;

	 	}
	 	try {
	 		if(retValue == null)
	 			retValue = (String)context.getDataValue("retValue");
		} catch (EMPException e2)
		{
			// the retValue field is optional
		}
	 	
	 	try
		{	
	 	    // Written only when an error code is configured. A failed write is logged as a warning
	 	    // and not rethrown, so the end action does not fail on it.
	 	    if(errorCode != null)
	 	    	context.setDataValue(errorCodeField, errorCode);
		} catch (Exception e1)
		{ 
			EMPLog.log(EMPConstance.EMP_CORE,EMPLog.WARNING,0,"Error code field [" + errorCodeField + "] not defined for flow [" + getFlow().getName() + "]!");
		}
	 	
	 	try
		{ 
	 		// Same rule as the error code: written only when set, and a failure only logs a
	 		// warning.
	 		if(errorMessage != null){	 
	 			context.setDataValue(errorMsgField, errorMessage);		        
	 		}
		}
	 	catch (Exception e1)
		{ 
			EMPLog.log(EMPConstance.EMP_CORE,EMPLog.WARNING,0,"Error message field [" + errorMsgField + "] not defined for flow [" + getFlow().getName() + "]!");
		}	
	 	 
	     return retValue;
	 }

	 /**
	  * get the id of next action
	  * in this class ,always returning "end"
	  */
	 public String getDestAction(Context context, String returnCode)
	 {
	     // Always "end" whatever the return code. The exception-based lookup is inherited and
	     // still goes through transitions.
	     return "end";
	 }

	 public String toString()
	 {
	     return "<EMPEndAction id=\"" + getName() + "\" errorCode=\"" + errorCode + "\" result=\"" + result + "\"/>";
	 }

	public String getErrorCodeField()
	{
	    return errorCodeField;
	}

	public void setErrorCodeField(String errorCodeField)
	{
	    this.errorCodeField = errorCodeField;
	}

	public String getErrorMsgField()
	{
	    return errorMsgField;
	}

	public void setErrorMsgField(String errorMsgField)
	{
	    this.errorMsgField = errorMsgField;
	}

	public String getErrorCode()
	{
		return errorCode;
	}
	
	public void setErrorCode(String errorCode)
	{
	    this.errorCode = errorCode;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

    public String getResult()
    {
        return result;
    }
    
    public void setResult(String result)
    {
        this.result = result;
    }
}
