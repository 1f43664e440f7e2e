/*
 * Formats a record as its child formats applied in order to the same context or data element, with
 * the joined result wrapped by this element's decorations. Parsing walks the children with a
 * running position. When the record has decorations or needs a wrapper, its extent is found with
 * extract and its decorations removed first, and the children then parse the inner text from 0.
 * extract gives a decorator's boundary when one is known, and otherwise sums the children's
 * extents.
 */
package com.obmerex.emp.format;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.DataElement;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 记录格式：按顺序由各子格式元素格式化/解析。
 * 有修饰或isNeedDecorator()时，先按extract确定本记录的范围并去掉修饰，再解析其中的子元素。
 * </p>
 */
public class KeyedFormat extends FormatElement {

	/**
	 * Child formats in the order they appear in the message; formatting and parsing both follow
	 * this order.
	 */
	protected List fmtElements = new ArrayList();

	public void addFormatElement(FormatElement element) {
		fmtElements.add(element);
	}

	public List getFormatElements() {
		return fmtElements;
	}

	public void format(StringBuffer sb, Context context) throws Exception {
		// Children write into one inner buffer so the decorations enclose the whole record.
		StringBuffer inner = new StringBuffer();
		for (int i = 0; i < fmtElements.size(); i++) {
			((FormatElement) fmtElements.get(i)).format(inner, context);
		}
		sb.append(addDecoration(inner.toString()));
	}

	public void format(StringBuffer sb, DataElement dataElement) throws Exception {
		StringBuffer inner = new StringBuffer();
		for (int i = 0; i < fmtElements.size(); i++) {
			((FormatElement) fmtElements.get(i)).format(inner, dataElement);
		}
		sb.append(addDecoration(inner.toString()));
	}

	public void format(ByteArrayOutputStream out, Context context) throws Exception {
		ByteArrayOutputStream inner = new ByteArrayOutputStream();
		for (int i = 0; i < fmtElements.size(); i++) {
			((FormatElement) fmtElements.get(i)).format(inner, context);
		}
		// The decorators must return a byte[] when they are given one; anything else fails this
		// cast.
		out.write((byte[]) addDecoration(inner.toByteArray()));
	}

	public void format(ByteArrayOutputStream out, DataElement dataElement) throws Exception {
		ByteArrayOutputStream inner = new ByteArrayOutputStream();
		for (int i = 0; i < fmtElements.size(); i++) {
			((FormatElement) fmtElements.get(i)).format(inner, dataElement);
		}
		out.write((byte[]) addDecoration(inner.toByteArray()));
	}

	public int unformat(String src, int offset, Context context) throws Exception {
		// The wrapped case: the span is measured and stripped first, so children see only the
		// inner text.
		if (isWrapped()) {
			int len = extract(src, offset);
			String inner = removeDecoration(src.substring(offset, offset + len)).toString();
			int pos = 0;
			for (int i = 0; i < fmtElements.size(); i++) {
				// Child positions count from the start of the inner text, not from offset in src.
				pos += ((FormatElement) fmtElements.get(i)).unformat(inner, pos, context);
			}
			// The full decorated span is reported as consumed, even if the children used less of
			// the inner text.
			return len;
		}
		// The unwrapped case: each child starts where the previous one stopped, and the sum of
		// their lengths is returned.
		int pos = offset;
		for (int i = 0; i < fmtElements.size(); i++) {
			pos += ((FormatElement) fmtElements.get(i)).unformat(src, pos, context);
		}
		return pos - offset;
	}

	public int unformat(String src, int offset, DataElement dataElement) throws Exception {
		if (isWrapped()) {
			int len = extract(src, offset);
			String inner = removeDecoration(src.substring(offset, offset + len)).toString();
			int pos = 0;
			for (int i = 0; i < fmtElements.size(); i++) {
				pos += ((FormatElement) fmtElements.get(i)).unformat(inner, pos, dataElement);
			}
			return len;
		}
		int pos = offset;
		for (int i = 0; i < fmtElements.size(); i++) {
			pos += ((FormatElement) fmtElements.get(i)).unformat(src, pos, dataElement);
		}
		return pos - offset;
	}

	public int unformat(byte[] src, int offset, Context context) throws Exception {
		if (isWrapped()) {
			int len = extract(src, offset);
			// The decorated span is copied out so the decorators work on just this record's bytes.
			byte[] inner = (byte[]) removeDecoration(copy(src, offset, len));
			int pos = 0;
			for (int i = 0; i < fmtElements.size(); i++) {
				pos += ((FormatElement) fmtElements.get(i)).unformat(inner, pos, context);
			}
			return len;
		}
		int pos = offset;
		for (int i = 0; i < fmtElements.size(); i++) {
			pos += ((FormatElement) fmtElements.get(i)).unformat(src, pos, context);
		}
		return pos - offset;
	}

	public int unformat(byte[] src, int offset, DataElement dataElement) throws Exception {
		if (isWrapped()) {
			int len = extract(src, offset);
			byte[] inner = (byte[]) removeDecoration(copy(src, offset, len));
			int pos = 0;
			for (int i = 0; i < fmtElements.size(); i++) {
				pos += ((FormatElement) fmtElements.get(i)).unformat(inner, pos, dataElement);
			}
			return len;
		}
		int pos = offset;
		for (int i = 0; i < fmtElements.size(); i++) {
			pos += ((FormatElement) fmtElements.get(i)).unformat(src, pos, dataElement);
		}
		return pos - offset;
	}

	/**
	 * 本记录的长度：修饰能确定边界时取之，否则为各子元素长度之和
	 */
	public int extract(Object src, int offset) throws EMPFormatException {
		// A boundary found by a decorator wins; the children are measured only when none is found.
		int len = super.extract(src, offset);
		if (len != -1)
			return len;
		int pos = offset;
		for (int i = 0; i < fmtElements.size(); i++) {
			FormatElement element = (FormatElement) fmtElements.get(i);
			// Each child may skip ahead to its own start before its extent is measured from there.
			int b = element.locate(src, pos);
			int e = element.extract(src, b);
			// One child with an unknown extent makes the whole record's extent unknown.
			if (e < 0)
				return -1;
			// The next child starts after this one. For children at 0 with extent 3 and at 3 with
			// extent 5, pos ends at 8, and 8 is returned for offset 0.
			pos = b + e;
		}
		return pos - offset;
	}

	private boolean isWrapped() {
		// True when the record needs its own wrapper or has at least one decorator; this decides
		// which unformat path runs.
		return isNeedDecorator() || getDecorators().size() > 0;
	}

	/**
	 * Returns a new array of exactly len bytes taken from offset; a span past the end of src
	 * throws.
	 */
	private static byte[] copy(byte[] src, int offset, int len) {
		byte[] dst = new byte[len];
		System.arraycopy(src, offset, dst, 0, len);
		return dst;
	}

	public String toString(int tabCount) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < tabCount; i++) {
			buf.append("\t");
		}
		buf.append("<record id=\"").append(getName()).append("\">\n");
		for (int i = 0; i < fmtElements.size(); i++) {
			buf.append(((FormatElement) fmtElements.get(i)).toString(tabCount + 1));
			buf.append("\n");
		}
		for (int i = 0; i < tabCount; i++) {
			buf.append("\t");
		}
		buf.append("</record>");
		for (int i = 0; i < getDecorators().size(); i++) {
			buf.append("\n");
			buf.append(((FormatElement) getDecorators().get(i)).toString(tabCount));
		}
		return buf.toString();
	}
}
