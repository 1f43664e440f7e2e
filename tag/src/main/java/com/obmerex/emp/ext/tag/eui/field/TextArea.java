/*
 * Writes a textarea inside the FieldBase start/end flow, with the value as its body and multiline,
 * size and change handler passed to the widget through data-options.
 */
package com.obmerex.emp.ext.tag.eui.field;

/**
 * Multi-line text box (easyui-textbox, multiline).
 */
public class TextArea extends FieldBase {

	private static final long serialVersionUID = 1L;

	public TextArea() {
		// Default height of 60, passed to the widget by addDataOptions; a height attribute
		// overrides it.
		this.height = "60";
	}

	public Object clone() {
		TextArea tag = new TextArea();
		cloneDafaultAttributes(tag);
		return tag;
	}

	protected void beforeStartTag() {
		setDataType("TextArea");
		setCssClass("easyui-textbox");
	}

	public void renderInnerHtml(StringBuffer sb) {
		sb.append("    <textarea id=\"").append(getId()).append("\" name=\"").append(getId()).append("\" class=\"")
				.append(getCssClass()).append("\" cssClass=\"").append(getCssClass()).append("\" style=\"").append(getStyle())
				.append("\" dType=\"").append(getDataType()).append("\" dSpace=\"").append(getDataSpace()).append("\" ");
		sb.append(isRequired().booleanValue() ? "required " : "")
				.append((getDisabled().booleanValue() || getReadonly().booleanValue()) ? "disabled " : "");
		addDefaultAttributes(sb);
		StringBuffer options = new StringBuffer();
		addDataOptions(options);
		sb.append(" data-options=\"").append(getOptions(options)).append("\">");
		// The value becomes the element's XML-encoded body rather than a value attribute.
		sb.append(XMLencode(getValue())).append("</textarea>\n");
	}

	protected void addDataOptions(StringBuffer options) {
		options.append(getDataOptions());
		// multiline is appended after the user's dataOptions on every render.
		addAttributeToDataOptions(options, "multiline", "true", false);
		addAttributeToDataOptions(options, "width", getWidth(), false);
		addAttributeToDataOptions(options, "height", getHeight(), false);
		addAttributeToDataOptions(options, "onChange", getOnchange(), false);
	}
}
