/*
 * Reports whether a named indexed collection in the context holds any rows: "1" when it has at
 * least one, "0" when it is empty, and "-1" when looking it up or casting it fails for any reason.
 */
package com.obmerex.emp.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.flow.EMPAction;

public class ICollSizeSwitchAction extends EMPAction{

	String iCollName = null;

	public String execute(Context context) throws EMPException {
		try{
			IndexedCollection kc = (IndexedCollection)context.getDataElement(iCollName);
			int i = kc.size();
			if(i!=0){
				return "1";
			}
			else{
				return "0";
			}
		}catch(Exception e){
			return "-1";
		}
		
	}

	public void setICollName(String name) {
		iCollName = name;
	}
}
