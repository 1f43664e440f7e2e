/*
 * Base of the format tree that turns a context or data element into a message and parses a message
 * back. The public format and unFormat entries choose a text or byte path from isBin() or the
 * source's type, then call the protected-style hooks that subclasses override. Each default hook
 * bridges to the other kind only when that is the format's own kind, so a subclass must override
 * the hooks of its own kind. An ordered list of Decorator objects wraps output and finds element
 * boundaries: the first decorator that can find a boundary sets the element's extent, and removal
 * undoes decorations in reverse order.
 */
package com.obmerex.emp.format;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.DataElement;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 格式元素：把上下文或数据元素格式化为报文(字符串或字节)，或把报文解析回数据。
 * 子类实现format(StringBuffer/ByteArrayOutputStream, ...)和unformat(String/byte[], offset, ...)，
 * 并在其中处理自身的修饰(Decorator，如分隔符)；isBin()为true的格式以字节处理。
 * unformat返回本元素所消耗的字符数(字节数)。
 * </p>
 */
public class FormatElement {

	private String name;

	private String dataName;

	/**
	 * Decorators in the order they were added; addDecoration applies them first to last and
	 * removeDecoration last to first.
	 */
	private List decorators = new ArrayList();

	/**
	 * Chooses whether the public format entries build a byte[] or a String, and which hooks are
	 * allowed to bridge.
	 */
	private boolean bin = false;

	public FormatElement() {
	}

	/**
	 * 格式化上下文的数据
	 * @return 字符串，isBin()时为byte[]
	 */
	public Object format(Context context) throws EMPFormatException {
		// Text and byte output share one flow; a subclass only fills the buffer or stream, and
		// this method turns it into the returned value.
		try {
			if (isBin()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				format(out, context);
				return out.toByteArray();
			}
			StringBuffer sb = new StringBuffer();
			format(sb, context);
			return sb.toString();
		} catch (EMPFormatException e) {
			throw e;
		} catch (Exception e) {
			throw new EMPFormatException("Format [" + getName() + "] failed: " + e.getMessage(), e);
		}
	}

	/**
	 * 格式化数据元素(通常为KeyedCollection)
	 * @return 字符串，isBin()时为byte[]
	 */
	public Object format(DataElement dataElement) throws EMPFormatException {
		try {
			if (isBin()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				format(out, dataElement);
				return out.toByteArray();
			}
			StringBuffer sb = new StringBuffer();
			format(sb, dataElement);
			return sb.toString();
		} catch (EMPFormatException e) {
			throw e;
		} catch (Exception e) {
			throw new EMPFormatException("Format [" + getName() + "] failed: " + e.getMessage(), e);
		}
	}

	/**
	 * 解析报文到上下文
	 * @param src String或byte[]
	 */
	public void unFormat(Object src, Context context) throws Exception {
		// Anything that is not a byte[] is parsed as its toString() text, so a null src fails with
		// a NullPointerException. Parsing always starts at offset 0, and the consumed length is
		// dropped.
		if (src instanceof byte[]) {
			unformat((byte[]) src, 0, context);
		} else {
			unformat(src.toString(), 0, context);
		}
	}

	/**
	 * 解析报文到数据元素(通常为KeyedCollection)
	 * @param src String或byte[]
	 */
	public void unFormat(Object src, DataElement dataElement) throws Exception {
		if (src instanceof byte[]) {
			unformat((byte[]) src, 0, dataElement);
		} else {
			unformat(src.toString(), 0, dataElement);
		}
	}

	/*
	 * Hooks. A text format implements the String forms; a binary format (isBin) implements the
	 * byte forms. Each default bridges to the other kind in the default charset, and only in the
	 * direction of the format's own kind, so a format that implements neither fails instead of
	 * looping.
	 */

	public void format(StringBuffer sb, Context context) throws Exception {
		// A text format must override this hook; only a binary format reaches the bridge below,
		// which renders its bytes through the default charset.
		if (!isBin())
			throw notSupported("format(StringBuffer, Context)");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		format(out, context);
		sb.append(new String(out.toByteArray()));
	}

	public void format(StringBuffer sb, DataElement dataElement) throws Exception {
		if (!isBin())
			throw notSupported("format(StringBuffer, DataElement)");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		format(out, dataElement);
		sb.append(new String(out.toByteArray()));
	}

	/**
	 * The reverse bridge: only a text format gets here, and its text is encoded with the default
	 * charset.
	 */
	public void format(ByteArrayOutputStream out, Context context) throws Exception {
		if (isBin())
			throw notSupported("format(ByteArrayOutputStream, Context)");
		StringBuffer sb = new StringBuffer();
		format(sb, context);
		out.write(sb.toString().getBytes());
	}

	public void format(ByteArrayOutputStream out, DataElement dataElement) throws Exception {
		if (isBin())
			throw notSupported("format(ByteArrayOutputStream, DataElement)");
		StringBuffer sb = new StringBuffer();
		format(sb, dataElement);
		out.write(sb.toString().getBytes());
	}

	public int unformat(String src, int offset, Context context) throws Exception {
		if (!isBin())
			throw notSupported("unformat(String, int, Context)");
		// Only the part from offset on is encoded, so the byte hook sees that tail starting at 0.
		byte[] bytes = src.substring(offset).getBytes();
		int used = unformat(bytes, 0, context);
		// The byte count used is turned back into a character count for the caller. Under UTF-8,
		// using 3 bytes of "aé…" gives back 2 characters.
		return new String(bytes, 0, used).length();
	}

	public int unformat(String src, int offset, DataElement dataElement) throws Exception {
		if (!isBin())
			throw notSupported("unformat(String, int, DataElement)");
		byte[] bytes = src.substring(offset).getBytes();
		int used = unformat(bytes, 0, dataElement);
		return new String(bytes, 0, used).length();
	}

	public int unformat(byte[] src, int offset, Context context) throws Exception {
		if (isBin())
			throw notSupported("unformat(byte[], int, Context)");
		// The bytes from offset on are decoded with the default charset, and the text hook parses
		// them from 0.
		String str = new String(src, offset, src.length - offset);
		int used = unformat(str, 0, context);
		// The characters used are turned back into a byte count. Under UTF-8, using the 2
		// characters "aé" returns 3.
		return str.substring(0, used).getBytes().length;
	}

	public int unformat(byte[] src, int offset, DataElement dataElement) throws Exception {
		if (isBin())
			throw notSupported("unformat(byte[], int, DataElement)");
		String str = new String(src, offset, src.length - offset);
		int used = unformat(str, 0, dataElement);
		return str.substring(0, used).getBytes().length;
	}

	private EMPFormatException notSupported(String method) {
		return new EMPFormatException(getClass().getName() + " [" + getName() + "] does not support " + method);
	}

	/**
	 * 本元素从offset开始(含修饰)的长度；由第一个能确定边界的修饰符给出，都不能确定时返回-1
	 */
	public int extract(Object src, int offset) throws EMPFormatException {
		// The decorators are tried in order, and the first one that returns anything other than -1
		// decides the length; later decorators are not consulted.
		for (int i = 0; i < decorators.size(); i++) {
			Decorator decorator = (Decorator) decorators.get(i);
			int len = decorator.extract(src, offset);
			if (len != -1)
				return len;
		}
		return -1;
	}

	/**
	 * 本元素在src中从offset起的开始位置
	 */
	public int locate(Object src, int offset) throws EMPFormatException {
		return offset;
	}

	/**
	 * 本格式在报文开头所占的长度
	 * @param src String或byte[]
	 */
	public int getLength(Object src) throws EMPFormatException {
		// The element's start is found from offset 0, and its extent is measured from that start.
		return extract(src, locate(src, 0));
	}

	/**
	 * 依次加上各修饰
	 */
	public Object addDecoration(Object src) {
		Object result = src;
		for (int i = 0; i < decorators.size(); i++) {
			result = ((Decorator) decorators.get(i)).addDecoration(result);
		}
		return result;
	}

	/**
	 * 按相反顺序去掉各修饰
	 */
	public Object removeDecoration(Object src) throws EMPFormatException {
		Object result = src;
		// Undoing the last-added decoration first peels the outermost layer before the inner ones.
		for (int i = decorators.size() - 1; i >= 0; i--) {
			result = ((Decorator) decorators.get(i)).removeDecoration(result);
		}
		return result;
	}

	/**
	 * 解包前是否需要先去掉自身的包装(如XML外层标签)
	 */
	public boolean isNeedDecorator() {
		return false;
	}

	public void addDecorator(Decorator decorator) {
		decorators.add(decorator);
	}

	public List getDecorators() {
		return decorators;
	}

	/**
	 * same as <code>setName</code>
	 */
	public void setId(String id) {
		// An id from the configuration is stored as the name, so getName returns it.
		this.name = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDataName() {
		return dataName;
	}

	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	public boolean isBin() {
		return bin;
	}

	public void setBin(boolean bin) {
		this.bin = bin;
	}

	public String toString() {
		return toString(0);
	}

	public String toString(int tabCount) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < tabCount; i++) {
			buf.append("\t");
		}
		String className = getClass().getName();
		// Only the simple class name is used as the tag, e.g. "com.x.KeyedFormat" becomes
		// "KeyedFormat".
		buf.append("<").append(className.substring(className.lastIndexOf('.') + 1));
		buf.append(" id=\"").append(name).append("\"");
		if (getDataName() != null) {
			buf.append(" dataName=\"").append(getDataName()).append("\"");
		}
		buf.append("/>");
		// Each decorator is printed on its own line at the same indent as this element.
		for (int i = 0; i < decorators.size(); i++) {
			buf.append("\n");
			buf.append(((FormatElement) decorators.get(i)).toString(tabCount));
		}
		return buf.toString();
	}
}
