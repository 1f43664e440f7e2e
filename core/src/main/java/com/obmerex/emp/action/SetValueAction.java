/*
 * Assigns literal string values to context fields by pairing "|"-separated names and values by
 * position: dataName "a|b" with dataValue "x|y" sets a to "x" and b to "y".
 */
package com.obmerex.emp.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPAction;

import java.util.StringTokenizer;

public class SetValueAction extends EMPAction{
	String dataName = null;
	String dataValue = null;
	public SetValueAction(){
		super();
	}

	public String execute(Context context) throws EMPException {
		try{
			if(dataName == null || dataName.trim().length() == 0
					|| dataValue == null || dataValue.trim().length() == 0){
				// If either setting is blank, "1" is returned without touching the context.
				return "1";
			}

			StringTokenizer stName = new StringTokenizer(dataName, "|");
			StringTokenizer stValue = new StringTokenizer(dataValue, "|");
			String name, value;
			// Extra tokens on the longer side are ignored, and because StringTokenizer drops empty
			// tokens, an empty value cannot be assigned this way.
			while (stName.hasMoreTokens() && stValue.hasMoreTokens()) {
				name = (String)stName.nextElement();
				value = (String)stValue.nextElement();

				context.setDataValue(name, value);
			}
			return "0";
		} catch(Exception e){
			// EMPExceptions pass through unchanged; any other exception is wrapped, keeping only
			// its message.
			if (e instanceof EMPException){
				throw (EMPException)e;
			}
			else {
				throw new EMPException(e.getMessage());
			}
		}
	}

	public void setDataName(String name){
		dataName = name;
	}

	public void setDataValue(String value){
		dataValue = value;
	}
}
