/*
 * Renders a portlet view by including a JSP. render copies the model into the request, builds the
 * path from jspRootPath and url through getJspFileName, and dispatches to it through the portlet
 * context.
 */
package com.obmerex.emp.web.portlet.view;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;

import java.util.Map;

import javax.portlet.PortletContext;
import javax.portlet.PortletException;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

public class JSPView extends AbstractView {
	private String url;
	private String jspRootPath;

	public void setUrl(String value){
		this.url = value;
	}

	public String getUrl(){
		return url;
	}

	public String getJspRootPath() {
		return jspRootPath;
	}

	public void setJspRootPath(String jspRootPath) {
		this.jspRootPath = jspRootPath;
	}

	public void render(Map model, PortletContext pContext, RenderRequest request, RenderResponse response){
		PortletRequestDispatcher dispatcher = null;

		String resFile = null;
		try{
			//把Model设置到request里面
			setModelToRequest(model,request);

			resFile = getJspFileName();
			//资源文件的名称需要以/开头
	        if(!resFile.startsWith("/")){
	            resFile = "/"+resFile;
	        }
	        dispatcher = pContext.getRequestDispatcher(resFile);
			// A missing resource is logged and thrown, and the catch below logs it a second time,
			// so no exception leaves render.
			if (dispatcher == null) {
	        	EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.ERROR, 0, "jspFile not found! "+ resFile);
				throw new PortletException("Resource not found: [" + resFile + "]");
			}
			dispatcher.include(request, response);
		}catch(Exception e){
        	EMPLog.log(EMPConstance.EMP_PORTAL_MVC, EMPLog.ERROR, 0, "Failed to render to ["+resFile+"]!",e);
		}
	}

	/**
	 * Joins the root and the url with one slash. For example, "jsp" and "a.jsp" give "jsp/a.jsp",
	 * which render then turns into "/jsp/a.jsp".
	 */
	public String getJspFileName() {
		StringBuffer sb = new StringBuffer(String.valueOf(jspRootPath));
		sb.append("/").append(url);
		return sb.toString();
	}
}
