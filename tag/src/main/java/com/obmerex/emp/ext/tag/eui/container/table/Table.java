/*
 * Renders a JSP tag as an EasyUI datagrid, or as an edatagrid when editable, written as a table
 * element whose data-options attribute carries the whole configuration. doStartTag picks the CSS
 * class and clears the column lists. addCMISDataField sorts fields into regular or frozen lists by
 * their frozen flag. doEndTag then writes the table, its settings, a wrapped onLoadSuccess
 * handler, optional edit URLs, subclass extras from addOtherAttribute, both column arrays and,
 * when editable, a defaultValues object. Column levels decide where a new header row starts, and
 * PropertyGrid reuses these fields and lists with its own start and end tags.
 */
package com.obmerex.emp.ext.tag.eui.container.table;

import com.obmerex.emp.ext.tag.eui.MISExtTagSupport;
import com.obmerex.emp.ext.tag.eui.field.FieldBase;
import com.lanrovio.cmis.pub.language.LanguageManager;

import java.util.Vector;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringUtils;

public class Table extends MISExtTagSupport {

	private static final long serialVersionUID = -4511376265208677998L;
	
	/**
	 * Regular columns; this list and frozenColumns are filled by addCMISDataField and emptied at
	 * each doStartTag.
	 */
	protected Vector columns = new Vector();
	protected Vector frozenColumns = new Vector();
	
	protected String id = "";    //组件id
	protected String title = "";  //title
	/**
	 * Written as a plain isColumFilter attribute on the table element, outside data-options.
	 */
	protected boolean isColumFilter = false; //表单列是否可筛选
	protected String url = "";     //请求数据的服务地址
	protected String idField = "";
	
	protected String style = ""; //style
	protected boolean collapsible = true;    //是否允许折叠
	protected String width = ""; //建立组件的宽度
	protected String height = "";   //建立组件的高度
	protected String dataOptions = ""; // 其他设置
	protected boolean fitColumns = true; // 设置宽度
	protected String toolbar = "";
	protected String loadMsg = "";
	protected boolean rownumbers = true;
	protected boolean remoteSort = false;
	protected boolean singleSelect = true;
	protected boolean pagination = true;
	protected String pagePosition = "bottom";
	/**
	 * Page number, size and list are strings passed with the false flag, as script values are,
	 * rather than the true flag used for text such as url and toolbar.
	 */
	protected String pageNumber = "1";
	protected String pageSize = "20";
	protected String pageList = "[5,10,15,20,30,50]";
	protected String onLoadSuccess = "";
	protected boolean showFooter = false; // 显示footer
	
	protected String data = "";
	protected String queryParams = "";
	/**
	 * Empty by default; doEndTag replaces an empty value with setDefaultGridHeight through the
	 * setter, so the field keeps that name afterwards.
	 */
	protected String rowStyler = "";
	/**
	 * Read in doStartTag to choose the CSS class, and in doEndTag to add the edit URLs, pass the
	 * flag to each column and emit defaultValues.
	 */
	protected boolean editable = false;
	protected String saveUrl = "";
	protected String updateUrl = "";
	protected String destroyUrl = "";
	
	
	
	/**
	 * The editable setting must already be in place when this runs, because the class is chosen
	 * only here; a later change affects the options but not the class.
	 */
	public int doStartTag() throws JspException {
		if(isEditable())
			this.setCSSClass("easyui-edatagrid");
		else
			this.setCSSClass("easyui-datagrid");
		columns.clear();
		frozenColumns.clear();
		return EVAL_BODY_INCLUDE;
	}


	public int doEndTag() throws JspException {
		StringBuffer content = new StringBuffer();
		String rStyle = "";
		// An explicit style replaces width and height entirely. Otherwise px is appended when the
		// value ends in a digit, so width "300" and height "200px" give "width:300px;height:200px;".
		if(this.getStyle().equals("")){
		rStyle += cssSize("width", this.getWidth());
		rStyle += cssSize("height", this.getHeight());
		}else{
			rStyle = this.getStyle();
		}
		
		content.append("   <table id=\"").append(this.getId())
				.append("\" style=\"").append(rStyle).append("\" ");
		content.append(" class=\"").append(this.getCSSClass()).append("\"");
		content.append(" title=\"").append(this.getTitle()).append("\" ");
		content.append(" isColumFilter=\"").append(this.getIsColumFilter()).append("\" ");
		
		// Generated entries are appended to the user's dataOptions text, which stays first.
		StringBuffer options = new StringBuffer(getDataOptions());
		// An onLoadSuccess found in the user's dataOptions is taken first; the onLoadSuccess
		// attribute is used only when that lookup gives null or an empty string.
		String onLoadSucName = getDataOptionsByEventName(options.toString(),"onLoadSuccess");
		
		this.addAttributeToDataOptions(options, "collapsible",
				this.isCollapsible(), false);
		this.addAttributeToDataOptions(options, "singleSelect",
				this.isSingleSelect(), false);
		this.addAttributeToDataOptions(options, "fitColumns",
				this.isFitColumns(), false);
		this.addAttributeToDataOptions(options, "toolbar", this.getToolbar(), true);
		this.addAttributeToDataOptions(options, "loadMsg", this.getLoadMsg(), true);
		this.addAttributeToDataOptions(options, "remoteSort",
				this.isRemoteSort(), false);
		this.addAttributeToDataOptions(options, "rownumbers", this.isRownumbers(), false);
		this.addAttributeToDataOptions(options, "pagination", this.isPagination(), false);
		this.addAttributeToDataOptions(options, "pagePosition", this.getPagePosition(), true);
		this.addAttributeToDataOptions(options, "pageNumber", this.getPageNumber(), false);
		this.addAttributeToDataOptions(options, "pageSize", this.getPageSize(), false);
		this.addAttributeToDataOptions(options, "pageList", this.getPageList(), false);
		this.addAttributeToDataOptions(options, "showFooter", this.isShowFooter(), false);
		// The fallback is stored through setRowStyler, so later reads see the default rather than
		// an empty value.
		if(StringUtils.isEmpty(this.getRowStyler())){this.setRowStyler("setDefaultGridHeight");}
		this.addAttributeToDataOptions(options, "rowStyler", this.getRowStyler(), false);
		// Striping is on and autoRowHeight below is off for every grid; neither has an attribute
		// here.
		this.addAttributeToDataOptions(options, "striped", "true", false);
		this.addAttributeToDataOptions(options, "url", this.getUrl(), true);
		this.addAttributeToDataOptions(options, "idField", this.getIdField(), true);
		this.addAttributeToDataOptions(options, "autoRowHeight", "false", false);
		
		if(null == onLoadSucName || onLoadSucName.equals("")){
			onLoadSucName = this.getOnLoadSuccess();
		}
		// The generated handler is always written. With onLoadSuccess set to myLoad it reads
		// ,onLoadSuccess:function(data){(myLoad).call(this,data);
		// try{(DataGridOnLoadSuccessExt).call(this,data);}catch(e){}}; with no name, only the try
		// block remains.
		options.append(",onLoadSuccess:function(data){");
		
		if(onLoadSucName!=null && !onLoadSucName.equals("")){
			options.append("(");
			options.append(onLoadSucName).append(").call(this,data);");
		}
		// The try block keeps a missing or failing DataGridOnLoadSuccessExt from breaking the load
		// callback, and .call passes the same this to both functions.
		options.append(" try{(DataGridOnLoadSuccessExt).call(this,data);}catch(e){}}");
		
		
		
		this.addAttributeToDataOptions(options, "data", this.getData(), false);
		this.addAttributeToDataOptions(options, "queryParams", this.getQueryParams(), false);
		
		// Edit URLs are sent only for editable grids, and like url they go through encodeUrl in
		// their getters.
		if(this.isEditable()){
			this.addAttributeToDataOptions(options, "saveUrl", this.getSaveUrl(), true);
			this.addAttributeToDataOptions(options, "updateUrl", this.getUpdateUrl(), true);
			this.addAttributeToDataOptions(options, "destroyUrl", this.getDestroyUrl(), true);
		}

		// Subclass entries land after all built-in settings and before the column arrays.
		addOtherAttribute(options);
		StringBuffer columnscontent = new StringBuffer();
		// Collects each column's default value keyed by column id; the result is added to options
		// only when editable.
		StringBuffer columnDefvalue = new StringBuffer(",defaultValues:{");

		// level is the deepest header row reached so far. A new row starts only when the next
		// column's level exceeds it, so a lower level later on never reopens an earlier row.
		int level = 1;
		// The double bracket opens an array of header rows with the first row already open.
		columnscontent.append(",columns: [[");
		
		for (int i = 0; (columns != null && i < columns.size()); i++) { 
			columnscontent.append("{");
			FieldBase column = (FieldBase) columns.elementAt(i);
			column.renderColumnTag(columnscontent,isEditable());
			
			if(this.isEditable()){
				if (i == 0) {
					// Single quotes in the default are replaced by &acute; so they cannot close
					// the quoted value, so O'Neil becomes O&acute;Neil. getDefvalue() must not
					// return null while editable.
					columnDefvalue.append("'").append(column.getId())
							.append("'").append(":'")
							.append(column.getDefvalue().replace("'", "&acute;"))
							.append("'");
				} else {
					columnDefvalue.append(",")
							.append("'").append(column.getId())
							.append("'").append(":'")
							.append(column.getDefvalue().replace("'", "&acute;"))
							.append("'");

				}
			}
			// The last column uses 0, which never exceeds level, so it always closes with }\n. For
			// levels 1,1,2,2 the text is [[{a},\n{b}],[{c},\n{d}\n]]: b sees next level 2 and ends
			// the first row.
			int nextLevel = 0;
			if (i != columns.size() - 1) {
				FieldBase nextColumn = (FieldBase) columns.elementAt(i + 1);
				nextLevel = nextColumn.getLevel();
			}
			// 下一列层级更深时开始新的表头行
            if (nextLevel > level)
            {
                level = nextLevel;
                columnscontent.append("}],[");
            }
            else
            {
            	// Inside a row, columns are separated by commas, and the last column overall ends
            	// with a newline only.
            	if(i != columns.size() - 1) {
            		columnscontent.append("},\n");
            	} else {
            		columnscontent.append("}\n");
            	}
            }
		}
		
		columnscontent.append("]]");

		StringBuffer frozenColumnsContent = new StringBuffer();
		// Frozen columns restart from level 1 and follow the same header-row rule in their own
		// frozenColumns array.
		level = 1;
		frozenColumnsContent.append(",frozenColumns: [[");
		for (int i = 0; (frozenColumns != null && i < frozenColumns.size()); i++) {
			frozenColumnsContent.append("{");
			FieldBase column = (FieldBase) frozenColumns.elementAt(i);
            column.renderColumnTag(frozenColumnsContent,isEditable());

			if(this.isEditable()){
				// Frozen defaults are appended after the regular ones, each with a leading comma
				// and an unquoted id key.
				columnDefvalue
						.append(",")
						.append(column.getId())
					.append(":'")
					.append(column.getDefvalue()
							.replace("'", "&acute;"))
					.append("'");
		
			}

			int nextLevel = 0;
			if (i != frozenColumns.size() - 1) {
				FieldBase nextColumn = (FieldBase) frozenColumns
						.elementAt(i + 1);
				nextLevel = nextColumn.getLevel();
			}
            if (nextLevel > level)
            {
                level = nextLevel;
                frozenColumnsContent.append("}],[");
            }
            else
            {

            	if(i != frozenColumns.size() - 1) {
				frozenColumnsContent.append("},\n");
            	} else {
				frozenColumnsContent.append("}\n");
            	}
            }
		}
		frozenColumnsContent.append("]]");

		// The object is closed whether or not the grid is editable, but it is appended below only
		// when editable.
		columnDefvalue.append("}");

		// Regular columns go before frozen columns, and both are appended even when empty, as
		// [[]].
		options.append(columnscontent);
		options.append(frozenColumnsContent);
		if(this.isEditable()){
		options.append(columnDefvalue);
		}
		
		content.append("data-options=\"").append(this.getOptions(options))
				.append("\">\n");
		content.append("     </table>\n");
		outputContent(content.toString());
	
		return SKIP_BODY;
	}
	
	/**
	 * 供子类使用的方法
	 * @param options
	 */
	public void addOtherAttribute(StringBuffer options) {

		
	}



	/**
	 * @return id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            需要设置的 id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return title
	 */
	public String getTitle() {
		// The stored title is passed through LanguageManager.translation with the page context, so
		// the rendered title can differ from the attribute value.
		return LanguageManager.translation(pageContext, this.title);
	}

	/**
	 * @param title
	 *            需要设置的 title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return url
	 */
	public String getUrl() {
		// encodeUrl is called even for an empty url, unlike DataTable, which skips it.
		return encodeUrl(this.url);
	}

	/**
	 * @param url
	 *            需要设置的 url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return collapsible
	 */
	public boolean isCollapsible() {
		return collapsible;
	}

	/**
	 * @param collapsible
	 *            需要设置的 collapsible
	 */
	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
	}

	/**
	 * @return style
	 */
	public String getStyle() {
		return style;
	}
	
	
	
	/**
	 * @return width
	 */
	public String getWidth() {
		return width;
	}

	/**
	 * @param width
	 *            需要设置的 width
	 */
	public void setWidth(String width) {
		this.width = width;
	}

	/**
	 * @return height
	 */
	public String getHeight() {
		return height;
	}

	/**
	 * @param height
	 *            需要设置的 height
	 */
	public void setHeight(String height) {
		this.height = height;
	}
	/**
	 * @param style
	 *            需要设置的 style
	 */
	public void setStyle(String style) {
		this.style = style;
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
	 * @return fitColumns
	 */
	public boolean isFitColumns() {
		return fitColumns;
	}

	/**
	 * @param fitColumns
	 *            需要设置的 fitColumns
	 */
	public void setFitColumns(boolean fitColumns) {
		this.fitColumns = fitColumns;
	}

	/**
	 * @return toolbar
	 */
	public String getToolbar() {
		return toolbar;
	}

	/**
	 * @param toolbar
	 *            需要设置的 toolbar
	 */
	public void setToolbar(String toolbar) {
		this.toolbar = toolbar;
	}

	/**
	 * @return loadMsg
	 */
	public String getLoadMsg() {
		return loadMsg;
	}

	/**
	 * @param loadMsg
	 *            需要设置的 loadMsg
	 */
	public void setLoadMsg(String loadMsg) {
		this.loadMsg = loadMsg;
	}

	/**
	 * @return rownumbers
	 */
	public boolean isRownumbers() {
		return rownumbers;
	}

	/**
	 * @param rownumbers
	 *            需要设置的 rownumbers
	 */
	public void setRownumbers(boolean rownumbers) {
		this.rownumbers = rownumbers;
	}

	/**
	 * @return remoteSort
	 */
	public boolean isRemoteSort() {
		return remoteSort;
	}

	/**
	 * @param remoteSort
	 *            需要设置的 remoteSort
	 */
	public void setRemoteSort(boolean remoteSort) {
		this.remoteSort = remoteSort;
	}

	/**
	 * @return singleSelect
	 */
	public boolean isSingleSelect() {
		return singleSelect;
	}

	/**
	 * @param singleSelect
	 *            需要设置的 singleSelect
	 */
	public void setSingleSelect(boolean singleSelect) {
		this.singleSelect = singleSelect;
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
	 * @return pagePosition
	 */
	public String getPagePosition() {
		return pagePosition;
	}

	/**
	 * @param pagePosition
	 *            需要设置的 pagePosition
	 */
	public void setPagePosition(String pagePosition) {
		this.pagePosition = pagePosition;
	}

	/**
	 * @return pageNumber
	 */
	public String getPageNumber() {
		return pageNumber;
	}

	/**
	 * @param pageNumber
	 *            需要设置的 pageNumber
	 */
	public void setPageNumber(String pageNumber) {
		this.pageNumber = pageNumber;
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
	 * @return showFooter
	 */
	public boolean isShowFooter() {
		return showFooter;
	}

	/**
	 * @param showFooter
	 *            需要设置的 showFooter
	 */
	public void setShowFooter(boolean showFooter) {
		this.showFooter = showFooter;
	}
	
	/**
	 * @return rowStyler
	 */
	public String getRowStyler() {
		return rowStyler;
	}

	/**
	 * @param rowStyler
	 *            需要设置的 rowStyler
	 */
	public void setRowStyler(String rowStyler) {
		this.rowStyler = rowStyler;
	}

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
	 * @return frozenColumns
	 */
	public Vector getFrozenColumns() {
		return frozenColumns;
	}

	/**
	 * @param frozenColumns
	 *            需要设置的 frozenColumns
	 */
	public void setFrozenColumns(Vector frozenColumns) {
		this.frozenColumns = frozenColumns;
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
	 * Fields whose isFrozen is true go to frozenColumns and all others to columns, each list
	 * keeping call order.
	 */
	public  void addCMISDataField(FieldBase column)
	{
		if (column.isFrozen())
			frozenColumns.addElement(column);
		else
			columns.addElement(column);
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
	 * @return editable
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * @param editable
	 *            需要设置的 editable
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * @return saveUrl
	 */
	public String getSaveUrl() {
		// The three edit URLs are stored raw and encoded only when read.
		return encodeUrl(this.saveUrl);
	}

	/**
	 * @param saveUrl
	 *            需要设置的 saveUrl
	 */
	public void setSaveUrl(String saveUrl) {
		this.saveUrl = saveUrl;
	}

	/**
	 * @return updateUrl
	 */
	public String getUpdateUrl() {
		return encodeUrl(this.updateUrl);
	}

	/**
	 * @param updateUrl
	 *            需要设置的 updateUrl
	 */
	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	/**
	 * @return destroyUrl
	 */
	public String getDestroyUrl() {
		return encodeUrl(this.destroyUrl);
	}
	/**
	 * @param destroyUrl
	 *            需要设置的 destroyUrl
	 */
	public void setDestroyUrl(String destroyUrl) {
		this.destroyUrl = destroyUrl;
	}
	
	public boolean getIsColumFilter() {
		return isColumFilter;
	}


	public void setIsColumFilter(boolean isColumFilter) {
		this.isColumFilter = isColumFilter;
	}
	
}
