/*
 * Builds the click handler of a return button as a call to doReturnMethod with the name from the
 * popReturnMethod request parameter.
 */
package com.obmerex.emp.ext.tag;

/**
 * 该类是在弹出新窗口后，在一个对话框中，用于执行返回操作的按钮。弹出新窗口时，如果指定了弹出窗口
 * 的返回方法，那么在弹出窗口中，增加一个执行返回的按钮。
 * 
 */
public class EMPExtReturnButton extends EMPExtButton{

    private static final long serialVersionUID = 1L;

    protected String getButtonClickFunc(){
    	String methodName = pageContext.getRequest().getParameter("popReturnMethod");
		StringBuffer sb = new StringBuffer();
		// If popReturnMethod is "onPick", the result is doReturnMethod('onPick',this). The name is
		// JS-escaped because it sits inside a quoted script string.
		sb.append("doReturnMethod('").append(escapeJsString(methodName)).append("',this)");
		return sb.toString();
    }
}
