/*
 * Prints an HTML-indented tree of the contexts held by a component factory, starting at one root
 * context. The factory and root names come from servlet init parameters set in init, or from
 * request parameters of the same names when an init parameter is absent. doGet and doPost render
 * the same page; doPost looks up the root and hands it to traceContext, which writes one line per
 * context and recurses into its children with a deeper indent.
 */
package com.obmerex.emp.web.servlet;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.ObjectNotFoundException;

import java.io.IOException;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Context Trace Servlet to show all Contexts under Context Factory
 *
 */
public class ContextTraceServlet extends HttpServlet implements Servlet {
	/**
	 * @uml.property  name="factoryName"
	 */
	String factoryName = null;
	/**
	 * @uml.property  name="rootContextName"
	 */
	String rootContextName = null;

	protected void doGet(
		HttpServletRequest request, 
		HttpServletResponse response) throws ServletException, IOException {
		// GET and POST share one handler, so either method renders the same tree.
		doPost(request, response);
	}

	protected void doPost(
		HttpServletRequest request, 
		HttpServletResponse response) throws ServletException, IOException {

		// The locals shadow the fields: a configured init parameter always wins, and the request
		// parameter is read only when that field is null.
		String factoryName = this.factoryName;
		if (factoryName == null) {
			factoryName = request.getParameter("factoryName");
		}
		
		String rootContextName = this.rootContextName;
		if (rootContextName == null) {
			rootContextName = request.getParameter("rootContextName");
		}
		
		ServletOutputStream out = response.getOutputStream();

		EMPFlowComponentFactory factory = 
			(EMPFlowComponentFactory) 
				EMPFlowComponentFactory.getComponentFactory(factoryName);
		
		// A failed lookup is printed and leaves rootContext null, so the response carries only the
		// heading line.
		Context rootContext = null;
		try {
			rootContext = factory.getContextNamed(rootContextName);
		} catch (ObjectNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		// Each level adds one delim to the prefix: the root gets two non-breaking spaces, its
		// children four, its grandchildren six.
		String delim = "&nbsp;&nbsp;";
		out.print("Current Context Tree:<br>");
		if (rootContext != null) {
			traceContext(rootContext, delim, delim, out);
		}
	}
	
	/**
	 * Stringnize the designated Context and all childs of it.
	 * @param context
	 * @param delim
	 * @param appendDelim
	 * @param out
	 */
	void traceContext(
			Context context, 
			String delim, 
			String appendDelim, 
			ServletOutputStream out) {
		try {
			String name = context.getName();
			int childCount = 0;
			if(name == null)
				name = "null";
				
			try {
				childCount = context.getChildCount();
			} catch (Exception e) {
				childCount = 0;
			}
			// The line is built and written inside the outer try, so a failed write is printed and
			// the children are still traced.
			out.write(("" + delim + escapeHtml(name) + " childs[" + childCount + "]<br>").getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Unlike the calls above, this call sits outside any try, so an exception here leaves
		// traceContext.
		int len = context.getChildCount();
		List childs = context.getChilds();
		Context tmpCtx;
		int cnt = 0;
		// The child prefix is the current prefix plus one appendDelim, which makes the indent grow
		// by a fixed step per depth.
		String tmpDem = new StringBuffer().append(delim).append(appendDelim).toString();
		while (true) {
			try {
				// The loop ends when cnt reaches either the live child count or the count read
				// before the loop, whichever comes first.
				if(cnt>=context.getChildCount())
					break;
				tmpCtx = (Context) childs.get(cnt);
				traceContext(tmpCtx, tmpDem, appendDelim, out);
				tmpCtx = null;
			} catch (Exception ee) {
			}
			cnt++;
			if (cnt >= len) {
				break;
			}
		}
	}

	/**
	 * Escapes the five HTML-special characters, so "a<b" becomes "a&lt;b". A null value throws.
	 */
	private static String escapeHtml(String value) {
		// The buffer starts at the input length and grows as entities replace single characters.
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void init(ServletConfig config) throws ServletException {
		// Calling super.init keeps the config available through getServletConfig; a missing init
		// parameter leaves its field null.
		super.init(config);
		
		factoryName = config.getInitParameter("factoryName");
		rootContextName = config.getInitParameter("rootContextName");
	}

}
