/*
 * Tag for one step inside a step bar. At its start tag it registers a copy of itself with an
 * enclosing Steps tag, which later calls renderStepOptions and renderStepHtml while building the
 * bar's markup. Its settings only take effect through that parent, since neither of its own tag
 * methods writes output, and a step outside a Steps parent is never registered.
 */
package com.obmerex.emp.ext.tag.eui.extfunction.layout;

import com.obmerex.emp.ext.tag.eui.MISExtTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * 步骤条中的单个步骤
 *
 */
public class Step extends MISExtTagSupport {

	private static final long serialVersionUID = 6730490743720397527L;
	protected Tag parent = null;
	protected String cssClass = "div-step";
	protected String id = null;
	protected String title = null;
	protected String url = null;
	protected String onNext = null;
	protected boolean cache = true;
	protected String state = "undealt";
	protected String style = null;
	
	@Override
	public int doStartTag() throws JspException {
		// Forces the class back to div-step, so any class set on the tag is replaced before the
		// copy is taken.
		this.setCssClass("div-step");
		if (this.parent != null && this.parent instanceof Steps) {
			// A copy is stored rather than this handler, because a JSP container may reuse the
			// same handler instance for a later step tag and overwrite the values already
			// collected.
			Step step = (Step) this.clone();
			((Steps) this.parent).addStep(step);
		}
		return EVAL_BODY_INCLUDE;
	}
	
	@Override
	public Object clone() {
		Step tag = new Step();
		tag.cache = this.cache;
		tag.id = this.id;
		tag.title =this.title;
		tag.cssClass = this.cssClass;
		tag.onNext = this.onNext;
		tag.style = this.style;
		tag.url = this.url;
		tag.state = this.state;
		// The parent link is not copied; the copy is only reached through the Steps list.
		tag.setPageContext(this.pageContext);
		return tag;
	}
	
	@Override
	public int doEndTag() throws JspException {
		return SKIP_BODY;
	}

	/**
	 * 显示TAB步骤针
	 * @param content 
	 */
	public void renderStepHtml(StringBuffer content) {
		content.append(" <div ");
		this.writeAttribute(content, "id", getId());
		this.writeAttribute(content, "class", getCssClass());
		this.writeAttribute(content, "style", getStyle());
		content.append("></div>\n");
	}
	
	/**
	 * 显示TAB步骤设置信息
	 * @param options 
	 */
	public void renderStepOptions(StringBuffer options) {
		// Writes one brace-wrapped entry for the parent's steps array. Title, url and state are
		// quoted, while cache and onNext are passed unquoted so the boolean or handler name stays
		// a bare value.
		options.append("{");
		StringBuffer content = new StringBuffer();
		this.addAttributeToDataOptions(content, "cache", isCache(), false);
		this.addAttributeToDataOptions(content, "title", getTitle(), true);
		this.addAttributeToDataOptions(content, "url", getUrl(), true);
		this.addAttributeToDataOptions(content, "state", getState(), true);
		this.addAttributeToDataOptions(content, "onNext", getOnNext(), false);
		options.append(this.getOptions(content));
		options.append("}");
	}
	
	public String getCssClass() {
		return cssClass;
	}

	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getOnNext() {
		return onNext;
	}

	public void setOnNext(String onNext) {
		this.onNext = onNext;
	}
	
	public boolean isCache() {
		return cache;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}
	public String getUrl() {
		// Returns the stored URL passed through encodeUrl, so the options carry the encoded form
		// rather than the raw attribute.
		return this.encodeUrl(url);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Tag getParent() {
		return parent;
	}

	public void setParent(Tag parent) {
		this.parent = parent;
	}
	
}
