/*
 * Renders one EasyUI form field as a JSP tag, driven in order by the servlet container: setParent,
 * the attribute setters, doStartTag, the body, then doEndTag. doStartTag first lets the subclass
 * fix its widget settings in beforeStartTag. It then either hands a copy to a grid or panel
 * parent, which later asks the copy for renderColumnTag, or opens the markup through
 * renderFieldTag, which calls the subclass's renderInnerHtml. doEndTag closes what doStartTag left
 * open, so the two must be changed together. Inside a FormLayout the cell counter is read from the
 * form at start, advanced in outputNm, and written back at the end so the next field continues the
 * same row.
 */
package com.obmerex.emp.ext.tag.eui.field;

import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.ext.tag.eui.MISExtTagSupport;
import com.obmerex.emp.ext.tag.eui.container.table.DataTable;
import com.obmerex.emp.ext.tag.eui.container.table.Table;
import com.obmerex.emp.ext.tag.eui.layout.DataPanel;
import com.obmerex.emp.ext.tag.eui.layout.FormLayout;
import com.obmerex.emp.ext.tag.eui.page.PageObject;
import com.lanrovio.cmis.pub.language.LanguageManager;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * Base of the EasyUI field tags. Inside a grid or panel (Table, DataTable, ComboGrid, DataPanel)
 * a copy of the field becomes a column of it and nothing is written; inside a FormLayout the field
 * fills a cell of the form's row (a new row once maxColumn cells are written); elsewhere the field
 * is written where it stands. A field is written as
 * field_&lt;id&gt; span: label_ span, input span (renderInnerHtml), view_ span (value for view mode),
 * flag_ span (required star).
 */
public abstract class FieldBase extends MISExtTagSupport {

	private static final long serialVersionUID = 1L;

	/**
	 * Same tag the superclass receives, kept here so the instanceof tests in doStartTag, doEndTag
	 * and isView can read it.
	 */
	protected Tag parent;

	protected String label = "";
	protected String help = "";
	protected String defvalue = "";
	protected String value;
	protected String dataType = "Text";
	protected String dataSpace = "";
	protected String style = "";
	protected String cssClass = "";
	protected String cssLabelClass = "emp_field_label";
	protected String cssFlagClass = "emp_field_flag";
	protected String dataOptions = "";
	protected String onchange = "";
	protected String tipPosition = "";
	protected String dictname;
	protected String dictUnionType;
	protected String width = "";
	protected String height = "";
	/**
	 * Decides whether doEndTag closes the form cell: null, blank or "false" in any case closes it,
	 * and any other text leaves the td open.
	 */
	protected String nullTag;

	protected boolean view = false;
	protected boolean hidden = false;
	protected boolean frozen = false;
	protected boolean editable = true;
	protected boolean required = false;
	protected boolean disabled = false;
	protected boolean readonly = false;
	/**
	 * Cells the field takes in a FormLayout row; doStartTag clamps it to between 1 and the form's
	 * maxColumn.
	 */
	protected int colspan = 1;
	protected int level = 1;

	/** cells of the FormLayout row written so far, and the row's size */
	protected int outputNm = 0;
	protected int maxColumn = 0;

	/**
	 * Runs first in doStartTag, before the copy for a column parent is made, so the copy carries
	 * whatever it sets.
	 */
	protected abstract void beforeStartTag();

	/**
	 * Appends the widget's data-options; subclasses call it from renderInnerHtml, and
	 * renderColumnTag uses it for an editable grid's editor options.
	 */
	protected abstract void addDataOptions(StringBuffer options);

	/**
	 * Writes the input element inside the input span that renderFieldTag opens and
	 * renderInnerHtmlAfter closes.
	 */
	public abstract void renderInnerHtml(StringBuffer sb);

	public void setParent(Tag parent) {
		super.setParent(parent);
		this.parent = parent;
	}

	/**
	 * A tag that collects fields as its columns.
	 */
	protected boolean isColumnParent() {
		return parent instanceof Table || parent instanceof DataTable || parent instanceof ComboGrid
				|| parent instanceof DataPanel;
	}

	public int doStartTag() throws JspException {
		beforeStartTag();
		if (isColumnParent()) {
			// The parent stores a copy, so values set on this handler later do not change the
			// stored column.
			FieldBase column = (FieldBase) clone();
			if (parent instanceof Table)
				((Table) parent).addCMISDataField(column);
			else if (parent instanceof DataTable)
				((DataTable) parent).addCMISDataField(column);
			else if (parent instanceof ComboGrid)
				((ComboGrid) parent).addCMISDataField(column);
			else
				((DataPanel) parent).addCMISDataField(column);
			// Nothing is written on this path: the body is skipped, and doEndTag returns early for
			// the same parent types.
			return SKIP_BODY;
		}
		StringBuffer sb = new StringBuffer();
		if (parent instanceof FormLayout) {
			FormLayout form = (FormLayout) parent;
			maxColumn = form.getMaxColumn();
			outputNm = form.getOutputNm();
			// A full row is closed first; with maxColumn 3 and three cells already written, the
			// field starts a new row at cell 0.
			if (outputNm >= maxColumn) {
				sb.append("</tr><tr>");
				outputNm = 0;
			}
			// Clamps colspan to 1..maxColumn; with maxColumn 3, colspan 0 gives 1 and colspan 5
			// gives 3.
			int span = Math.min(Math.max(colspan, 1), maxColumn);
			sb.append("<td class='formFieldLayout'");
			if (span > 1)
				sb.append(" colspan='").append(span).append("'");
			sb.append(">");
			// outputNm lives on this handler until doEndTag writes it back; with maxColumn 4,
			// outputNm 3 and colspan 2, the field joins the current row and outputNm becomes 5, so
			// the next field starts a new row.
			outputNm += span;
		}
		renderFieldTag(sb);
		outputContent(sb.toString());
		// Body content lands after the input and before the spans that doEndTag closes.
		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspException {
		// Column fields wrote nothing in doStartTag, so there is nothing to close.
		if (isColumnParent())
			return EVAL_PAGE;
		StringBuffer sb = new StringBuffer();
		// Follows renderFieldTag's nesting: the input span and the view span come first, then the
		// flag span, then the field_ span, whose closing tag follows the star.
		renderInnerHtmlAfter(sb);
		sb.append("<span id=\"flag_").append(getId()).append("\" class=\"").append(getCssFlagClass()).append("\" ");
		// The star shows only for a required field outside view mode.
		if (!isRequired() || isView())
			sb.append("style=\"display:none\" ");
		sb.append(">*</span></span>\n");
		// Writes the row position back so the next field in this form continues from it; the
		// leftover count is maxColumn minus the cells used, so 3 minus 2 gives 1.
		if (parent instanceof FormLayout) {
			if (nullTag == null || nullTag.trim().equals("") || nullTag.trim().toLowerCase().equals("false"))
				sb.append("</td>");
			((FormLayout) parent).setOutputNm(outputNm);
			((FormLayout) parent).setLeakTDNM(maxColumn - outputNm);
		}
		outputContent(sb.toString());
		return EVAL_PAGE;
	}

	/**
	 * Registers the field and its dictionary with the page, then opens the field and label spans
	 * and the input span, and writes the input (renderInnerHtml).
	 */
	public void renderFieldTag(StringBuffer sb) {
		// Without a PageObject in the request, registration is skipped but the field is still
		// written.
		PageObject pageObjs = (PageObject) pageContext.getRequest().getAttribute(PageObject.PARAM_NAME);
		if (pageObjs != null) {
			pageObjs.addDataFieldID(getId());
			// Each dictionary is added to the page once per name; a lookup that returns null adds
			// nothing, so a later field with that name tries again.
			if (getDictname() != null && !pageObjs.hasDataDic(getDictname())) {
				IndexedCollection dicIColl = getDictMapCollectionByInstuCde(getDictname(), getDictUnionType());
				if (dicIColl != null)
					pageObjs.addDataDic(getDictname(), dicIColl, null);
			}
		}
		sb.append("<span id=\"field_").append(getId()).append("\" ");
		if (getHidden())
			sb.append("style=\"display:none\" ");
		sb.append(">\n");
		sb.append("  &nbsp;&nbsp;<span id=\"label_").append(getId()).append("\" class=\"").append(getCssLabelClass())
				.append("\" title=\"").append(getHelp()).append("\">").append(getLabel4Render()).append("</span>\n");
		sb.append("<span ");
		// In view mode the input span is hidden and renderInnerHtmlAfter shows the view_ span;
		// outside view mode it is the reverse.
		if (isView())
			sb.append("style=\"display:none\"");
		sb.append(">");
		renderInnerHtml(sb);
	}

	/**
	 * Closes the input span and writes the value shown in view mode.
	 */
	public void renderInnerHtmlAfter(StringBuffer sb) {
		sb.append("</span>");
		sb.append("<span id=\"view_").append(getId()).append("\" ");
		if (!isView())
			sb.append("style=\"display:none\"");
		sb.append(">").append(XMLencode(getValue())).append("</span>");
	}

	/**
	 * The field as a grid column: field, title, width, hidden, colspan and, for an editable grid,
	 * the editor of the field's widget type (its CSS class without "easyui-") with its options.
	 */
	public void renderColumnTag(StringBuffer sb, boolean editable) {
		StringBuffer options = new StringBuffer();
		addAttributeToDataOptions(options, "field", getId(), true);
		addAttributeToDataOptions(options, "title", getLabel4Render(), true);
		addAttributeToDataOptions(options, "width", getWidth(), false);
		if (getHidden())
			addAttributeToDataOptions(options, "hidden", "true", false);
		if (getColspan() > 1)
			addAttributeToDataOptions(options, "colspan", getColspan(), false);
		addAttributeToDataOptions(options, "dType", getDataType(), true);
		addAttributeToDataOptions(options, "dictname", getDictname(), true);
		// The editor is added only when the grid allows editing, the field does too, and the CSS
		// class starts with easyui-.
		if (editable && isEditable() && getCssClass().startsWith("easyui-")) {
			// Takes the first class word after the prefix: "easyui-radio mis-radio" gives radio,
			// and "easyui-combobox" gives combobox.
			String type = getCssClass().substring("easyui-".length()).split(" ")[0];
			StringBuffer editorOptions = new StringBuffer();
			addDataOptions(editorOptions);
			// required goes after the subclass's own options.
			addAttributeToDataOptions(editorOptions, "required", isRequired(), false);
			options.append(",editor:{type:'").append(type).append("',options:{").append(getOptions(editorOptions))
					.append("}}");
		}
		sb.append(getOptions(options));
	}

	/**
	 * Attributes every input carries after its own: the label (for validation messages) and the
	 * custom attributes.
	 */
	protected void addDefaultAttributes(StringBuffer sb) {
		writeAttribute(sb, "label", getLabel4Render());
		if (customAttr != null)
			sb.append(' ').append(customAttr);
	}

	/**
	 * Copies the page context, parent and attributes into a new instance for the subclasses' clone
	 * methods; outputNm and maxColumn are not copied, so the copy starts both at 0, which
	 * renderColumnTag never reads.
	 */
	protected void cloneDafaultAttributes(FieldBase tag) {
		tag.setPageContext(pageContext);
		tag.setParent(parent);
		tag.id = id;
		tag.name = name;
		tag.CSSClass = CSSClass;
		tag.customAttr = customAttr;
		tag.label = label;
		tag.help = help;
		tag.defvalue = defvalue;
		tag.value = value;
		tag.dataType = dataType;
		tag.dataSpace = dataSpace;
		tag.style = style;
		tag.cssClass = cssClass;
		tag.cssLabelClass = cssLabelClass;
		tag.cssFlagClass = cssFlagClass;
		tag.dataOptions = dataOptions;
		tag.onchange = onchange;
		tag.tipPosition = tipPosition;
		tag.dictname = dictname;
		tag.dictUnionType = dictUnionType;
		tag.width = width;
		tag.height = height;
		tag.nullTag = nullTag;
		tag.view = view;
		tag.hidden = hidden;
		tag.frozen = frozen;
		tag.editable = editable;
		tag.required = required;
		tag.disabled = disabled;
		tag.readonly = readonly;
		tag.colspan = colspan;
		tag.level = level;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * The label is passed through LanguageManager for this page; getLabel returns it untranslated.
	 */
	public String getLabel4Render() {
		return LanguageManager.translation(pageContext, label);
	}

	/**
	 * The value attribute; without it the context's data named by the id; else defvalue.
	 */
	public String getValue() {
		// Any non-null value attribute wins, even an empty one, and the context data is then not
		// read.
		if (value != null)
			return value;
		String data = getDataValue(getId());
		return data != null ? data : getDefvalue();
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDefvalue() {
		return defvalue;
	}

	public void setDefvalue(String defvalue) {
		this.defvalue = defvalue;
	}

	public String getHelp() {
		return help;
	}

	public void setHelp(String help) {
		this.help = help;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDataSpace() {
		return dataSpace;
	}

	public void setDataSpace(String dataSpace) {
		this.dataSpace = dataSpace;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getCssClass() {
		return cssClass;
	}

	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}

	public String getCssLabelClass() {
		return cssLabelClass;
	}

	public void setCssLabelClass(String cssLabelClass) {
		this.cssLabelClass = cssLabelClass;
	}

	public String getCssFlagClass() {
		return cssFlagClass;
	}

	public void setCssFlagClass(String cssFlagClass) {
		this.cssFlagClass = cssFlagClass;
	}

	public String getDataOptions() {
		return dataOptions;
	}

	public void setDataOptions(String dataOptions) {
		this.dataOptions = dataOptions;
	}

	public String getOnchange() {
		return onchange;
	}

	public void setOnchange(String onchange) {
		this.onchange = onchange;
	}

	public String getTipPosition() {
		return tipPosition;
	}

	public void setTipPosition(String tipPosition) {
		this.tipPosition = tipPosition;
	}

	public String getDictname() {
		return dictname;
	}

	public void setDictname(String dictname) {
		this.dictname = dictname;
	}

	public String getDictUnionType() {
		return dictUnionType;
	}

	public void setDictUnionType(String dictUnionType) {
		this.dictUnionType = dictUnionType;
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

	public String getNullTag() {
		return nullTag;
	}

	public void setNullTag(String nullTag) {
		this.nullTag = nullTag;
	}

	/**
	 * Set on the field, or on the FormLayout holding it.
	 */
	public boolean isView() {
		return view || (parent instanceof FormLayout && ((FormLayout) parent).isView());
	}

	public void setView(boolean view) {
		this.view = view;
	}

	public boolean getHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isFrozen() {
		return frozen;
	}

	public void setFrozen(boolean frozen) {
		this.frozen = frozen;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public Boolean isRequired() {
		return Boolean.valueOf(required);
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public Boolean getDisabled() {
		return Boolean.valueOf(disabled);
	}

	/**
	 * A null argument throws on unboxing, and the same holds for setReadonly.
	 */
	public void setDisabled(Boolean disabled) {
		this.disabled = disabled.booleanValue();
	}

	public Boolean getReadonly() {
		return Boolean.valueOf(readonly);
	}

	public void setReadonly(Boolean readonly) {
		this.readonly = readonly.booleanValue();
	}

	public int getColspan() {
		return colspan;
	}

	public void setColspan(int colspan) {
		this.colspan = colspan;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
}
