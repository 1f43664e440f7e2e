/*
 * Renders a JSP tag as an EasyUI datatable div. doStartTag clears the column list and writes the
 * opening div with id, title and class, but leaves that start tag unclosed. After the body runs,
 * doEndTag finishes the same div with a data-options attribute and the closing tag. The options
 * text starts from the raw dataOptions attribute; addDataOptions then appends the configured
 * settings and a columns array built from the FieldBase objects collected through
 * addCMISDataField. The columns vector is the state shared by the start tag, the body and the end
 * tag of one use of the handler.
 */
package com.obmerex.emp.ext.tag.eui.container.table;

import com.obmerex.emp.ext.tag.eui.MISExtTagSupport;
import com.obmerex.emp.ext.tag.eui.field.FieldBase;
import com.lanrovio.cmis.pub.util.StringUtil;

import java.util.Vector;

import javax.servlet.jsp.JspException;

public class DataTable extends MISExtTagSupport {

	private static final long serialVersionUID = 1L;

	protected String id = "";    //组件id
	/**
	 * Left null by default, so idField is omitted from the options unless it is set to a value
	 * that StringUtil.isStrNull does not report as null.
	 */
	protected String idField;
	protected String title = "";
	protected String url = "";
	protected String queryParams;
	protected boolean hideMiddle = true;
	protected String dataOptions = ""; // 其他设置
	protected boolean pagination = true;
	/**
	 * Page size and page list are stored as text and passed to addAttributeToDataOptions with
	 * false, the flag also used for handlers and data, rather than the true used for idField and
	 * url.
	 */
	protected String pageSize = "10";
	protected String pageList = "[5,10,15,20]";
	protected String middleRowHandler;
	protected String onLoadSuccess;
	protected String onAfterRender;
	protected String data;
	/**
	 * Holds FieldBase objects in the order they are added; each one becomes one object in the
	 * columns array built by addDataOptions.
	 */
	protected Vector columns = new Vector();

	/**
	 * @return columns
	 */
	public Vector getColumns() {
		return columns;
	}

	/**
	 * @param columns
	 *            需要设置的 columns
	 */
	public void setColumns(Vector columns) {
		this.columns = columns;
	}

	/**
	 * Appends every field whatever its settings, so call order is column order in the rendered
	 * table.
	 */
	public void addCMISDataField(FieldBase column) {
			columns.addElement(column);
	}
	
	/**
	 * Emptying the list at the start keeps columns from an earlier use of this handler instance
	 * from being rendered again beside the new ones.
	 */
	public void beforeStartTag() {
		columns.clear();
	}
	

	@Override
	public int doStartTag() throws JspException {
		beforeStartTag();
		StringBuffer content = new StringBuffer();
		
		// The div start tag is not closed with > here; doEndTag appends the data-options attribute
		// and the closing > to this same tag, so the two methods must run as a pair.
		content.append(" <div ");
		writeAttribute(content, "id", getId());
		writeAttribute(content, "title", getTitle());
		writeAttribute(content, "class", "easyui-datatable");
		content.append(" ");
		outputContent(content.toString());
		// Including the body lets any addCMISDataField calls made there happen before doEndTag
		// reads the columns.
		return EVAL_BODY_INCLUDE;
	}

	@Override
	public int doEndTag() throws JspException {
		StringBuffer content = new StringBuffer();

		// User-supplied dataOptions text comes first, and the generated entries follow it.
		StringBuffer options = new StringBuffer(getDataOptions());
		this.addDataOptions(options);
		// getOptions turns the collected text into the attribute value, and the > written here
		// ends the div start tag opened in doStartTag.
		content.append("data-options=\"").append(getOptions(options)).append("\">\n");
		
		content.append(" </div>\n");

		outputContent(content.toString());
		return SKIP_BODY;

	}

	/**
	 * Appends in a fixed order. The optional strings are added only when StringUtil.isStrNull
	 * reports them as set. hideMiddle, pagination, pageSize, pageList and url are added on every
	 * call, and the columns array comes last.
	 */
	protected void addDataOptions(StringBuffer options) {
		if (!StringUtil.isStrNull(this.getIdField()))
			this.addAttributeToDataOptions(options, "idField", this.getIdField(), true);
		if (!StringUtil.isStrNull(this.getQueryParams()))
			this.addAttributeToDataOptions(options, "queryParams",this.getQueryParams(), false);
		this.addAttributeToDataOptions(options, "hideMiddle", this.isHideMiddle(), false);
		this.addAttributeToDataOptions(options, "pagination", this.isPagination(), false);
		this.addAttributeToDataOptions(options, "pageSize", this.getPageSize(), false);
		this.addAttributeToDataOptions(options, "pageList",this.getPageList(), false);
		// url is emitted even when empty, because getUrl only encodes a non-empty value.
		this.addAttributeToDataOptions(options, "url", this.getUrl(), true);
		if (!StringUtil.isStrNull(this.getMiddleRowHandler()))
			this.addAttributeToDataOptions(options, "middleRowHandler", this.getMiddleRowHandler(), false);
		if (!StringUtil.isStrNull(this.getOnLoadSuccess()))
			this.addAttributeToDataOptions(options, "onLoadSuccess", this.getOnLoadSuccess(), false);
		if (!StringUtil.isStrNull(this.getOnAfterRender()))
			this.addAttributeToDataOptions(options, "onAfterRender", this.getOnAfterRender(), false);
		if (!StringUtil.isStrNull(this.getData()))
			this.addAttributeToDataOptions(options, "data", this.getData(), false);
		
		// Builds a single-level array whose leading comma joins it to the entries above. With two
		// columns the text is ,columns: [{...},\n{...}\n], and with none it is ,columns: [].
		StringBuffer columnscontent = new StringBuffer();
		columnscontent.append(",columns: [");
		// The loop stops at once if the vector is null.
		for (int i = 0; columns != null && (i < columns.size()); i++) {
			columnscontent.append("{");
			FieldBase column = (FieldBase) columns.elementAt(i);
			// Each column writes its own properties between the braces, and renderColumnTag
			// receives false for every column, unlike Table, which passes its editable setting.
			column.renderColumnTag(columnscontent,false);
			// Only the last column ends without a trailing comma, which keeps the array valid
			// script.
			if (i != columns.size() - 1) {
				columnscontent.append("},\n");
			} else {
				columnscontent.append("}\n");
			}
			
		}
		
		columnscontent.append("]");

		options.append(columnscontent);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * An empty url is returned as is without calling encodeUrl; a non-empty one is passed through
	 * encodeUrl.
	 */
	public String getUrl() {
		if (url.length() > 0)
			return encodeUrl(url);
		else
			return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}



	/**
	 * @return dataOptions
	 */
	public String getDataOptions() {
		return dataOptions;
	}

	/**
	 * @param dataOptions
	 *            需要设置的 dataOptions
	 */
	public void setDataOptions(String dataOptions) {
		this.dataOptions = dataOptions;
	}



	/**
	 * @return pagination
	 */
	public boolean isPagination() {
		return pagination;
	}

	/**
	 * @param pagination
	 *            需要设置的 pagination
	 */
	public void setPagination(boolean pagination) {
		this.pagination = pagination;
	}

	/**
	 * @return pageSize
	 */
	public String getPageSize() {
		return pageSize;
	}

	/**
	 * @param pageSize
	 *            需要设置的 pageSize
	 */
	public void setPageSize(String pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * @return pageList
	 */
	public String getPageList() {
		return pageList;
	}

	/**
	 * @param pageList
	 *            需要设置的 pageList
	 */
	public void setPageList(String pageList) {
		this.pageList = pageList;
	}



	/**
	 * @return hideMiddle
	 */
	public boolean isHideMiddle() {
		return hideMiddle;
	}

	/**
	 * @param hideMiddle
	 *            需要设置的 hideMiddle
	 */
	public void setHideMiddle(boolean hideMiddle) {
		this.hideMiddle = hideMiddle;
	}

	/**
	 * @return idField
	 */
	public String getIdField() {
		return idField;
	}

	/**
	 * @param idField
	 *            需要设置的 idField
	 */
	public void setIdField(String idField) {
		this.idField = idField;
	}

	/**
	 * @return middleRowHandler
	 */
	public String getMiddleRowHandler() {
		return middleRowHandler;
	}

	/**
	 * @param middleRowHandler
	 *            需要设置的 middleRowHandler
	 */
	public void setMiddleRowHandler(String middleRowHandler) {
		this.middleRowHandler = middleRowHandler;
	}

	/**
	 * @return queryParams
	 */
	public String getQueryParams() {
		return queryParams;
	}

	/**
	 * @param queryParams
	 *            需要设置的 queryParams
	 */
	public void setQueryParams(String queryParams) {
		this.queryParams = queryParams;
	}



	/**
	 * @return onLoadSuccess
	 */
	public String getOnLoadSuccess() {
		return onLoadSuccess;
	}

	/**
	 * @param onLoadSuccess
	 *            需要设置的 onLoadSuccess
	 */
	public void setOnLoadSuccess(String onLoadSuccess) {
		this.onLoadSuccess = onLoadSuccess;
	}

	/**
	 * @return data
	 */
	public String getData() {
		return data;
	}

	/**
	 * @param data
	 *            需要设置的 data
	 */
	public void setData(String data) {
		this.data = data;
	}

	/**
	 * @return onAfterRender
	 */
	public String getOnAfterRender() {
		return onAfterRender;
	}

	/**
	 * @param onAfterRender
	 *            需要设置的 onAfterRender
	 */
	public void setOnAfterRender(String onAfterRender) {
		this.onAfterRender = onAfterRender;
	}
	
}
