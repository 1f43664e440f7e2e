/*
 * Runs at most one of its case actions. Cases are tested in the order they were added, and the
 * first whose condition holds in the context runs. That case's result becomes the switch result;
 * "0" is returned when no case matches.
 */
package com.obmerex.emp.processor;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPAction;
import com.obmerex.emp.flow.Flow;

import java.util.ArrayList;
import java.util.List;

public class SwitchAction extends EMPAction {
	List caseActionList = new ArrayList();
	

	public String execute(Context context) throws EMPException {
		String retValue = "0";
		for(int i=0; i<caseActionList.size(); i++) {
			CaseConditionAction ca = (CaseConditionAction)caseActionList.get(i);
			
			if(ca.isConditionTrue(context)) {
				retValue = ca.execute(context);
				break;
			}
		}
		return retValue;
	}
	
	/**
	 * Passes the flow only to cases already added, so cases added after this call keep whatever
	 * flow they had.
	 */
	public void setFlow(Flow flow) {
		super.setFlow(flow);
		for(int i=0; i<caseActionList.size(); i++) {
			CaseConditionAction ca = (CaseConditionAction)caseActionList.get(i);
			ca.setFlow(flow);
		}
	}

	public void addCaseConditionAction(CaseConditionAction cca) {
		caseActionList.add(cca);
	}
	
	/**
	 * XML-like description with each case's own text nested inside.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer("\t<Switch id=\"");
	    buf.append(this.getName());
	    buf.append("\">\n\t\t");
	    for(int i=0; i<caseActionList.size(); i++) {
	    	CaseConditionAction ca = (CaseConditionAction)caseActionList.get(i);
	    	buf.append("\t\t");
	    	buf.append(ca.toString());
	    	buf.append("\n");
	    }
	    buf.append("\t</Switch>\n");
	    return buf.toString();
	}
}
