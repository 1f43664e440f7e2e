package com.lanrovio.cmis.view;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.SessionManager;
import com.obmerex.emp.web.servlet.view.JSPView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectView extends JSPView{
	
	/**
	 * Holds RedirectParam entries in the order they were added; null until the first add.
	 */
	private List params = null;
	
	public RedirectView(){		
	}
	
	public void render(Map model, HttpServletRequest request,HttpServletResponse response, String jspRootPath){
		
		try{
			String path = getUrl();
		
			// Plain concatenation: a URL of "page.jsp" with root "/jsp/" becomes "/jsp/page.jsp".
			if( ! getUrl().startsWith("/")){
				path = jspRootPath + getUrl();
			}
		
			SessionManager sessionManager = (SessionManager)request.getAttribute(EMPConstance.ATTR_SESSION_MGR);
			if(sessionManager != null){
				// Encoding is applied before the parameters are appended.
				path = sessionManager.encodeURL(request, response, path, "GET");
			}
			
			setModelToRequest(model, request);
			
			
			if(params != null){
				StringBuffer buf = new StringBuffer();
				
				RedirectParam param = null;
				String paramName = null;
				String paramValue = null;
				
				for(int i=0; i<params.size(); i++){
					param = (RedirectParam)params.get(i);
					paramName = param.getParamName();
					paramValue = param.getParamValue(request);
					if(paramValue != null){
						String enc = request.getCharacterEncoding();
						// Uses the request's character encoding, or UTF-8 when none is set.
						paramValue = URLEncoder.encode(paramValue, enc != null ? enc : "UTF-8");
					}
					
					if(i != 0){
						buf.append("&");
					}
					
					// Values are URL-encoded, names are appended as given, in the order they were
					// added.
					buf.append(paramName).append("=").append(paramValue);
				}
				
				// For example, "/a.jsp?x=1" with "y=2" becomes "/a.jsp?x=1&y=2".
				if(path.indexOf("?") != -1){
					path = path + "&" + buf.toString();
				}else{
					path = path + "?" + buf.toString();
				}
			}
			
			RequestDispatcher dispatcher = request.getRequestDispatcher(path);
			// If the response is already committed, forward throws, and the catch below logs it.
			dispatcher.forward(request, response);

		}catch(Exception e){
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Failed to render to "+this.getUrl(), e);
		}
	}
	
	
	public void addRedirectParam(RedirectParam param){
		if(params == null){
			params = new ArrayList();
		}
		params.add(param);
	}
}
