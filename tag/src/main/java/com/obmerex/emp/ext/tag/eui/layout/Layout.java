/*
 * Wraps page content in a layout element. doStartTag writes either a body tag or a div with an id,
 * adds class, style and data-options, and lets the body render. doEndTag writes the matching
 * closing tag, so isBody must not change between the two calls or the element is closed with the
 * wrong tag.
 */
package com.obmerex.emp.ext.tag.eui.layout;

import com.obmerex.emp.ext.tag.eui.MISExtTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * Layout布局:<emp:layout id="">
 * <emp:layout id="" isBody="true" fit="true">
 * 
 *
 */
public class Layout extends MISExtTagSupport {
	/**
	 * Layout UID
	 */
	private static final long serialVersionUID = -8631966271082838590L;
	
	/**
	 * id
	 */
	protected String id = "";

	/**
	 * 是否body中的布局（当时布局整面页是，需要设置此值为true）
	 */
	protected boolean isBody = false;
	
	/**
	 * 是否自适应父容器（程序开发时可以先设置为false，最后为true）
	 */
	protected boolean fit = false;
	
	/**
	 * 样式
	 */
	protected String style = "";
	
	/**
	 * 特殊参数
	 */
	protected String dataOptions = "";
	
	/**
	 * 样式
	 */
	protected String cssClass = "easyui-layout";
	
	public int doStartTag() throws JspException {
		StringBuffer content = new StringBuffer();
		// In body mode no id attribute is written.
		if(this.isBody){
			content.append(" <body ");
		}else{
			content.append(" <div id=\"").append(getId()).append("\" ");
		}
		content.append(" class=\"").append(getCssClass()).append("\" style=\"").append(getStyle()).append("\" ");
		// The raw dataOptions text is extended with the fit flag before getOptions turns it into
		// the attribute value.
		StringBuffer options = new StringBuffer(getDataOptions());
		addAttributeToDataOptions(options, "fit", isFit(), false);
		content.append("data-options=\"").append(getOptions(options)).append("\">\n");
		outputContent(content.toString());
		return Tag.EVAL_BODY_INCLUDE;
	}
	
	public int doEndTag() throws JspException {
		StringBuffer content = new StringBuffer();
		if(this.isBody){
			content.append("     </body>\n");
		}else{
			content.append("     </div>\n");
		}
		outputContent(content.toString());
		return SKIP_BODY;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isBody() {
		return isBody;
	}

	/**
	 * Named setIsBody so it matches the isBody tag attribute shown in the class comment.
	 */
	public void setIsBody(boolean isBody) {
		this.isBody = isBody;
	}

	public boolean isFit() {
		return fit;
	}

	public void setFit(boolean fit) {
		this.fit = fit;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getDataOptions() {
		return dataOptions;
	}

	public void setDataOptions(String dataOptions) {
		this.dataOptions = dataOptions;
	}

	public String getCssClass() {
		return cssClass;
	}

	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}
	
	
	
}
