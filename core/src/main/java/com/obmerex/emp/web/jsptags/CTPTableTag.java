/*
 * Renders a named indexed collection as a table inside a JSP page, with one row per keyed
 * collection and one cell per registered column. doStartTag empties the column list and includes
 * the body, so columns can be added through addTableColumn before doEndTag builds the whole output
 * in one buffer and writes it once. doEndTag picks WML, KJava or HTML markup from cltType. Only
 * the HTML path uses header and row classes and optional form wrapping. Cell text comes from
 * getTableColumnValue, which can map the value through a lookup collection, and is then formatted
 * by data type when one is set.
 */
package com.obmerex.emp.web.jsptags;

import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;

import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

public class CTPTableTag extends EMPTagSupport {

	/**
	 * Shared by all instances. Each constructor increments it and copies the new value into meSn,
	 * which toString reports; for example, the third tag built reports "TableTag:3".
	 */
	static int sn = 0;

	private int meSn;

	private String iCollName;

	private String needTableTitle;

	private boolean toBeForm;
	
	/**
	 * Used only when toBeForm is set. 0 wraps the whole table in one form followed by a submit
	 * button, and 1 opens a separate form inside each row. Other values add no form tags.
	 */
	private int formType;

	private String actionType;

	private String method;

	private String action;

	private String titleClass;

	private String line1Class;

	private String line2Class;

	private String cellpadding;

	private String cellspacing;

	private String border;
	
	/**
	 * When null, each use falls back to the inherited getContentDivId value. A non-null id sends
	 * layout-content links and form submits to that element.
	 */
	private String contentDivId = null;
	
	private boolean isLayoutContent;

	private String width;

	/**
	 * Filled through addTableColumn and cleared in doStartTag, so a reused tag instance starts
	 * each use with no columns.
	 */
	private Vector columns = new Vector(10);

	public CTPTableTag() {
		super();
		sn++;
		meSn = sn;

	}

	/**
	 * 描述 JSP引擎处理标签起始标记时调用此方法。清空Column列表，并包含标签体以便各Column加入列表。
	 * 
	 * 
	 * @return int
	 * @exception JspException
	 *                无效的表单
	 * @see Tag#doStartTag
	 */
	public int doStartTag() throws JspException {
		super.doStartTag();
		// Must run before the body is included, because the body is evaluated between start and
		// end and that is when addTableColumn appends. A stale list would repeat columns from an
		// earlier use.
		columns.clear();
		return EVAL_BODY_INCLUDE;
	}
	

	/**
	 * KJava output has no table structure. For each row it writes one label element per column,
	 * back to back, with nothing separating the rows.
	 */
	private void doKJavaTableOut() {
		try {

			JspWriter out = pageContext.getOut();

			StringBuffer buffer = new StringBuffer();

			getLanguage();

			IndexedCollection iColl = (IndexedCollection) getDataElement(iCollName);
			KeyedCollection kColl;

			for (int i = 0; i < iColl.size(); i++) {
				kColl = (KeyedCollection) iColl.getElementAt(i);
				for (int k = 0; (columns != null) && (k < columns.size()); k++) {
					CTPTableColumnTag column = (CTPTableColumnTag) columns
							.elementAt(k);
					getKJavaTableColumnDefine(column, buffer, kColl);
				}
			}

			out.write(buffer.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * WML output is a table whose columns attribute is the column count, an optional plain header
	 * row of resolved labels, then one row per collection entry. Failures are printed to the stack
	 * trace and nothing is written.
	 */
	private void doWMLTableOut() {
		try {

			JspWriter out = pageContext.getOut();

			StringBuffer buffer = new StringBuffer();

			getLanguage();
			buffer.append("\n<table ");
			// = <table columns="4">
			buffer.append(" columns=\"");
			buffer.append(String.valueOf(columns.size()));
			buffer.append("\"");

			buffer.append(">\n");

			// Only the exact string "true" turns on the header row; null or any other value omits
			// it.
			if ("true".equals(this.needTableTitle)) {
				buffer.append(" <tr>\n");
				for (int i = 0; (columns != null) && (i < columns.size()); i++) {
					CTPTableColumnTag column = (CTPTableColumnTag) columns
							.elementAt(i);
					buffer.append("<td>");
					if (column.getLabel() != null) {
						String label = super.getResourceValue(column.getLabel());
						buffer.append(label);
					}
					buffer.append("</td>");

				}
				buffer.append(" </tr>\n");
			}

			IndexedCollection iColl = (IndexedCollection) getDataElement(iCollName);
			KeyedCollection kColl;

			for (int i = 0; i < iColl.size(); i++) {
				kColl = (KeyedCollection) iColl.getElementAt(i);

				buffer.append("\n<tr>");

				for (int k = 0; (columns != null) && (k < columns.size()); k++) {
					CTPTableColumnTag column = (CTPTableColumnTag) columns
							.elementAt(k);
					getWMLTableColumnDefine(column, buffer, kColl);
				}

				buffer.append("\n</tr>\n");
			}
			buffer.append("\n</table>\n");

			out.write(buffer.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 描述 JSP引擎处理标签结束标记时调用此方法。函数将各Column的数据进行整理、编排，产生JSP标签为Table类型的输出。
	 * 
	 * 
	 * @return int
	 * @exception JspException
	 *                无效的表单
	 * @see Tag#doEndTag
	 */
	public int doEndTag() throws JspException {
		// Non-HTML clients return here, so the form, class and attribute handling below applies
		// only to HTML.
		if ("wml".equals(this.cltType)) {
			doWMLTableOut();
			return SKIP_BODY;
		} else if ("kjava".equals(this.cltType)){
			doKJavaTableOut();
			return SKIP_BODY;
		}

		JspWriter out = pageContext.getOut();

		try {

			StringBuffer buffer = new StringBuffer();

			getLanguage();
			
			// With formType 0 a single form opens before the table, and its submit button and
			// closing tag follow the table end.
			if(toBeForm && formType == 0){
				getFormHeadDefine(buffer);
			}

			buffer.append("\n<Table");

			if (this.name != null) {
				buffer.append(" name=\"");
				buffer.append(this.name);
				buffer.append("\"");
			}

			if (this.CSSClass != null) {
				buffer.append(" class=\"");
				buffer.append(this.CSSClass);
				buffer.append("\"");
			}

			appendTableAttrs(buffer);

			buffer.append(">\n");

			if ("true".equals(this.needTableTitle)) {
				if (this.titleClass != null) {
					buffer.append(" <tr class=");
					buffer.append(this.titleClass);
					buffer.append(">\n");
				} else {
					buffer.append(" <tr>\n");
				}
				for (int i = 0; (columns != null) && (i < columns.size()); i++) {
					CTPTableColumnTag column = (CTPTableColumnTag) columns
							.elementAt(i);
					buffer.append("\n<td");
					if (column.getWidth() != null)
						buffer.append(" width=\"").append(column.getWidth()).append('"');
					buffer.append(">");
					if (column.getLabel() != null) {
						String label = super.getResourceValue(column.getLabel());
						buffer.append(label);
					}
					buffer.append("</td>");

				}
				buffer.append(" </tr>\n");
			}

			IndexedCollection iColl = (IndexedCollection) getDataElement(iCollName);
			KeyedCollection kColl;

			for (int i = 0; i < iColl.size(); i++) {
				kColl = (KeyedCollection) iColl.getElementAt(i);

				// Even row indexes use line1Class and odd ones use line2Class, so rows 0, 2 and 4
				// get line1Class. A null class gives a bare tr.
				if (i % 2 == 0) {
					if (this.line1Class != null) {
						buffer.append(" <tr class=");
						buffer.append(this.line1Class);
						buffer.append(">\n");
					} else {
						buffer.append(" <tr>\n");
					}
				} else {
					if (this.line2Class != null) {
						buffer.append(" <tr class=");
						buffer.append(this.line2Class);
						buffer.append(">\n");
					} else {
						buffer.append(" <tr>\n");
					}
				}
				// With formType 1 each row gets its own form around its cells, closed just before
				// that row's end tag.
				if(toBeForm && formType == 1){
					getFormHeadDefine(buffer);
				}

				for (int k = 0; (columns != null) && (k < columns.size()); k++) {
					CTPTableColumnTag column = (CTPTableColumnTag) columns
							.elementAt(k);
					getTableColumnDefine(column, buffer, kColl);
				}

				if(toBeForm && formType == 1){
					buffer.append("</form>\n");
				}
				buffer.append("</tr>\n");
			}
			buffer.append("\n</Table>\n");

			if(toBeForm && formType == 0){
				buffer.append("\n<INPUT type=\"submit\"/>\n");
				buffer.append("</form>\n");
			}

			out.write(buffer.toString());

		} catch (Exception e) {
			// Nothing has been written yet, so on failure the exception text takes the place of
			// the whole table and the buffered markup is dropped.
			try {
				out.write(e.toString());
			} catch (Exception ex) {
			}
			return SKIP_BODY;
		}
		return SKIP_BODY;
	}

	/**
	 * Writes the table-level attributes, each one only when its field is non-null.
	 */
	private void appendTableAttrs(StringBuffer buffer) {
		if (this.align != null) {
			// = <Table align="right">
			buffer.append(" align=\"");
			buffer.append(this.align);
			buffer.append("\" ");
		}
		if (this.cellspacing != null) {
			buffer.append(" cellspacing=\"");
			buffer.append(this.cellspacing);
			buffer.append("\" ");
		}
		if (this.cellpadding != null) {
			buffer.append(" cellpadding=\"");
			buffer.append(this.cellpadding);
			buffer.append("\" ");
		}
		if (this.border != null) {
			buffer.append(" border=\"");
			buffer.append(this.border);
			buffer.append("\" ");
		}
	}

	/**
	 * Column-level variant that writes only the column's align onto its td.
	 */
	private void appendTableAttrs(StringBuffer buffer,
			CTPTableColumnTag column) {
		if (column.getAlign() != null) {
			// = <td align="right">
			buffer.append(" align=\"");
			buffer.append(column.getAlign());
			buffer.append("\" ");
		}
	}

	/**
	 * Builds the query string for a link cell from the semicolon-separated names in formDataName,
	 * reading each value from the row and URL-encoding it as UTF-8. For formDataName "id;type" and
	 * a row with id "7" and type "a b", it returns "id=7&type=a+b". A null formDataName, or one
	 * with no tokens, gives "". A null value is encoded as the text "null" by String.valueOf.
	 */
	private String getTableColumnActionRequestString(CTPTableColumnTag column,
			KeyedCollection kColl) throws Exception {
		String formDataName = column.getFormDataName();
		if (formDataName == null) {
			return "";
		}

		StringTokenizer token = new StringTokenizer(formDataName, ";");

		String requestStr = null;
		String tokenStr;
		String tokenValue;
		while (token.hasMoreElements()) {

			tokenStr = token.nextToken();
			tokenValue = URLEncoder.encode(String.valueOf((String) kColl.getDataValue(tokenStr)), "UTF-8");

			if (requestStr == null) {
				requestStr = tokenStr + "=" + tokenValue;
			} else {
				requestStr += ("&" + tokenStr + "=" + tokenValue);
			}
		}

		if (requestStr == null) {
			return "";
		}

		return requestStr;

	}

	/**
	 * Writes the anchor for a self-action column. The href is the column action with "?" appended,
	 * passed through getGetURL, followed by the row's request string. The existing check decides
	 * whether an "&" joins the two.
	 */
	private void getTableColumnAction(CTPTableColumnTag column,
			StringBuffer buffer, KeyedCollection kColl) throws Exception {
		
		String contentDivId = this.contentDivId;
		if(contentDivId == null){
			contentDivId = super.getContentDivId();
		}
		String classStr = column.getCSSClass();
		String value = getTableColumnValue(column, kColl);
		if (column.getDataType() != null) {
			value = formatValue(value, column.getDataType());
		}
		String target = column.getTarget();
		buffer.append("<a ");
		
		String action =column.getAction();
		action = action + "?";

		// For example, if getGetURL returns "list.do?sid=1" the link becomes "list.do?sid=1&id=7",
		// while a bare "list.do?" becomes "list.do?id=7".
		String href = super.getGetURL(action);
		// a parameter after the '?' (not a ";jsessionid=" before it) needs the '&'
		if (href.indexOf('=', href.indexOf('?')) != -1) {
			href = href + '&';
		}


		// Without an explicit target, a layout-content table loads the link through script instead
		// of navigating: into contentDivId when one is known, otherwise into the working area. A
		// column target, or a table that is not layout content, gives an ordinary href.
		if (target == null && this.isLayoutContent) {
			if(contentDivId != null){
				buffer.append("href=# onClick=\"javascript:updateDivContent('");
				buffer.append(href);
				buffer.append(getTableColumnActionRequestString(column, kColl));
				buffer.append("',  '");
				buffer.append(contentDivId);
				buffer.append("', 'text')\"  ");
			}else{
			buffer.append("href=# onClick=\"javascript:updateWorkingArea('");
			buffer.append(href);
			buffer.append(getTableColumnActionRequestString(column, kColl));
			buffer.append("')\"  ");
			}
		} else {
			buffer.append("href=\"");
			buffer.append(href);
			buffer.append(getTableColumnActionRequestString(column, kColl));
			buffer.append("\" ");
			if (target != null) {
				buffer.append(" target=\"");
				buffer.append(target);
				buffer.append("\" ");
			} 
		}

		if (classStr != null) {
			buffer.append(" class=\"");
			buffer.append(classStr);
			buffer.append("\" ");
		}

		buffer.append(">");

		buffer.append(htmlEscape(value));

		buffer.append("</a>");

	}

	/**
	 * Returns the raw string at the column's dataName. When mapCollName is set, it instead returns
	 * the description of the first map entry whose mapValueName field equals that raw string. For
	 * raw value "1", language "en" and a matching entry with desc_en "Open", the result is "Open".
	 * When desc_en is absent or null, the plain mapDescName field is used. No match, a lookup
	 * failure or a missing data field all give null.
	 */
	private String getTableColumnValue(CTPTableColumnTag column,
			KeyedCollection kColl) {
		String language = getLanguage();

		if (column.getMapCollName() != null) {
			String value;
			String aValue;
			String realValue;
			try {
				value = (String) kColl.getValueAt(column.getDataName());

				IndexedCollection iColl = (IndexedCollection) getDataElement(column
						.getMapCollName());
				KeyedCollection akColl;

				for (int i = 0; i < iColl.size(); i++) {
					akColl = (KeyedCollection) iColl.getElementAt(i);
					aValue = (String) akColl
							.getValueAt(column.getMapValueName());

					if (aValue.equals(value)) {
						// prefer the language-specific description, fall back to the plain one
						realValue = null;
						try {
							realValue = (String) akColl.getValueAt(column
									.getMapDescName()
									+ "_" + language);
						} catch (Exception e) {
						}
						if (realValue == null) {
							realValue = (String) akColl.getValueAt(column
									.getMapDescName());

						}
						return realValue;
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return null;
		}

		try {
			return (String) kColl.getValueAt(column.getDataName());
		} catch (Exception e) {
		}

		return null;
	}
	/**
	 * Writes the opening form tag plus any extra fields from getAppendPostField("HTML"). A null
	 * method is replaced by POST and stored in the field, so later calls reuse it; with formType 1
	 * there is one call per row.
	 */
	private void getFormHeadDefine(StringBuffer buffer){
		String contentDivId = this.contentDivId;
		if(contentDivId == null){
			contentDivId = super.getContentDivId();
		}
	
		
		buffer.append("<form name=\"");
		buffer.append(name);
		buffer.append("\"");

		if (method == null) {
			method = "POST";
		}

		buffer.append(" method=\"");
		buffer.append(method);
		buffer.append("\" ");
		if (this.isLayoutContent) {
			if(contentDivId != null){
				buffer.append(" onsubmit=\"javascript:submitTheForm(this, '");
				buffer.append(contentDivId);
				buffer.append("')\" ");	
			}else{
			buffer.append(" onsubmit=\"javascript:submitFormToWorkingArea(this)\" ");
			}
		}
		
		// An actionType of "JSPFile" builds a GET URL from action, and a null actionType builds a
		// POST URL. Any other value leaves the form without an action attribute.
		if ("JSPFile".equals(this.actionType)) {
			buffer.append(" action=\"");
			buffer.append(super.getGetURL(action));
			buffer.append("\"");
		} else if (this.actionType == null) {
			buffer.append(" action=\"");
			buffer.append(super.getPostURL(action));
			buffer.append("\"");
		}

		buffer.append(">\n");
		buffer.append(super.getAppendPostField("HTML"));
	}

	/**
	 * Writes one HTML cell for a row. A self-action column gets a link, plus an input when the
	 * table is a form and the field type is hidden, checkbox, radio or text. Any other column gets
	 * an input for those four types, a button for submit or reset, or else the escaped value as
	 * plain text.
	 */
	private void getTableColumnDefine(CTPTableColumnTag column,
			StringBuffer buffer, KeyedCollection kColl) throws Exception {
		String value = getTableColumnValue(column, kColl);

		if (column.getDataType() != null) {
			value = formatValue(value, column.getDataType());
		}
		
		String classStr = column.getCSSClass();

		if (column.isSelfAction()) {
			buffer.append("\n<td ");
			// <td width="30%" align="right">
			if (column.getWidth() != null) {
				buffer.append("width=\"");
				buffer.append(column.getWidth());
				buffer.append("\" ");
			}

			if (classStr != null) {
				buffer.append(" class=\"");
				buffer.append(classStr);
				buffer.append("\" ");
			}

			appendTableAttrs(buffer, column);

			if (column.customAttr != null) {
				buffer.append(column.customAttr);
			}

			buffer.append(">");

			getTableColumnAction(column, buffer, kColl);

			if (this.toBeForm) {

				String fieldType = column.getFormFieldType();

				if ("hidden".equals(fieldType) || "checkbox".equals(fieldType)
						|| "radio".equals(fieldType)
						|| "text".equals(fieldType)) {
					buffer.append("\n<INPUT TYPE=\"");
					buffer.append(fieldType);
					buffer.append("\" NAME=\"");
					buffer.append(column.getFormDataName());
					buffer.append("\"");
					// A fixed formValue takes precedence over the row's value at dataName. The row
					// value is escaped, but formValue is written as given.
					if (column.getFormValue() != null) {
						buffer.append(" value =\"");
						buffer.append(column.getFormValue());
						buffer.append("\"");
					} else if (column.getDataName() != null) {
						buffer.append(" value =\"");
						buffer.append(htmlEscape(String.valueOf(kColl.getDataValue(column.getDataName()))));
						buffer.append("\"");
					}
					buffer.append("/>");
				}

			}
			buffer.append("</td>");
			return;
		}
		
		
		buffer.append("\n<td ");
		// <td width="30%" align="right">
		if (column.getWidth() != null) {
			buffer.append("width=\"");
			buffer.append(column.getWidth());
			buffer.append("\" ");
		}

		if (classStr != null) {
			buffer.append(" class=\"");
			buffer.append(classStr);
			buffer.append("\" ");
		}

		appendTableAttrs(buffer, column);

		if (column.customAttr != null) {
			buffer.append(column.customAttr);
		}

		buffer.append(">");
		
		String fieldType = column.getFormFieldType();

		if ("hidden".equals(fieldType) || "checkbox".equals(fieldType)
				|| "radio".equals(fieldType) || "text".equals(fieldType)) {
			buffer.append("\n<INPUT TYPE=\"");
			buffer.append(fieldType);
			buffer.append("\" NAME=\"");
			buffer.append(column.getFormDataName());
			buffer.append("\"");
			// Same precedence as in the self-action branch, but the row value is read with
			// getValueAt rather than getDataValue.
			if (column.getFormValue() != null) {
				buffer.append(" value =\"");
				buffer.append(column.getFormValue());
				buffer.append("\"");
			} else if (column.getDataName() != null) {
				buffer.append(" value =\"");
				buffer.append(htmlEscape(String.valueOf(kColl.getValueAt(column.getDataName()))));
				buffer.append("\"");
			}
			buffer.append("/>\n");
		} else if ("submit".equals(fieldType) || "reset".equals(fieldType)) {
			buffer.append("<INPUT TYPE=\"");
			buffer.append(fieldType);
			buffer.append("\" ");
			if (column.getFormValue() != null) {
				buffer.append(" value =\"");
				buffer.append(column.getFormValue());
				buffer.append("\"");
			}
			buffer.append("/>");
		} else {
			buffer.append(htmlEscape(value));
		}

		// A hidden input shows nothing on the page, so the escaped value is also written as
		// visible text next to it.
		if ("hidden".equals(fieldType)) {
			buffer.append(htmlEscape(value));
		}


		buffer.append("</td>");

	}

	/**
	 * The label text is the resolved label and the value joined by a colon, such as "Name:Alice",
	 * or just the value when the column has no label.
	 */
	private void getKJavaTableColumnDefine(CTPTableColumnTag column,
			StringBuffer buffer, KeyedCollection kColl) throws Exception {
		String value = getTableColumnValue(column, kColl);

		if (column.getDataType() != null) {
			value = formatValue(value, column.getDataType());
		}
		
		getLanguage();
		if (column.getLabel() != null) {
			String label = super.getResourceValue(column.getLabel());
			label = label + ":" + value;
			buffer.append("\n<label text=\"");
			buffer.append(label);
			buffer.append("\"/>");
		}else{
			buffer.append("\n<label text=\"");
			buffer.append(value);
			buffer.append("\"/>");		
		}

	}
	
	/**
	 * WML cells carry no attributes. A self-action column wraps its value in a link, and any other
	 * column writes the escaped value.
	 */
	private void getWMLTableColumnDefine(CTPTableColumnTag column,
			StringBuffer buffer, KeyedCollection kColl) throws Exception {
		String value = getTableColumnValue(column, kColl);

		if (column.getDataType() != null) {
			value = formatValue(value, column.getDataType());
		}
		
			if (column.isSelfAction()) {
				buffer.append("\n<td>");
				getWMLTableColumnAction(column, buffer, kColl);

				buffer.append("</td>");
				return;
			}
		
		buffer.append("\n<td>");
		buffer.append(htmlEscape(value));

		buffer.append("</td>");

	}
	/**
	 * The link carries a single parameter: formDataName set to the URL-encoded value at dataName.
	 * It is appended with "?" directly after the getGetURL result.
	 */
	private void getWMLTableColumnAction(CTPTableColumnTag column,
			StringBuffer buffer, KeyedCollection kColl) throws Exception {
		column.getActionType();
		column.getCSSClass();
		String value = getTableColumnValue(column, kColl);
		if (column.getDataType() != null) {
			value = formatValue(value, column.getDataType());
		}

		String action = column.getAction();
		
		action = super.getGetURL(action);

		buffer.append("<a ");

		buffer.append("href=\"");
		buffer.append(action);
		buffer.append("?");
		buffer.append(column.getFormDataName());
		buffer.append("=");
		buffer.append(URLEncoder.encode(String.valueOf(kColl.getDataValue(column.getDataName())), "UTF-8"));
		buffer.append("\" ");

		buffer.append(">");
		buffer.append(htmlEscape(value));
		buffer.append("</a>");

	}
	
	/**
	 * Replaces the five characters &, <, >, " and ' with entities, so a<b & "c" becomes a&lt;b
	 * &amp; &quot;c&quot;. A null input returns null.
	 */
	private static String htmlEscape(String s) {
		if (s == null) {
			return null;
		}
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

	/**
	 * Columns render in the order they are added here.
	 */
	public void addTableColumn(CTPTableColumnTag column) {
		columns.addElement(column);
	}

	/**
	 * 描述 返回带有实例编号的标签标识。
	 * 
	 * 
	 * @return String
	 */
	public String toString() {
		return ("TableTag:" + meSn);
	}

	public String getActionType() {
		return this.actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getBorder() {
		return this.border;
	}

	public void setBorder(String border) {
		this.border = border;
	}

	public String getCellpadding() {
		return this.cellpadding;
	}

	public void setCellpadding(String cellpadding) {
		this.cellpadding = cellpadding;
	}

	public String getCellspacing() {
		return this.cellspacing;
	}

	public void setCellspacing(String cellspacing) {
		this.cellspacing = cellspacing;
	}
	
	public int getFormType() {
		return formType;
	}

	public void setFormType(int formType) {
		this.formType = formType;
	}

	public String getICollName() {
		return this.iCollName;
	}

	/**
	 * This and setiCollName both fill iCollName, so the attribute can be given under either name,
	 * and the last call wins.
	 */
	public void setCollName(String value) {
		this.iCollName = value;
	}

	public void setiCollName(String collName) {
		this.iCollName = collName;
	}

	public String getAction() {
		return this.action;
	}

	public void setAction(String jspFileName) {
		this.action = jspFileName;
	}

	public String getLine1Class() {
		return this.line1Class;
	}

	public void setLine1Class(String line1Class) {
		this.line1Class = line1Class;
	}

	public String getLine2Class() {
		return this.line2Class;
	}

	public void setLine2Class(String line2Class) {
		this.line2Class = line2Class;
	}

	public String getMethod() {
		return this.method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getNeedTableTitle() {
		return this.needTableTitle;
	}

	public void setNeedTableTitle(String needTableTitle) {
		this.needTableTitle = needTableTitle;
	}

	public String getTitleClass() {
		return this.titleClass;
	}

	public void setTitleClass(String titleClass) {
		this.titleClass = titleClass;
	}

	public boolean isToBeForm() {
		return this.toBeForm;
	}

	public void setToBeForm(boolean toBeForm) {
		this.toBeForm = toBeForm;
	}

	public void setWidth(String width) {
		this.width = width;
	}
	
	public void setContentDivId(String contentDivId) {
		this.contentDivId = contentDivId;
	}

	
	public boolean isLayoutContent() {
		return isLayoutContent;
	}

	/**
	 * This and setIsLayoutContent both set the same flag.
	 */
	public void setLayoutContent(boolean isLayoutContent) {
		this.isLayoutContent = isLayoutContent;
	}
	
	public void setIsLayoutContent(boolean value) {
		this.isLayoutContent = value;
	}


	
}
