/*
 * Reports the size of the IndexedCollection named iCollName as the action's result, e.g. "0" when
 * empty, and "-1" when the lookup, cast or anything else fails.
 */
package com.obmerex.emp.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.flow.EMPAction;

public class HaveElementsInICollAction extends EMPAction {
	
	String iCollName=null;
   
	public String execute(Context context) throws EMPException {
		try {
			IndexedCollection ic = (IndexedCollection)context.getDataElement(iCollName);
			
			return String.valueOf(ic.size());
		} catch (Exception e) {
			return "-1";
		}
	}
	
	public void setICollName(String name){
		iCollName = name;
	}
}
