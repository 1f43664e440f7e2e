/*
 * Renders a text input field. The wrapping div carries only maxlength and minlength beside the
 * base attributes. The inner input carries type, name, readonly, class, value, length, size, event
 * handlers and autocomplete, followed by the required marker. Subclasses change only the input
 * type, client type and default class.
 */
package com.obmerex.emp.ext.tag.field;

import com.obmerex.emp.data.KeyedCollection;

/**
 * Text input field.
 */
public class EMPExtText extends EMPExtFieldBase {

	private static final long serialVersionUID = 1L;

	protected String maxlength;

	protected String minlength;

	protected String size;

	protected String onfocus;

	protected String onblur;

	protected String onchange;

	protected String onselect;

	protected String autocomplete;

	public EMPExtText() {
		super();
		cssElementClass = "emp_field_text_input";
	}

	protected String getType() {
		return "Text";
	}

	protected String getInputType() {
		return "text";
	}

	/**
	 * Returning false makes flat rendering, as in a table cell, still write the full input element
	 * rather than the plain encoded value.
	 */
	protected boolean isDftFlatInTable() {
		return false;
	}

	protected void renderInnerHtml(StringBuffer sb, KeyedCollection kColl) {
		sb.append("<input");
		writeAttribute(sb, "type", getInputType());
		addDefaultAttributes(sb, kColl);
		writeAttribute(sb, "class", cssElementClass);
		// With a kColl row the value comes from that row by id, otherwise from the context; either
		// way defvalue fills in a missing value.
		writeAttribute(sb, "value", getValue(kColl));
		writeAttribute(sb, "maxlength", maxlength);
		writeAttribute(sb, "size", size);
		writeAttribute(sb, "onfocus", onfocus);
		writeAttribute(sb, "onblur", onblur);
		writeAttribute(sb, "onchange", onchange);
		writeAttribute(sb, "onselect", onselect);
		writeAttribute(sb, "autocomplete", autocomplete);
		sb.append("/>");
		// The marker sits after the input, so it also appears in flat rendering, where no div
		// carries the required attribute.
		if (isRequired())
			sb.append(getRequiredStr());
	}

	/**
	 * Replaces the base hook outright, so getOtherAttrs is never consulted here; minlength goes
	 * only on the div, never on the input.
	 */
	protected void renderOtherAttribute(StringBuffer sb, KeyedCollection kColl, boolean flat) {
		writeAttribute(sb, "maxlength", maxlength);
		writeAttribute(sb, "minlength", minlength);
	}

	public void setMaxlength(String maxlength) {
		this.maxlength = maxlength;
	}

	public void setMinlength(String minlength) {
		this.minlength = minlength;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setOnfocus(String onfocus) {
		this.onfocus = onfocus;
	}

	public void setOnblur(String onblur) {
		this.onblur = onblur;
	}

	public void setOnchange(String onchange) {
		this.onchange = onchange;
	}

	public void setOnselect(String onselect) {
		this.onselect = onselect;
	}

	public void setAutocomplete(String autocomplete) {
		this.autocomplete = autocomplete;
	}
}
