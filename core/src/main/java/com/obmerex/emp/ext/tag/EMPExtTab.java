/*
 * Renders a single tab as an opening div before its body and a closing div after it. On start it
 * registers "groupId.tabId" with the request's page objects, but only when the parent is a tab
 * group. It then writes the div attributes id (the tag id plus "_div"), label, initial and
 * needFlush. When url is set, it also writes a url attribute with reqParams added. Any exception
 * during start is logged and not rethrown, so the body is still included.
 */
package com.obmerex.emp.ext.tag;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.ext.tag.page.EMPExtPageObjects;
import com.obmerex.emp.log.EMPLog;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * 选项卡。标签，用于定义单独的页签。选项卡中的布局按照布局的语法来渲染。
 * 
 * 
 */
public class EMPExtTab extends EMPExtTagSupport{

    private static final long serialVersionUID = 1L;

    protected String url;
    protected String reqParams;

    protected String label;
    protected boolean initial = false;
    protected boolean needFlush = false;

	/**
	 * Set by the JSP container through setParent. It is used only to read the enclosing tab
	 * group's id.
	 */
	protected Tag parent = null;

    public int doStartTag() throws JspException {
		try {
			EMPExtPageObjects pageObjs = (EMPExtPageObjects) pageContext
					.getRequest().getAttribute("EMP_PAGE_OBJECTS");
			if (pageObjs != null && parent instanceof EMPExtTabGroup) {

				// With group "g1" and tab "t2", the registered name is "g1.t2".
				pageObjs.addRelatedTabs(((EMPExtTabGroup) parent).getId()
						+ "." + id);
			}
			StringBuffer sb = new StringBuffer();
			sb.append("<div");
			writeAttribute(sb, "id", id + "_div");
			writeAttribute(sb, "label", getLabel());
			writeAttribute(sb, "initial", new Boolean(initial));
			writeAttribute(sb, "needFlush", new Boolean(needFlush));
			
			// The url attribute is left out when no url is set, and in that case reqParams is
			// ignored.
			if (this.url != null) {
				String url = this.url;
				if (reqParams != null) {
					// A "?" already in the url means reqParams joins with "&". Otherwise "?"
					// starts the query string, so "t.do" with "k=1" becomes "t.do?k=1".
					if (url.indexOf('?') != -1)
						url = url + "&" + reqParams;
					else
						url = url + "?" + reqParams;
				}
				url = parsePamaterStr(url);
				url = getGetURL(url);
				writeAttribute(sb, "url", url);
			}
			sb.append(">");
			outputContent(sb.toString());
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_TAGLIB, EMPLog.ERROR, 0,
					"EMPExtTab error!", e);
		}

		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspException {
		outputContent("</div>");
		return SKIP_BODY;
	}
	
    public String getUrl(){
        return url;
    }

    public void setUrl(String url){
        this.url = url;
    }
    
    public String getLabel(){
        // The raw label is looked up with getResourceValue at each read, so the div shows the
        // resolved text, not the key.
        return getResourceValue(label);
    }

    public void setLabel(String label){
        this.label = label;
    }

    public void setParent(Tag tag){
        parent = tag;
    }



	public boolean getInitial() {
	    return initial;
    }



	public void setInitial(boolean initial) {
	    this.initial = initial;
    }



	/**
	 * @return the reqParams
	 */
	public String getReqParams() {
		return reqParams;
	}

	/**
	 * @param reqParams the reqParams to set
	 */
	public void setReqParams(String reqParams) {
		this.reqParams = reqParams;
	}



	public boolean isNeedFlush() {
	    return needFlush;
    }



	public void setNeedFlush(boolean needFlush) {
	    this.needFlush = needFlush;
    }
}
