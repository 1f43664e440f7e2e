package com.obmerex.emp.web.servlet.mvc;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.flow.Transition;

import java.util.ArrayList;
import java.util.List;

/**
 * The flow and operation a controller runs, and the transitions that map its result to a view.
 */
public class EMPFlowInvoker {

	private String flowId;

	private String opId;

	private List transitions;

	public String getFlowId() {
		return flowId;
	}

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	public String getOpId() {
		return opId;
	}

	public void setOpId(String opId) {
		this.opId = opId;
	}

	public void setOp(String op) {
		this.opId = op;
	}

	public void setTransitions(List transitions) {
		this.transitions = transitions;
	}

	public void addTransition(Transition transition) {
		if (transitions == null)
			transitions = new ArrayList();
		transitions.add(transition);
	}

	/**
	 * The first transition giving a dest wins; without transitions the return value itself is the dest.
	 */
	public String getDest(Context context, String retValue) {
		if (transitions == null || transitions.size() == 0)
			return retValue;
		for (int i = 0; i < transitions.size(); i++) {
			String dest = ((Transition) transitions.get(i)).getDest(context, retValue);
			if (dest != null)
				return dest;
		}
		return null;
	}

	public String getDest(Context context, Exception e) {
		if (transitions == null)
			return null;
		for (int i = 0; i < transitions.size(); i++) {
			String dest = ((Transition) transitions.get(i)).getDest(context, e);
			if (dest != null)
				return dest;
		}
		return null;
	}
}
