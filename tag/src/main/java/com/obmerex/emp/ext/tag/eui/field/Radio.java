/*
 * Fits into the FieldBase start/end flow by fixing its data type and widget classes in
 * beforeStartTag and writing the grouped inputs in renderInnerHtml, which looks up the dictionary
 * again on each render.
 */
package com.obmerex.emp.ext.tag.eui.field;

import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;

import java.util.Arrays;
import java.util.List;

/**
 * Radio buttons, one per entry of the field's dictionary (enname as value, cnname as text); the
 * entries whose enname is in the value (comma list for check boxes) are checked.
 */
public class Radio extends FieldBase {

	private static final long serialVersionUID = 1L;

	protected void beforeStartTag() {
		setDataType("radio");
		setCssClass("easyui-radio mis-radio");
	}

	public void renderInnerHtml(StringBuffer sb) {
		// beforeStartTag has already set dataType to radio, so this yields checkbox only where a
		// subclass changes that.
		String type = "checkbox".equals(getDataType()) ? "checkbox" : "radio";
		StringBuffer options = new StringBuffer();
		addDataOptions(options);
		sb.append("    <span id=\"").append(getId()).append("\" class=\"").append(getCssClass()).append("\" cssClass=\"")
				.append(getCssClass()).append("\" style=\"").append(getStyle()).append("\" dType=\"").append(getDataType())
				.append("\" dSpace=\"").append(getDataSpace()).append("\" ");
		sb.append(isRequired().booleanValue() ? "required " : "");
		addDefaultAttributes(sb);
		sb.append(" data-options=\"").append(getOptions(options)).append("\">");
		// With the value "A,C" the entries with enname A and C are checked; parts are matched
		// whole and without trimming, so "A, C" checks only A.
		List<String> values = Arrays.asList(getValue().split(","));
		// Read-only also writes disabled on every input.
		boolean disabled = getDisabled().booleanValue() || getReadonly().booleanValue();
		IndexedCollection dict = getDictname() == null ? null : getDictMapCollectionByInstuCde(getDictname(), getDictUnionType());
		for (int i = 0; dict != null && i < dict.size(); i++) {
			KeyedCollection item = (KeyedCollection) dict.getElementAt(i);
			String enname;
			String cnname;
			// An entry whose fields cannot be read is skipped; a read that returns null becomes
			// the text "null" through String.valueOf.
			try {
				enname = String.valueOf(item.getDataValue(ATTR_ENNAME));
				cnname = String.valueOf(item.getDataValue(ATTR_CNNAME));
			} catch (Exception e) {
				continue;
			}
			// All inputs share the field id as their name, which groups them as one set.
			sb.append("<label><input type=\"").append(type).append("\" name=\"").append(getId()).append("\"");
			writeAttribute(sb, "value", enname);
			if (values.contains(enname))
				sb.append(" checked");
			if (disabled)
				sb.append(" disabled");
			sb.append("/>").append(XMLencode(cnname)).append("</label>");
		}
		sb.append("</span>\n");
	}

	protected void addDataOptions(StringBuffer options) {
		options.append(getDataOptions());
		addAttributeToDataOptions(options, "onChange", getOnchange(), false);
	}
}
