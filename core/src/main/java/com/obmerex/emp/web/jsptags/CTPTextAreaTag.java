/*
 * Writes a textarea form field entirely in the start tag; the end tag adds nothing. The field's
 * name and id are dataName, or the tag's name when dataName is null. Its content is the data value
 * under that name, or else the value under valueDataName, XML-decoded and then HTML-escaped. cols,
 * rows and customAttr are written only when set. On failure the error is logged and the body is
 * included instead of skipped.
 */
package com.obmerex.emp.web.jsptags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * <p>
 * Description: 用户标签TextArea的类定义。输出用户输入信息的文本域。
 * 
 */
public class CTPTextAreaTag extends EMPTagSupport {

	/*
	 * Description: TextArea标签的属性
	 */
	private String dataName;

	private String valueDataName;

	private String cols;

	private String rows;

	/**
	 * Constructor.
	 */
	public CTPTextAreaTag() {
		super();
	}

	/*
	 * Text Area 每行字符的像素数。
	 */
	private final static int FONTXPOINT = 8;

	/**
	 * 描述 JSP引擎处理标签起始标记时调用此方法。将TextArea的相应属性数据进行格式处理，获得响应的输出。
	 * 
	 * 
	 * @return int
	 * @exception JspException
	 *                无效的表单
	 * @see Tag#doStartTag
	 */
	public int doStartTag() throws JspException {
		try {
			JspWriter out = pageContext.getOut();

			String name = this.dataName;
			if (this.dataName == null) {
				name = this.name;
			}

			StringBuffer buffer = new StringBuffer("<textarea name=\"");
			buffer.append(name);
			buffer.append("\" id=\"").append(name).append("\"");

			if (this.cols != null) {
				buffer.append(" cols =\"");
				buffer.append(this.cols);
				buffer.append("\" ");
			}

			if (this.rows != null) {
				buffer.append(" rows =\"");
				buffer.append(this.rows);
				buffer.append("\" ");
			}

			if (this.customAttr != null) {
				buffer.append(" ").append(this.customAttr);
			}
			buffer.append(">");

			String value = getDataValue(name);

			// valueDataName is read only when the first lookup gives null, not when it gives an
			// empty string.
			if (value == null && valueDataName != null) {
				value = getDataValue(valueDataName);
			}

			// An empty value leaves the textarea blank. Decoding runs before escaping, so any
			// markup characters the decode produces are written as entities.
			if (value != null && value.length() > 0) {
				value = super.XMLDecode(value);
				buffer.append(htmlEscape(value));
			}

			buffer.append("</textarea>");

			out.write(buffer.toString());

		} catch (Exception e) {
			pageContext.getServletContext().log("CTPTextAreaTag output failed", e);
			return EVAL_BODY_INCLUDE;
		}
		return SKIP_BODY;
	}

	/**
	 * 描述 JSP引擎处理标签结束标记时调用此方法。输出已在起始标记中完成，此步骤为空。
	 * 
	 * 
	 * @return int
	 * @exception JspException
	 *                无效的表单
	 * @see Tag#doEndTag
	 */
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	/**
	 * Requires non-null input. The only call is guarded by the null and length check above.
	 */
	private static String htmlEscape(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public String getDataName() {
		return dataName;
	}

	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	public String getValueDataName() {
		return valueDataName;
	}

	public void setValueDataName(String valueDataName) {
		this.valueDataName = valueDataName;
	}

	public String getCols() {
		return cols;
	}

	public void setCols(String cols) {
		this.cols = cols;
	}

	public String getRows() {
		return rows;
	}

	public void setRows(String rows) {
		this.rows = rows;
	}
}
