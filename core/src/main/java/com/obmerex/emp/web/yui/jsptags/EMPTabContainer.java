/*
 * Renders a YUI TabView from nested panel tags. doStartTag clears the panel list and writes an
 * empty placeholder div named after the tag plus "_p". While the body is evaluated, nested
 * EMPTabPanel tags register copies of themselves through addEMPTabPanel. doEndTag then emits one
 * script that builds the TabView and adds a tab per registered panel in registration order. Once
 * the placeholder div is ready, the script attaches the view there and moves inline panel markup
 * into its tab.
 */
package com.obmerex.emp.web.yui.jsptags;

import com.obmerex.emp.web.jsptags.EMPTagSupport;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;


public class EMPTabContainer extends EMPTagSupport {

	/**
	 * Filled only during body evaluation; doStartTag clears it so a reused handler does not repeat
	 * tabs from an earlier use.
	 */
	private List panels = new ArrayList();
	private String orientation = null;
	
	/**
	 * Shared by all instances so each rendered container gets a distinct JavaScript variable name;
	 * synObj guards the increment.
	 */
	private static int serialNo = 0;
	private static Object synObj = new Object();
	
	/**
	 * Call order becomes tab order, and the index sets variable suffixes such as "_tab0" and
	 * "_tab1".
	 */
	public void addEMPTabPanel(EMPTabPanel panel){
		panels.add(panel);
	}
	
	public int doStartTag() throws JspException {
		try {
			panels.clear();	
			JspWriter out = super.pageContext.getOut();
			out.write("<div id=\"");
			// This id is the element that the onContentReady call at the end of doEndTag waits
			// for.
			out.write(super.getName() + "_p");
			out.write("\"></div>\n");
		} catch (Exception e) {
		}
		return EVAL_BODY_INCLUDE;
	}
	
	public int doEndTag() throws JspException {
		JspWriter out = super.pageContext.getOut();
		StringBuffer sb = new StringBuffer();
		sb.append("<script type=\"text/JavaScript\" language=\"JavaScript\">\n");
		String unique = null;
		synchronized(synObj){
			// For example, name "tabs" with serialNo 3 gives "tabs3", and the counter moves to 4;
			// the lock stops two concurrent requests from getting the same number.
			unique = getName() + serialNo++;
		}
		sb.append("var " + unique + " = new YAHOO.widget.TabView({id:'");
		sb.append(getName());
		// The closing "'});" ends whichever value was written last, for example {id:'tabs',
		// orientation:'left'}, or {id:'tabs'} when orientation is null.
		if (this.orientation!=null){
			sb.append("', orientation:'");
			sb.append(this.orientation);
		}
		sb.append("'});\n");
		// script run once the container div is ready: moves inline panel markup into its tab
		StringBuffer apBuf = new StringBuffer();
		
		// Registered only on tabs that load through dataSrc; it passes the loaded content element
		// and its HTML to updateScript.
		sb.append(
		"var contentChangeHandler = function(e, tab ) {\n"
		+ "var div = tab.get('contentEl');\n"
		+ "updateScript(div, div.innerHTML );\n" + "return true;};");
		for (int i = 0; i < panels.size(); i++) {
			EMPTabPanel tab = (EMPTabPanel) panels.get(i);
			sb.append("var  " + unique + "_tab" + i + ";\n");
			String tabLabel = tab.getLabel();
			// The label is resolved as a resource key and then escaped, because it goes inside a
			// single-quoted JavaScript literal.
			tabLabel = escapeJsString(this.getResourceValue(tabLabel));
			// Tabs with a dataSrc load their content from the URL built by getGetURL; other tabs
			// start with placeholder content that the deferred statements replace.
			if (tab.getDataSrc() != null) {
				String dataSrc = tab.getDataSrc();		
				dataSrc = this.getGetURL(dataSrc);
				sb.append(unique + "_tab" + i + " = new YAHOO.widget.Tab({\n");
				sb.append("label:'" + tabLabel + "',\n");
				sb.append("dataSrc:'" + dataSrc + "'");
				if (tab.isCacheData()) {
					sb.append(", cacheData:true");
				}
				if (tab.isActive()) {
					sb.append(", active:true});\n");
				} else {
					sb.append("});\n");
				}
				sb.append(unique + ".addTab( " + unique + "_tab" + i + ");\n");
				sb.append(unique + "_tab" + i + ".addListener('contentChange', contentChangeHandler, " + unique + "_tab" + i + ");\n");
			} else {
				sb.append(unique + "_tab" + i + " = new YAHOO.widget.Tab({\n");
				sb.append("label:'" + tabLabel + "',\n");
				sb.append("content:'<p>test</p>'");
				if (tab.isActive()) {
					sb.append(", active:true});\n");
				} else {
					sb.append("});\n");
				}
				sb.append(unique+".addTab(" + unique + "_tab" + i + ");\n");
				// Deferred statements copy the markup of the div that EMPTabPanel wrote with the
				// panel's name as id into this tab, then hide and empty that div.
				apBuf.append(unique+"_tab" + i
						+ ".set('content', document.getElementById('"
						+ tab.getName() + "').innerHTML);\n");
				apBuf.append("document.getElementById('" + tab.getName()
						+ "').style.display=\"none\";\n");
				apBuf.append("document.getElementById('" + tab.getName()
						+ "').innerHTML='';\n");
			}
		}

		// Inside the callback, "this" is the placeholder element, so the view is appended before
		// the buffered content moves run.
		sb.append("YAHOO.util.Event.onContentReady('" + getName()
				+ "_p', function() {\n");
		sb.append(unique + ".appendTo(this);\n");

		sb.append(apBuf);
		sb.append("});\n</script>\n");
		try {
			out.write(sb.toString());
		} catch (Exception e) {
		}
		return EVAL_PAGE;
	}

	
	public String getOrientation() {
		return orientation;
	}

	
	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

}
