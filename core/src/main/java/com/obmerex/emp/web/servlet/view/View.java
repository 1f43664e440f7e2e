package com.obmerex.emp.web.servlet.view;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Contract shared by all views that write a result to the client.
 */
public interface View {
	/**
	 * View的主要方法，用来输出结果到客户端
	 * @param model
	 * @param req
	 * @param resp
	 * @param encoding
	 */
	public void render(Map model,HttpServletRequest req,
			HttpServletResponse resp,String encoding);
	
	/**
	 * The name appears in error logs, e.g. PDFView's failure messages.
	 */
	public String getName();	
	
	public String getType();
}
