package com.obmerex.emp.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPAction;

public class CompareStringAction extends EMPAction {
	/**
	 * The first parameter which need to compare.
	 */
	String param1 = null;
	
	/**
	 * The second parameter which need to compare.
	 */
	String param2 = null;
	
	/**
	 * @See com.obmerex.emp.flow.EMPAction#execute(Context)
	 */
	public String execute(Context context) throws EMPException {
		try {			
			if(param1 == null || param2 == null) return "-1";//parameter has empty
			String par1Value = (String)context.getDataValue(param1);
			String par2Value = (String)context.getDataValue(param2);
			
			if(par1Value == null && par2Value == null){
				return "0"; //两个参数都为null，相等
			}else if(par1Value == null || par2Value == null){
				return "1"; //两个参数只要有一个不为null就为不等，
			}else{
				if(!par1Value.trim().equals(par2Value.trim())){
					return "1";
				}
			}
		} catch (Exception e) {
			return "-1";
		}
		return "0";
	}
	
	public void setParam1(String par1){
		param1 = par1;
	}
	
	public void setParam2(String par2){
		param2 = par2;
	}
}
