/*
 * Holds one step of a UI flow: its name, an optional view id, its transitions, a final-step flag,
 * a duplicate-submit flag and an operation id. When the view id is set, the flow controller
 * renders that view; when it is not, the controller runs the operation and follows the
 * transitions. setId is another way to set the name, and setOp and setOpId both write the one op
 * field, which getOp and getOpId both return.
 */
package com.obmerex.emp.web.servlet.mvc;

import com.obmerex.emp.flow.Transition;

import java.util.ArrayList;
import java.util.List;

public class EMPUIAction implements UIAction {
	private String name;

	private String viewId;

	/**
	 * Stays null until addTransition or setTransitions is called; callers treat null and empty
	 * alike.
	 */
	private List transitions = null;

	/**
	 * Marks the last step; the controller passes it to the model as the string "true" or "false".
	 */
	private boolean finalAction = false;

	private boolean checkDuplicateSubmit = false;

	private String op = null;

	public boolean isFinalAction() {
		return finalAction;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addTransition(Transition transition) {
		if (transitions == null)
			transitions = new ArrayList();
		transitions.add(transition);
	}

	public List getTransitions() {
		return transitions;
	}

	public void setTransitions(List transitions) {
		this.transitions = transitions;
	}

	public void setFinalAction(boolean finalAction) {
		this.finalAction = finalAction;
	}

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public String getOpId() {
		return op;
	}

	/**
	 * Writes the same field as setName.
	 */
	public void setId(String value) {
		this.name = value;
	}

	/**
	 * @return Returns the checkDuplicateSubmit.
	 */
	public boolean isCheckDuplicateSubmit() {
		return checkDuplicateSubmit;
	}

	/**
	 * @param checkDuplicateSubmit
	 *            The checkDuplicateSubmit to set.
	 */
	public void setCheckDuplicateSubmit(boolean checkDuplicateSubmit) {
		this.checkDuplicateSubmit = checkDuplicateSubmit;
	}

	/**
	 * @return Returns the op.
	 */
	public String getOp() {
		return op;
	}

	/**
	 * @param op
	 *            The op to set.
	 */
	public void setOp(String op) {
		this.op = op;
	}

	/**
	 * Writes the same field as setOp.
	 */
	public void setOpId(String op) {
		this.op = op;
	}
}
