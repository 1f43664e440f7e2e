/*
 * Formats one data field named by dataName, or a constant with no field, and parses its text back
 * into that field. The text hooks find the target field in a context or a collection, then call
 * the overridable format(DataField) and unformat(Object, DataField) for the value itself.
 * Decorations are added around the formatted value. When parsing, the field's extent is found
 * first and its decorations are removed before the value is stored.
 */
package com.obmerex.emp.format;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.data.KeyedCollection;

/**
 * <p>
 * 字段格式：格式化/解析dataName所指的一个数据域。子类实现format(DataField)和unformat(Object, DataField)，
 * 本类负责查找数据域、加上或去掉修饰(Decorator)。常量字段(constant)不对应数据域。
 * </p>
 */
public class FormatField extends FormatElement {

	private boolean required = false;

	private boolean constant = false;

	/**
	 * 格式化一个数据域的值
	 */
	public Object format(DataField dataField) throws EMPFormatException {
		// Both a missing field and a null value format as an empty string.
		Object value = dataField == null ? null : dataField.getValue();
		return value == null ? "" : value.toString();
	}

	/**
	 * 把解析出的值(已去掉修饰)设入数据域
	 */
	public void unformat(Object src, DataField dataField) throws EMPFormatException {
		// With no target field, which is the case for a constant, the parsed value is dropped.
		if (dataField != null)
			dataField.setValue(src);
	}

	public void format(StringBuffer sb, Context context) throws EMPFormatException {
		DataField field = null;
		// A constant skips the data lookup, so format(null) yields only what the subclass produces
		// without data.
		if (!isConstant()) {
			DataElement element;
			try {
				element = context.getDataElement(getDataName());
			} catch (EMPException e) {
				// A failed context lookup is reported as a missing field, with the original
				// exception as the cause.
				throw new EMPFormatException("Format field [" + getDataName() + "] not found!", e);
			}
			field = toDataField(element);
		}
		// The decorations wrap the value formatted by the subclass, not the raw field value.
		sb.append(addDecoration(format(field)));
	}

	public void format(StringBuffer sb, DataElement dataElement) throws EMPFormatException {
		DataField field = null;
		if (!isConstant()) {
			// For a KeyedCollection, the field is looked up by dataName; any other element is
			// taken as the field itself.
			field = toDataField(findElement(dataElement));
		}
		sb.append(addDecoration(format(field)));
	}

	public int unformat(String src, int offset, Context context) throws EMPException {
		int len = getFieldLength(src, offset);
		// The decorated slice is cut first and then stripped, so the subclass sees only the bare
		// value.
		Object value = removeDecoration(src.substring(offset, offset + len));
		DataField field = null;
		// With no dataName, the slice is still consumed and its length returned, but nothing is
		// stored.
		if (!isConstant() && getDataName() != null) {
			field = (DataField) context.getDataElement(getDataName(), DataField.class);
		}
		unformat(value, field);
		return len;
	}

	public int unformat(String src, int offset, DataElement dataElement) throws EMPException {
		int len = getFieldLength(src, offset);
		Object value = removeDecoration(src.substring(offset, offset + len));
		DataField field = null;
		if (!isConstant() && getDataName() != null) {
			// A non-keyed element is taken as the target field itself, which a record format
			// depends on when it passes a field directly.
			if (dataElement instanceof KeyedCollection) {
				field = (DataField) ((KeyedCollection) dataElement).getDataElement(getDataName(), DataField.class);
			} else {
				field = toDataField(dataElement);
			}
		}
		unformat(value, field);
		return len;
	}

	/**
	 * The field's extent at offset; without a known bound it takes the rest of the source.
	 */
	private int getFieldLength(String src, int offset) throws EMPFormatException {
		int len = extract(src, offset);
		// An unknown or overlong extent falls back to the rest of the source. For example, with
		// src "12345" and offset 2, an extract of -1 gives len 3.
		if (len < 0 || offset + len > src.length()) {
			len = src.length() - offset;
		}
		return len;
	}

	private DataElement findElement(DataElement dataElement) throws EMPFormatException {
		if (dataElement instanceof KeyedCollection) {
			try {
				DataElement element = ((KeyedCollection) dataElement).getDataElement(getDataName());
				// A null result from the collection is reported the same way as a lookup
				// exception.
				if (element == null)
					throw new EMPFormatException("Format field [" + getDataName() + "] not found!");
				return element;
			} catch (EMPException e) {
				// The not-found exception thrown just above is caught here and rethrown as it is,
				// not wrapped a second time.
				if (e instanceof EMPFormatException)
					throw (EMPFormatException) e;
				throw new EMPFormatException("Format field [" + getDataName() + "] not found!", e);
			}
		}
		return dataElement;
	}

	private DataField toDataField(DataElement element) throws EMPFormatException {
		// Null passes through as a null field; only an element of the wrong type is rejected.
		if (element != null && !(element instanceof DataField)) {
			throw new EMPFormatException("Data element [" + getDataName() + "] is not a field!");
		}
		return (DataField) element;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isConstant() {
		return constant;
	}

	public void setConstant(boolean constant) {
		this.constant = constant;
	}
}
