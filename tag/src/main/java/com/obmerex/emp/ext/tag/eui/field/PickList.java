/*
 * JSP tag that emits a div of class easyui-picklist, configured entirely through a data-options
 * attribute for a source list and a target list. doStartTag writes " <div" with the id and class
 * but leaves the start tag open and includes the body. doEndTag then completes the start tag with
 * data-options and closes the div, so any body output falls inside the start tag. Titles are
 * translated through LanguageManager with the page context each time they are read. Non-empty URLs
 * are passed through encodeUrl.
 */
package com.obmerex.emp.ext.tag.eui.field;

import com.obmerex.emp.ext.tag.eui.MISExtTagSupport;
import com.lanrovio.cmis.pub.language.LanguageManager;

import javax.servlet.jsp.JspException;

public class PickList extends MISExtTagSupport {
	private static final long serialVersionUID = 1L;
	/**
	 * Defaults to empty, so an untagged id is written as an empty attribute value rather than
	 * null.
	 */
	protected String id = "";
	protected String sourcePosition;
	protected String sourceIdField;
	protected String sourceNameField;
	protected String sourceUrl;
	protected String sourceQueryParams;
	protected String sourceData;
	protected String sourceTitle;
	protected String targetIdField;
	protected String targetNameField;
	protected String targetUrl;
	protected String targetQueryParams;
	protected String targetData;
	protected String targetTitle;
	protected String toRightTitle;
	protected String allToRightTitle;
	protected String toLeftTitle;
	protected String allToLeftTitle;
	/**
	 * The only boolean option; it defaults to true, so all buttons are shown unless the page turns
	 * them off.
	 */
	protected boolean showAllBtns = true;
	protected String bodyHeight;
	protected String bodyWidth;
	protected String buttonsWidth;
	protected String titleHeight;
	/**
	 * Defaults to empty so doEndTag can seed its options buffer from it before the generated
	 * entries are appended.
	 */
	protected String dataOptions = "";
	
	public PickList() {

	}

	/**
	 * An empty hook run at the start of doStartTag; subclasses can override it to adjust
	 * properties before any output is written.
	 */
	public void beforeStartTag() {

	}
	
	/**
	 * Writes only the opening of the start tag. The closing ">" is written by doEndTag, so this
	 * call and doEndTag must always be paired.
	 */
	public int doStartTag() throws JspException{
		this.beforeStartTag();

		StringBuffer content = new StringBuffer();
		content.append(" <div ");
		writeAttribute(content, "id",this.getId());
		writeAttribute(content, "class", "easyui-picklist");
		outputContent(content.toString());

		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspException{
		StringBuffer content = new StringBuffer();
		// The page-supplied data-options text comes first, and the generated entries are appended
		// after it.
		StringBuffer options = new StringBuffer(this.getDataOptions());
		this.addDataOptions(options);
		// Completes the start tag opened in doStartTag, then closes the div.
		content.append(" data-options=\"").append(this.getOptions(options)).append("\">\n");
		content.append(" </div>\n");
		outputContent(content.toString());

		
		return SKIP_BODY;
	}
	/**
	 * The flag is true for field names, position, URLs and titles, and false for query params,
	 * inline data, showAllBtns and the size values.
	 */
	protected void addDataOptions(StringBuffer options) {
		addAttributeToDataOptions(options, "sourcePosition", this.getSourcePosition(), true);
		addAttributeToDataOptions(options, "sourceIdField", this.getSourceIdField(), true);
		addAttributeToDataOptions(options, "sourceNameField", this.getSourceNameField(), true);
		addAttributeToDataOptions(options, "sourceUrl", this.getSourceUrl(), true);
		addAttributeToDataOptions(options, "sourceQueryParams", this.getSourceQueryParams(), false);
		addAttributeToDataOptions(options, "sourceData", this.getSourceData(), false);
		addAttributeToDataOptions(options, "sourceTitle", this.getSourceTitle(), true);
		addAttributeToDataOptions(options, "targetIdField", this.getTargetIdField(), true);
		addAttributeToDataOptions(options, "targetNameField", this.getTargetNameField(), true);
		addAttributeToDataOptions(options, "targetUrl", this.getTargetUrl(), true);
		addAttributeToDataOptions(options, "targetQueryParams", this.getTargetQueryParams(), false);
		addAttributeToDataOptions(options, "targetData", this.getTargetData(), false);
		addAttributeToDataOptions(options, "targetTitle", this.getTargetTitle(), true);
		addAttributeToDataOptions(options, "toRightTitle", this.getToRightTitle(), true);
		addAttributeToDataOptions(options, "allToRightTitle", this.getAllToRightTitle(), true);
		addAttributeToDataOptions(options, "toLeftTitle", this.getToLeftTitle(), true);
		addAttributeToDataOptions(options, "allToLeftTitle", this.getAllToLeftTitle(), true);
		addAttributeToDataOptions(options, "showAllBtns", this.isShowAllBtns(), false);
		addAttributeToDataOptions(options, "bodyHeight", this.getBodyHeight(), false);
		addAttributeToDataOptions(options, "bodyWidth", this.getBodyWidth(), false);
		addAttributeToDataOptions(options, "buttonsWidth", this.getButtonsWidth(), false);
		addAttributeToDataOptions(options, "titleHeight", this.getTitleHeight(), false);
	}
	public String getId() {
		return this.id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getSourcePosition() {
		return this.sourcePosition;
	}
	public void setSourcePosition(String sourcePosition) {
		this.sourcePosition = sourcePosition;
	}
	public String getSourceIdField() {
		return this.sourceIdField;
	}
	public void setSourceIdField(String sourceIdField) {
		this.sourceIdField = sourceIdField;
	}
	public String getSourceNameField() {
		return this.sourceNameField;
	}
	public void setSourceNameField(String sourceNameField) {
		this.sourceNameField = sourceNameField;
	}
	/**
	 * Null or empty is returned unchanged; any other value is passed through encodeUrl on each
	 * read, so the stored value stays raw.
	 */
	public String getSourceUrl() {
		if (this.sourceUrl != null && this.sourceUrl.length() > 0)
			return encodeUrl(this.sourceUrl);
		return this.sourceUrl;
	}
	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}
	public String getSourceQueryParams() {
		return this.sourceQueryParams;
	}
	public void setSourceQueryParams(String sourceQueryParams) {
		this.sourceQueryParams = sourceQueryParams;
	}
	public String getSourceData() {
		return this.sourceData;
	}
	public void setSourceData(String sourceData) {
		this.sourceData = sourceData;
	}
	public String getSourceTitle() {
		// The stored text is the untranslated value; it is translated on each read against the
		// current page context.
		return LanguageManager.translation(this.pageContext, this.sourceTitle);
	}
	public void setSourceTitle(String sourceTitle) {
		this.sourceTitle = sourceTitle;
	}
	public String getTargetIdField() {
		return this.targetIdField;
	}
	public void setTargetIdField(String targetIdField) {
		this.targetIdField = targetIdField;
	}
	public String getTargetNameField() {
		return this.targetNameField;
	}
	public void setTargetNameField(String targetNameField) {
		this.targetNameField = targetNameField;
	}
	/**
	 * Same rule as the source URL: encode only a non-empty value, otherwise return it unchanged.
	 */
	public String getTargetUrl() {
		if (this.targetUrl != null && this.targetUrl.length() > 0)
			return encodeUrl(this.targetUrl);
		return this.targetUrl;
	}
	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}
	public String getTargetQueryParams() {
		return this.targetQueryParams;
	}
	public void setTargetQueryParams(String targetQueryParams) {
		this.targetQueryParams = targetQueryParams;
	}
	public String getTargetData() {
		return this.targetData;
	}
	public void setTargetData(String targetData) {
		this.targetData = targetData;
	}
	public String getTargetTitle() {
		// Translated on read, like the other titles.
		return LanguageManager.translation(this.pageContext, this.targetTitle);
	}
	public void setTargetTitle(String targetTitle) {
		this.targetTitle = targetTitle;
	}
	public String getToRightTitle() {
		// Button titles are likewise stored raw and translated on each read.
		return LanguageManager.translation(this.pageContext, this.toRightTitle);
	}
	public void setToRightTitle(String toRightTitle) {
		this.toRightTitle = toRightTitle;
	}
	public String getAllToRightTitle() {
		return LanguageManager.translation(this.pageContext, this.allToRightTitle);
	}
	public void setAllToRightTitle(String allToRightTitle) {
		this.allToRightTitle = allToRightTitle;
	}
	public String getToLeftTitle() {
		return LanguageManager.translation(this.pageContext, this.toLeftTitle);
	}
	public void setToLeftTitle(String toLeftTitle) {
		this.toLeftTitle = toLeftTitle;
	}
	public String getAllToLeftTitle() {
		return LanguageManager.translation(this.pageContext, this.allToLeftTitle);
	}
	public void setAllToLeftTitle(String allToLeftTitle) {
		this.allToLeftTitle = allToLeftTitle;
	}
	public boolean isShowAllBtns() {
		return this.showAllBtns;
	}
	public void setShowAllBtns(boolean showAllBtns) {
		this.showAllBtns = showAllBtns;
	}
	public String getBodyHeight() {
		return this.bodyHeight;
	}
	public void setBodyHeight(String bodyHeight) {
		this.bodyHeight = bodyHeight;
	}
	public String getBodyWidth() {
		return this.bodyWidth;
	}
	public void setBodyWidth(String bodyWidth) {
		this.bodyWidth = bodyWidth;
	}
	public String getButtonsWidth() {
		return this.buttonsWidth;
	}
	public void setButtonsWidth(String buttonsWidth) {
		this.buttonsWidth = buttonsWidth;
	}
	public String getTitleHeight() {
		return this.titleHeight;
	}
	public void setTitleHeight(String titleHeight) {
		this.titleHeight = titleHeight;
	}
	
	public String getDataOptions() {
		return this.dataOptions;
	}
	public void setDataOptions(String dataOptions) {
		this.dataOptions = dataOptions;
	}

}
