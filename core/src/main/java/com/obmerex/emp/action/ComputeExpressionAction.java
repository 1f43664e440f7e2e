/*
 * Evaluates an arithmetic expression whose identifiers name context data fields: execute swaps
 * each identifier for that field's value, passes the text to Arithmetic.compute and stores the
 * result under param, returning "0", or "-1" on any exception.
 */
package com.obmerex.emp.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPAction;
import com.obmerex.util.algorithm.Arithmetic;

public class ComputeExpressionAction extends EMPAction {
	/**
	 * the result setting name
	 */
	String param = null;
	
	/**
	 * Math Expression
	 */
	String exp = null;
	
	/**
	 * @See com.obmerex.emp.flow.EMPAction#execute(Context)
	 */
	public String execute(Context context) throws EMPException {
		try {
			String tmp = "";
			StringBuffer sb = new StringBuffer();
			for(int i=0;i<exp.length();i++){
				char c = exp.charAt(i);
				if(isParameter(c)){
					sb.append(c);
					// A trailing identifier has no following character to flush it, so c becomes a
					// space to force the substitution below.
					if(i== (exp.length()-1))
						c = ' ';
					else
						continue;
				}
				// For exp "a+1" with field a holding "2": 'a' is buffered, '+' flushes it so tmp
				// is "2+", and '1' arrives with an empty buffer, giving "2+1".
				String paraName =  sb.toString();
				String paraValue = "";
				if(!"".equals(paraName.trim()))
					paraValue = (String)context.getDataValue(paraName);
				tmp = tmp + paraValue + c;
				sb = new StringBuffer();
			}
			context.setDataValue(param, String.valueOf(Arithmetic.compute(tmp)));
		}  catch (Exception e) {
			return "-1";
		}
		return "0";
	}	
	
	private boolean isParameter(char c){
		if(c == ' ' || Arithmetic.isNumber(c) || Arithmetic.isOperator(c))
			return false;
		return true;
	}
	
	public void setParam(String par){
		param = par;
	}
	
	public void setExp(String value){
		exp = value;
	}
}
