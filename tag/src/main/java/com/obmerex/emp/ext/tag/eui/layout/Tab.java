/*
 * Renders one tab panel as a JSP tag. The start tag writes an opening div with the id, style,
 * translated title and a data-options attribute. The body is written through unchanged, and the
 * end tag closes the div. data-options starts from the raw dataOptions text; the inherited
 * addAttributeToDataOptions then appends url, content, cache, iconCls, closable, selected, width,
 * height and urlModel in that order.
 */
package com.obmerex.emp.ext.tag.eui.layout;

import com.obmerex.emp.ext.tag.eui.MISExtTagSupport;
import com.lanrovio.cmis.pub.language.LanguageManager;

import javax.servlet.jsp.JspException;

/**
 * Tabs Jquery Easy UI扩展标签。
 */
public class Tab extends MISExtTagSupport {
	
	private static final long serialVersionUID = -2885662710073369468L;

	/**
	 * Defaults apply until a setter is called: width and height are auto, urlModel is iframe,
	 * cache is true, and both flags are false.
	 */
	protected String id = "";
	
	protected String title = "";
	
	protected String style = "";
	
	protected String content = "";
	
	protected String url = "";
	
	protected boolean cache = true;
	
	protected String iconCls ="";												//ICON样式类
		
	protected String width ="auto";
	
	protected String height = "auto";
	
	protected boolean closable = false;											//是否可关闭的
	
	protected boolean selected = false;											//Tab是否被选择
	
	protected String dataOptions = "";
	
	protected String urlModel = "iframe";
	
	public int doStartTag() throws JspException {
		String rStyle = "";
		rStyle = getStyle(); 
		StringBuffer content = new StringBuffer();
		content.append(" <div id=\"").append(getId()).append("\" style=\"").append(rStyle).append("\" ");
		content.append("title=\"").append(getTitle()).append("\" ");
		
		// Hand-written dataOptions text comes first and the fixed attributes follow it. The last
		// argument is true for string values and false for boolean ones.
		StringBuffer options = new StringBuffer(this.getDataOptions());
		addAttributeToDataOptions(options, "url", this.getUrl(),true);
		addAttributeToDataOptions(options, "content", this.getContent(),true);
		addAttributeToDataOptions(options, "cache", this.isCache(),false);
		addAttributeToDataOptions(options, "iconCls", this.getIconCls(),true);
		addAttributeToDataOptions(options, "closable", this.isClosable(),false);
		addAttributeToDataOptions(options, "selected", this.isSelected(),false);
		addAttributeToDataOptions(options, "width", this.getWidth(),true);
		addAttributeToDataOptions(options, "height", this.getHeight(),true);
		addAttributeToDataOptions(options, "urlModel", this.getUrlModel(),true);
		
		content.append("data-options=\"").append(this.getOptions(options)).append("\">\n");
		
		outputContent(content.toString());
		
		// EVAL_BODY_INCLUDE writes the nested content inside the div opened above; doEndTag writes
		// the matching close.
		return EVAL_BODY_INCLUDE;
	}
	
	/**
	 * Returns markup for a borderless iframe with an empty src, full width and 99% height, for a
	 * caller to place in a tab.
	 */
	protected String addIFrameToTab(){
		StringBuffer iframe = new StringBuffer();
        iframe.append(" <iframe scrolling=\"auto\" frameborder=\"0\" ")
              .append(" src=\"\"")
		      .append(" style=\"width:100%;height:99%;\"")
              .append("></iframe> ");
        return iframe.toString();
	}

	public int doEndTag() throws JspException {
		StringBuffer content = new StringBuffer();
		content.append("     </div>\n");
		outputContent(content.toString());
		return SKIP_BODY;
    }

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		// The field keeps what the setter received. Translation happens on each read, so
		// doStartTag writes the translated form.
		return LanguageManager.translation(pageContext, title);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStyle() {
		return style;
	}
	
	public void setStyle(String style) {
		this.style = style;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrl() {
		// Encodes only a non-empty url; an empty one is returned as is. The field must not be
		// null, because length is called on it.
		if(url.length()>0)
			return encodeUrl(url);
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isCache() {
		return cache;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}

	public String getIconCls() {
		return iconCls;
	}

	public void setIconCls(String iconCls) {
		this.iconCls = iconCls;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public boolean isClosable() {
		return closable;
	}

	public void setClosable(boolean closable) {
		this.closable = closable;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getDataOptions() {
		return dataOptions;
	}

	public void setDataOptions(String dataOptions) {
		this.dataOptions = dataOptions;
	}

	public String getUrlModel() {
		return urlModel;
	}

	public void setUrlModel(String urlModel) {
		this.urlModel = urlModel;
	}

}
