package com.obmerex.emp.web.servlet.mvc;

import com.obmerex.emp.web.servlet.view.ExceptionView;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the view for an exception of a controller: the first view whose exception class the
 * exception (unwrapped from BizLogicException) is an instance of.
 */
public class ExceptionHandler {

	private List exceptionViews = new ArrayList();

	public void addExceptionView(ExceptionView view) {
		exceptionViews.add(view);
	}

	public ExceptionView getExceptionView(Exception e) {
		Exception ex = e;
		if (ex instanceof BizLogicException && ((BizLogicException) ex).getException() != null)
			ex = ((BizLogicException) ex).getException();
		for (int i = 0; i < exceptionViews.size(); i++) {
			ExceptionView view = (ExceptionView) exceptionViews.get(i);
			if (view.handles(ex))
				return view;
		}
		return null;
	}
}
