/*
 * No-op decorator base: it never finds a boundary (extract gives -1) and returns values unchanged
 * when adding or removing decoration.
 */
package com.obmerex.emp.format;

/**
 * 修饰符：给格式元素的结果加上或去掉修饰(如分隔符)，并可确定元素的边界
 */
public class Decorator extends FormatElement {

	/**
	 * @return 含修饰的元素长度，不能确定边界时返回-1
	 */
	public int extract(Object src, int offset) {
		return -1;
	}

	public Object addDecoration(Object src) {
		return src;
	}

	public Object removeDecoration(Object src) {
		return src;
	}
}
