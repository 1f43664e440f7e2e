/*
 * Formats each record of an IndexedCollection with one shared record format and parses repeated
 * records back into it. Formatting joins all the records first and then decorates the joined text
 * once. Parsing either works on the decorated span with its decorations removed, or reads straight
 * from the source. For each record it clones the collection's template, and it adds records until
 * the text runs out or the record format consumes nothing.
 */
package com.obmerex.emp.format;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;

/**
 * <p>
 * 多记录格式：dataName为IndexedCollection的名称，每条记录由记录格式(formatElement)格式化/解析。
 * 解析时按iColl的记录模板复制出新记录，直到报文结束或记录格式不再消耗字符。
 * </p>
 */
public class IndexedFormat extends FormatElement {

	/**
	 * Applied to every record, both when formatting and when parsing; it must be set before either
	 * is used.
	 */
	private FormatElement formatElement;

	public FormatElement getFormatElement() {
		return formatElement;
	}

	public void setFormatElement(FormatElement formatElement) {
		this.formatElement = formatElement;
	}

	public void format(StringBuffer sb, Context context) throws Exception {
		// The context entry named by dataName is cast to IndexedCollection, so any other type
		// fails with ClassCastException.
		formatRecords(sb, (IndexedCollection) context.getDataElement(getDataName()));
	}

	public void format(StringBuffer sb, DataElement dataElement) throws Exception {
		formatRecords(sb, getIColl(dataElement));
	}

	private void formatRecords(StringBuffer sb, IndexedCollection iColl) throws Exception {
		// Records are collected in a separate buffer so the decorations wrap the whole list, not
		// each record.
		StringBuffer inner = new StringBuffer();
		for (int i = 0; i < iColl.size(); i++) {
			formatElement.format(inner, iColl.getElementAt(i));
		}
		sb.append(addDecoration(inner.toString()));
	}

	public int unformat(String src, int offset, Context context) throws Exception {
		return unformatRecords(src, offset, (IndexedCollection) context.getDataElement(getDataName()));
	}

	public int unformat(String src, int offset, DataElement dataElement) throws Exception {
		return unformatRecords(src, offset, getIColl(dataElement));
	}

	private int unformatRecords(String src, int offset, IndexedCollection iColl) throws Exception {
		String records = src;
		int pos = offset;
		int len = -1;
		// With a wrapper, the slice's extent comes from extract and parsing works on the stripped
		// text from position 0.
		if (isNeedDecorator() || getDecorators().size() > 0) {
			len = extract(src, offset);
			records = removeDecoration(src.substring(offset, offset + len)).toString();
			pos = 0;
		}
		// Stops at the end of the source, or when only white space is left after the last record.
		while (pos < records.length() && records.substring(pos).trim().length() > 0) {
			// Each record is a clone of the collection's template element, so the records do not
			// share one instance.
			DataElement record = (DataElement) iColl.getDataElement().clone();
			int used = formatElement.unformat(records, pos, record);
			// A record format that consumes nothing would never advance, so the loop stops instead
			// of spinning.
			if (used <= 0)
				break;
			iColl.addDataElement(record);
			pos += used;
		}
		// With a wrapper the whole decorated span counts as consumed. Without one, the records are
		// measured: for "A1B2  " with two-character records, pos goes 0, 2, 4, stops on the blank
		// tail, and 4 is returned.
		return len != -1 ? len : pos - offset;
	}

	private IndexedCollection getIColl(DataElement dataElement) throws EMPException {
		// A collection passed directly is used as is; anything else must be a KeyedCollection
		// holding the list under dataName.
		if (dataElement instanceof IndexedCollection)
			return (IndexedCollection) dataElement;
		return (IndexedCollection) ((KeyedCollection) dataElement).getDataElement(getDataName());
	}

	public String toString(int tabCount) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < tabCount; i++) {
			buf.append("\t");
		}
		buf.append("<iCollFormat dataName=\"").append(getDataName()).append("\">\n");
		if (formatElement != null) {
			buf.append(formatElement.toString(tabCount + 1));
			buf.append("\n");
		}
		for (int i = 0; i < tabCount; i++) {
			buf.append("\t");
		}
		buf.append("</iCollFormat>");
		for (int i = 0; i < getDecorators().size(); i++) {
			buf.append("\n");
			buf.append(((FormatElement) getDecorators().get(i)).toString(tabCount));
		}
		return buf.toString();
	}
}
