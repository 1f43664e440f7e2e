/*
 * Writes the page frame of a JSP. The start tag emits the doctype and makes sure a shared
 * PageObject is stored in the request. Only the outermost page's end tag writes one script block
 * built from what that object collected. Nested Page tags share the object and track nesting with
 * its depth counter.
 */
package com.obmerex.emp.ext.tag.eui.page;

import com.obmerex.emp.ext.tag.EMPExtTagSupport;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;

public class Page extends EMPExtTagSupport{

	private static final long serialVersionUID = 1L;
	
	protected boolean autoLoad = true;
	
	public int doStartTag() throws JspException {
		StringBuffer content = new StringBuffer();
 		ServletRequest request = this.pageContext.getRequest();
 		PageObject pageObjs = (PageObject)request.getAttribute(PageObject.PARAM_NAME);
 		if(pageObjs==null){
 			pageObjs = new PageObject();
 			pageObjs.depth = 0;
 			request.setAttribute(PageObject.PARAM_NAME, pageObjs);
 		}else{
 			pageObjs.depth++;
 		}
		content.append(getDoctype());
 		this.outputContent(content.toString());
 		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspException {
		ServletRequest request = this.pageContext.getRequest();
		PageObject pageObjs = (PageObject)request.getAttribute(PageObject.PARAM_NAME);
		// With two nested pages, the outer start leaves depth at 0 and the inner start raises it
		// to 1. The inner end then lowers it back to 0, and only the outer end finds 0 and writes
		// the script. The object must already be in the request, placed there by doStartTag.
		if(pageObjs.depth==0){
			StringBuffer sb = new StringBuffer();
			sb.append("<script type=\"text/javascript\">\n");
			sb.append("$('body').addClass('panel-body').css('border-style','none');\n");
			sb.append(pageObjs.scripts);
			sb.append("if(!page){\n");
			sb.append("\tvar page = {};\n");
			sb.append("}\n");
			sb.append("page.objectsDefine = {");
			sb.append(pageObjs.getJsonDefine())
			  .append("};\n");
			String menuId = this.getDataValue("menuId");
			if(menuId!=null){
				// Escaped because the value is placed inside a single-quoted JavaScript string.
				sb.append("page.menuId = '").append(escapeJsString(menuId)).append("';\n");
			}
			if(autoLoad)
				sb.append("EMPTools.renderButtons();\n");
			sb.append("</script>\n");
			this.outputContent(sb.toString());
		}else{
			pageObjs.depth--;
		}
 		return SKIP_BODY;
	}

	/**
	 * @return true if autoLoad
	 */
	public boolean isAutoLoad() {
		return autoLoad;
	}
	
	 /**
     * @param autoLoad 是否自动渲染按钮
     */
    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }
    
    public String getDoctype() {
		return doctype;
	}

	public void setDoctype(String doctype) {
		this.doctype = doctype;
	}

	protected String doctype = "<!DOCTYPE html>";
}
