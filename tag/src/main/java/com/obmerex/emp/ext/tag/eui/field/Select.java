/*
 * Writes a select element inside the FieldBase start/end flow, taking its widget options from the
 * combo attributes inherited from Combo and its option list from the field's dictionary, which is
 * looked up on each render.
 */
package com.obmerex.emp.ext.tag.eui.field;

import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;

/**
 * Drop-down list (easyui-combobox) of the entries of the field's dictionary: enname as value,
 * cnname as text; the entry equal to the value is selected.
 */
public class Select extends Combo {

	private static final long serialVersionUID = 1L;

	public Object clone() {
		Select tag = new Select();
		cloneComboAttributes(tag);
		return tag;
	}

	protected void beforeStartTag() {
		setDataType("Select");
		setCssClass("easyui-combobox");
	}

	public void renderInnerHtml(StringBuffer sb) {
		sb.append("    <select id=\"").append(getId()).append("\" name=\"").append(getId()).append("\" class=\"")
				.append(getCssClass()).append("\" cssClass=\"").append(getCssClass()).append("\" style=\"").append(getStyle())
				.append("\" dType=\"").append(getDataType()).append("\" dSpace=\"").append(getDataSpace()).append("\" ");
		// Read-only is written as disabled too.
		sb.append(isRequired().booleanValue() ? "required " : "")
				.append((getDisabled().booleanValue() || getReadonly().booleanValue()) ? "disabled " : "");
		addDefaultAttributes(sb);
		StringBuffer options = new StringBuffer();
		addDataOptions(options);
		sb.append(" data-options=\"").append(getOptions(options)).append("\">");
		// A blank first option leaves the list showing no choice when the value matches no entry.
		sb.append("<option value=\"\"></option>");
		String value = getValue();
		IndexedCollection dict = getDictname() == null ? null : getDictMapCollectionByInstuCde(getDictname(), getDictUnionType());
		for (int i = 0; dict != null && i < dict.size(); i++) {
			KeyedCollection item = (KeyedCollection) dict.getElementAt(i);
			String enname;
			String cnname;
			try {
				enname = String.valueOf(item.getDataValue(ATTR_ENNAME));
				cnname = String.valueOf(item.getDataValue(ATTR_CNNAME));
			} catch (Exception e) {
				continue;
			}
			sb.append("<option");
			writeAttribute(sb, "value", enname);
			// Exact match on the whole value, with no comma list as in Radio; a null value selects
			// nothing, so the blank option stays first.
			if (enname.equals(value))
				sb.append(" selected");
			sb.append(">").append(XMLencode(cnname)).append("</option>");
		}
		sb.append("</select>\n");
	}

	protected void addDataOptions(StringBuffer options) {
		addComboAttributes(options);
	}
}
