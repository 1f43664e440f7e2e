package com.obmerex.emp.ext.tag.field;

import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.ext.tag.EMPExtDataGroup;
import com.obmerex.emp.ext.tag.EMPExtDataTable;
import com.obmerex.emp.ext.tag.EMPExtTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * Base of the Ext field tags. Inside an EMPExtDataTable a copy of the field becomes a column
 * that the table renders per row; inside an EMPExtDataGroup the field registers with the group
 * and writes itself; elsewhere it writes itself.
 * <p>
 * A field is written as a div of the client class EMP.field.&lt;type&gt; carrying its settings as
 * attributes, holding the field's own markup; flat, as in a table cell, only the markup. Fields
 * either fill the render hooks (renderInnerHtml, renderOtherAttribute...) or the older string
 * hooks (getInnerHtml, getOtherAttrs...), which the render hooks use by default.
 */
public abstract class EMPExtFieldBase extends EMPExtTagSupport {

	private static final long serialVersionUID = 1L;

	protected Tag parent;

	/** null: as the field's default in a table (isDftFlatInTable) */
	protected Boolean flat;

	protected String cssElementClass;

	protected String dictname;

	protected String defvalue;

	protected String label;

	protected String dataType;

	protected String dataTypeConfig;

	protected boolean required = false;

	protected boolean hidden = false;

	protected boolean readonly = false;

	protected boolean statistic = false;

	protected abstract String getType();

	public void setParent(Tag parent) {
		super.setParent(parent);
		this.parent = parent;
	}

	public int doStartTag() throws JspException {
		if (parent instanceof EMPExtDataTable) {
			((EMPExtDataTable) parent).addCMISDataField((EMPExtFieldBase) clone());
			return SKIP_BODY;
		}
		if (parent instanceof EMPExtDataGroup)
			((EMPExtDataGroup) parent).addCMISTextTag((EMPExtFieldBase) clone());
		outputContent(render(null, flat != null && flat.booleanValue()));
		return EVAL_BODY_INCLUDE;
	}

	/**
	 * The field's markup for a row of a table (kColl) or, with no row, for the context's value.
	 */
	public String render(KeyedCollection kColl, boolean flat) {
		StringBuffer sb = new StringBuffer();
		if (flat) {
			renderFlatInnerHtml(sb, kColl);
			return sb.toString();
		}
		sb.append("<div");
		writeAttribute(sb, "empClass", "EMP.field." + getType());
		writeAttribute(sb, "id", id);
		writeAttribute(sb, "label", getTableHead());
		writeAttribute(sb, "dataType", dataType);
		writeAttribute(sb, "dataTypeConfig", dataTypeConfig);
		if (required)
			writeAttribute(sb, "required", "true");
		if (hidden)
			writeAttribute(sb, "style", "display:none");
		renderOtherAttribute(sb, kColl, flat);
		if (customAttr != null)
			sb.append(' ').append(customAttr);
		sb.append(">");
		renderInnerHtml(sb, kColl);
		sb.append("</div>");
		return sb.toString();
	}

	protected void renderInnerHtml(StringBuffer sb, KeyedCollection kColl) {
		sb.append(getInnerHtml(kColl));
	}

	/**
	 * Flat markup: as the field's inner markup, or the plain value where the field shows flat in
	 * tables by default.
	 */
	protected void renderFlatInnerHtml(StringBuffer sb, KeyedCollection kColl) {
		if (!isDftFlatInTable()) {
			renderInnerHtml(sb, kColl);
			return;
		}
		String value = getValue(kColl);
		if (value != null)
			sb.append(XMLencode(value));
	}

	protected void renderOtherAttribute(StringBuffer sb, KeyedCollection kColl, boolean flat) {
		sb.append(getOtherAttrs(kColl));
	}

	/**
	 * The attributes every field element carries: its name, and readonly when set.
	 */
	protected void addDefaultAttributes(StringBuffer sb, KeyedCollection kColl) {
		writeAttribute(sb, "name", id);
		if (readonly)
			writeAttribute(sb, "readonly", "readonly");
	}

	protected String getInnerHtml(KeyedCollection kColl) {
		String value = getValue(kColl);
		return value == null ? "" : XMLencode(value);
	}

	protected String getOtherAttrs(KeyedCollection kColl) {
		return "";
	}

	protected boolean isDftFlatInTable() {
		return true;
	}

	protected String getRequiredStr() {
		return "<span class='emp_field_required'>*</span>";
	}

	/**
	 * The value of the row's data named by the id; with no row, the context's; else defvalue.
	 */
	protected String getValue(KeyedCollection kColl) {
		String value = null;
		if (kColl != null) {
			try {
				Object obj = kColl.getDataValue(id);
				value = obj == null ? null : String.valueOf(obj);
			} catch (Exception e) {
			}
		} else if (id != null) {
			value = getDataValue(id);
		}
		return value == null ? defvalue : value;
	}

	protected void cloneDafaultAttributes(EMPExtFieldBase tag) {
		tag.setPageContext(pageContext);
		tag.parent = parent;
		tag.id = id;
		tag.name = name;
		tag.CSSClass = CSSClass;
		tag.customAttr = customAttr;
		tag.cltType = cltType;
		tag.align = align;
		tag.valign = valign;
		tag.flat = flat;
		tag.cssElementClass = cssElementClass;
		tag.dictname = dictname;
		tag.defvalue = defvalue;
		tag.label = label;
		tag.dataType = dataType;
		tag.dataTypeConfig = dataTypeConfig;
		tag.required = required;
		tag.hidden = hidden;
		tag.readonly = readonly;
		tag.statistic = statistic;
	}

	protected void copyAttrsTo(EMPExtFieldBase tag) {
		cloneDafaultAttributes(tag);
	}

	/**
	 * The column head: the label's resource text, or the id without a label.
	 */
	public String getTableHead() {
		return getResourceValue(label == null ? id : label);
	}

	public boolean isFlat() {
		return flat != null ? flat.booleanValue() : isDftFlatInTable();
	}

	public void setFlat(boolean flat) {
		this.flat = Boolean.valueOf(flat);
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public boolean getStatistic() {
		return statistic;
	}

	public void setStatistic(boolean statistic) {
		this.statistic = statistic;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDataTypeConfig() {
		return dataTypeConfig;
	}

	public void setDataTypeConfig(String dataTypeConfig) {
		this.dataTypeConfig = dataTypeConfig;
	}

	public String getDictname() {
		return dictname;
	}

	public void setDictname(String dictname) {
		this.dictname = dictname;
	}

	public String getDefvalue() {
		return defvalue;
	}

	public void setDefvalue(String defvalue) {
		this.defvalue = defvalue;
	}

	public String getCssElementClass() {
		return cssElementClass;
	}

	public void setCssElementClass(String cssElementClass) {
		this.cssElementClass = cssElementClass;
	}
}
