/*
 * Holds the attributes of a panel tag as getter and setter pairs, so the JSP container can fill
 * them and a rendering subclass can read them; no output method is declared here. String
 * attributes start as empty strings rather than null, and among the flags only border, doSize and
 * cache start true.
 */
package com.obmerex.emp.ext.tag.eui.layout;

import com.obmerex.emp.ext.tag.eui.MISExtTagSupport;

import javax.servlet.jsp.tagext.Tag;

/**
 * Settings of an EasyUI panel (easyui-panel options); DataPanel writes them.
 */
public class Panel extends MISExtTagSupport {

	private static final long serialVersionUID = 1L;

	/**
	 * Also passed to the superclass by setParent; this copy lets subclasses test the enclosing
	 * tag's type.
	 */
	protected Tag parent = null;
	protected String title = "";
	protected String style = "";
	protected String dataOptions = "";
	protected String width = "";
	protected String height = "";
	protected String iconCls = "";
	protected String left = "";
	protected String top = "";
	protected String cls = "";
	protected String headerCls = "";
	protected String bodyCls = "";
	protected String content = "";
	protected String tools = "";
	protected String url = "";
	protected String loadingMessage = "";
	protected String extractor = "";
	protected boolean border = true;
	protected boolean fit = false;
	protected boolean doSize = true;
	protected boolean noheader = false;
	protected boolean collapsible = false;
	protected boolean minimizable = false;
	protected boolean maximizable = false;
	protected boolean closable = false;
	protected boolean collapsed = false;
	protected boolean minimized = false;
	protected boolean maximized = false;
	protected boolean closed = false;
	protected boolean cache = true;

	public void setParent(Tag parent) {
		super.setParent(parent);
		this.parent = parent;
	}

	/**
	 * Returns the inherited id field as set from the tag attribute.
	 */
	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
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

	public String getDataOptions() {
		return dataOptions;
	}

	public void setDataOptions(String dataOptions) {
		this.dataOptions = dataOptions;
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

	public String getIconCls() {
		return iconCls;
	}

	public void setIconCls(String iconCls) {
		this.iconCls = iconCls;
	}

	public String getLeft() {
		return left;
	}

	public void setLeft(String left) {
		this.left = left;
	}

	public String getTop() {
		return top;
	}

	public void setTop(String top) {
		this.top = top;
	}

	public String getCls() {
		return cls;
	}

	public void setCls(String cls) {
		this.cls = cls;
	}

	public String getHeaderCls() {
		return headerCls;
	}

	public void setHeaderCls(String headerCls) {
		this.headerCls = headerCls;
	}

	public String getBodyCls() {
		return bodyCls;
	}

	public void setBodyCls(String bodyCls) {
		this.bodyCls = bodyCls;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTools() {
		return tools;
	}

	public void setTools(String tools) {
		this.tools = tools;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLoadingMessage() {
		return loadingMessage;
	}

	public void setLoadingMessage(String loadingMessage) {
		this.loadingMessage = loadingMessage;
	}

	public String getExtractor() {
		return extractor;
	}

	public void setExtractor(String extractor) {
		this.extractor = extractor;
	}

	public boolean isBorder() {
		return border;
	}

	/**
	 * The JSP container converts the attribute text to a boolean for these primitive setters.
	 */
	public void setBorder(boolean border) {
		this.border = border;
	}

	public boolean isFit() {
		return fit;
	}

	public void setFit(boolean fit) {
		this.fit = fit;
	}

	public boolean isDoSize() {
		return doSize;
	}

	public void setDoSize(boolean doSize) {
		this.doSize = doSize;
	}

	public boolean isNoheader() {
		return noheader;
	}

	public void setNoheader(boolean noheader) {
		this.noheader = noheader;
	}

	public boolean isCollapsible() {
		return collapsible;
	}

	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
	}

	public boolean isMinimizable() {
		return minimizable;
	}

	public void setMinimizable(boolean minimizable) {
		this.minimizable = minimizable;
	}

	public boolean isMaximizable() {
		return maximizable;
	}

	public void setMaximizable(boolean maximizable) {
		this.maximizable = maximizable;
	}

	public boolean isClosable() {
		return closable;
	}

	public void setClosable(boolean closable) {
		this.closable = closable;
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	public void setCollapsed(boolean collapsed) {
		this.collapsed = collapsed;
	}

	public boolean isMinimized() {
		return minimized;
	}

	public void setMinimized(boolean minimized) {
		this.minimized = minimized;
	}

	public boolean isMaximized() {
		return maximized;
	}

	public void setMaximized(boolean maximized) {
		this.maximized = maximized;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public boolean isCache() {
		return cache;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}
}
