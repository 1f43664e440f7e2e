package com.obmerex.emp.web.servlet.mvc;

import java.util.List;

/**
 * One step of a UI page flow: a view to show or a flow operation to run.
 */
public interface UIAction {

	public String getName();

	public String getViewId();

	public String getOpId();

	public List getTransitions();

	public boolean isFinalAction();

	public boolean isCheckDuplicateSubmit();
}
