/*
 * Renders a form field whose drop-down is a data grid as HTML markup for a JSP tag, packing the
 * grid settings into a single data-options attribute. beforeStartTag empties the two column lists
 * and picks the CSS class; addCMISDataField then fills them one column at a time, split by whether
 * the column is frozen. renderFieldTag opens the field, label and edit wrapper spans and calls
 * renderInnerHtml, which writes a select start tag left unclosed. doEndTag finishes that tag with
 * data-options from addDataOptions, closes the spans and writes the read-only view span. Inside a
 * FormLayout the end step can also close the table cell, and it reports the used column count back
 * to the layout.
 */
package com.obmerex.emp.ext.tag.eui.field;

import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.ext.tag.eui.container.table.Table;
import com.obmerex.emp.ext.tag.eui.layout.FieldLayout;
import com.obmerex.emp.ext.tag.eui.layout.FormLayout;
import com.obmerex.emp.ext.tag.eui.page.PageObject;

import java.util.Vector;

import javax.servlet.jsp.JspException;

public class ComboGrid extends Combo {

    /**
	 * ComboGrid 
	 */
	private static final long serialVersionUID = -7778900086854163639L;

	// combogrid
    protected String idField = ""; //指定那个字段是值字段
    protected String textField = ""; //指定那个字段做文本字段显示
    protected String mode = ""; //数据加载模式，默认是本地数据
    protected String filter = ""; //通过定用户输入的数据。参数解释：q - 用户正在搜索的东西，row - 行数据。该函数返回 true 来允许匹配给定的数据。
    /**
     * Holds the columns whose isFrozen is false, in the order addCMISDataField received them;
     * addDataOptions renders them in that order into the columns option.
     */
    protected Vector columns = new Vector(); //定义列
    /**
     * Holds the columns whose isFrozen is true; they are rendered into a separate frozenColumns
     * array with the same row rules as columns.
     */
    protected Vector frozenColumns = new Vector(); //冻结列（不会随横向滚动条滚动的

    // datagrid
    protected String title = ""; //标题
    protected String url = ""; //url获取远程数据
    protected String style = ""; //样式
    protected boolean collapsible = true; //定义可折叠功能
    protected String dataOptions = ""; //javascript-options 设置动态属性
    protected boolean fitColumns = false; //设置列固定宽度适应 grid 宽度
    protected String toolbar = ""; //工具栏
    protected String loadMsg = ""; //当从远程站点载入的时候，显示一条消息。
    protected boolean rownumbers = true; //设置为 true 时，在 grid 中显示行数。
    protected boolean remoteSort = false; //服务器对数据排序
    protected boolean singleSelect = true; //如果为 true，则在用户选择一行的时候将取消选择所有其他行。
    protected boolean pagination = true; //如果为 true，则在 DataGrid 控件底部显示分页工具栏
    protected String pagePosition = "bottom"; //定义分页条在数据表格的位置。可用的值有 'top','bottom','both'。
    protected String pageNumber = "1"; //当设置分页数时，显示的页码。
    protected String pageSize = "10"; //在设置分页属性的时候初始化页面大小。
    protected String pageList = "[5,10,15,20,30,50]"; //在设置分页属性的时候初始化页面大小选择列表。
    /**
     * Written into data-options with the script flag (false), like filter and rowStyler, rather
     * than as a text value.
     */
    protected String onLoadSuccess = "";
    protected boolean showFooter = false; //定义是否显示行底部（合计行）
    protected String rowStyler = "";
    protected boolean striped = true; //设置为 true，将显示条纹。
    protected boolean autoRowHeight = false; //设置为 true，则把行高设置为自适应
    /**
     * Starts as null, unlike the other text options, and is passed to data-options with the script
     * flag.
     */
    protected String queryParams ; //查询的参数
    /**
     * Any non-empty value switches the CSS class to easyui-combogridext in beforeStartTag, and the
     * value is also sent as the valueFieldID text option.
     */
    protected String valueFieldID = ""; //设置值字段的ID
    /**
     * @return the valueFieldID
     */
    public String getValueFieldID() {
        return valueFieldID;
    }

    /**
     * @param valueFieldID the valueFieldID to set
     */
    public void setValueFieldID(String valueFieldID) {
        this.valueFieldID = valueFieldID;
    }

    /**
     * Builds a new tag holding the same settings. columns and frozenColumns are assigned by
     * reference, so the clone and this tag share the same Vector objects, and a clear or add on
     * either one shows in both.
     */
    public Object clone() {
        ComboGrid tag = new ComboGrid();
        cloneComboAttributes(tag);
        // datagrid
        tag.collapsible = this.collapsible; //定义可折叠功能
        tag.singleSelect = this.singleSelect; //如果为 true，则在用户选择一行的时候将取消选择所有其他行。
        tag.fitColumns = this.fitColumns; //设置列固定宽度适应 grid 宽度
        tag.toolbar = this.toolbar; //工具栏
        tag.loadMsg = this.loadMsg; //当从远程站点载入的时候，显示一条消息。
        tag.remoteSort = this.remoteSort; //服务器对数据排序
        tag.rownumbers = this.rownumbers; //设置为 true 时，在 grid 中显示行数。
        tag.pagination = this.pagination; //如果为 true，则在 DataGrid 控件底部显示分页工具栏
        tag.pagePosition = this.pagePosition; //定义分页条在数据表格的位置
        tag.pageNumber = this.pageNumber; //当设置分页数时，显示的页码。
        tag.pageSize = this.pageSize; //在设置分页属性的时候初始化页面大小。
        tag.pageList = this.pageList; //在设置分页属性的时候初始化页面大小选择列表。
        tag.showFooter = this.showFooter; //定义是否显示行底部（合计行）
        tag.rowStyler = this.rowStyler;
        tag.striped = this.striped; //设置为 true，将显示条纹。
        // Copies the raw field rather than getUrl's encoded result, so the clone encodes it only
        // when it renders.
        tag.url = this.url;
        tag.autoRowHeight = this.autoRowHeight; //设置为 true，则把行高设置为自适应

        tag.idField = this.idField;
        tag.textField = this.textField;
        tag.mode = this.mode;
        tag.filter = this.filter;
        tag.columns = this.columns;
        tag.frozenColumns = this.frozenColumns;
        tag.valueFieldID=this.valueFieldID;
        tag.parent = this.parent;

        return tag;
    }

    /**
     * Clears both column lists so that columns collected for an earlier render of this tag
     * instance do not appear again; they must be added through addCMISDataField before
     * addDataOptions reads them.
     */
    public void beforeStartTag() {
        this.frozenColumns.clear();
        this.columns.clear();
        // An empty valueFieldID selects the plain easyui-combogrid class; for example,
        // valueFieldID "custId" gives easyui-combogridext instead.
        if(!this.getValueFieldID().equals("")){
            this.setCssClass("easyui-combogridext");
        }else{
            this.setCssClass("easyui-combogrid");
        }
        this.setDataType("ComboGrid");

    }

    /**
     * Completes the markup opened by renderFieldTag and renderInnerHtml: the still-open select
     * start tag receives its data-options and its closing bracket, then the select and the open
     * spans are closed. The method always returns SKIP_BODY.
     */
    public int doEndTag() throws JspException {
        StringBuffer sb = new StringBuffer();
        // Any parent other than a FormLayout (a FieldLayout, a layout, the page) gets the closing
        // markup without a table cell.
        if (!(parent instanceof FormLayout)) {
            {
                StringBuffer options = new StringBuffer();
                addDataOptions(options);
                // The select start tag is still open at this point, so this attribute and the >
                // after it finish the tag.
                sb.append("data-options=\"").append(getOptions(options)).append("\">\n");
                // This closing span ends the edit wrapper span that renderFieldTag opened.
                sb.append("     </select></span>\n");
                String _isRequired="";
                // The asterisk flag is hidden when the field is optional or shown in view mode;
                // for example, a required field not in view mode leaves it visible.
                if( !isRequired()  || isView() )_isRequired= "style=\"display:none\" ";
                sb.append("<span id=\"flag_").append(getId()).append("\" class=\"").append(getCssFlagClass()).append("\" ").append(_isRequired).append(">").append("*").append("</span>\n");
                // Closes the field_ span, so in this branch the view span that follows sits
                // outside it.
                sb.append("</span>");
                sb.append("<span id=\"view_").append(getId()).append("\" ");
                // The view span is shown only in view mode, which is the opposite of the edit
                // wrapper's rule, so only one of the two is visible.
                if(! isView())sb.append("style=\"display:none\"");
                sb.append(">").append(escapeHtml(getValue())).append("</span>");
            }

        } else {

            // In a FormLayout the view span sits inside the field_ span, the flag span comes after
            // it, and the asterisk text is written only when the field is required.
            sb = new StringBuffer();
            StringBuffer options = new StringBuffer();
            addDataOptions(options);
            sb.append("data-options=\"").append(getOptions(options)).append("\">\n");
            sb.append("     </select>\n");
            sb.append("</span>");
            sb.append("<span id=\"view_").append(getId()).append("\" ");

            String _isView="style=\"display:none\"";
            if(! isView())sb.append(_isView);
            sb.append(">").append(escapeHtml(getValue())).append("</span>");
            String _isRequired="";
            if( !isRequired() || isView() )_isRequired= "style=\"display:none\" ";
            // Ends with two closing tags: one for the flag span and one for the field_ span.
            sb.append("<span id=\"flag_").append(getId()).append("\" class=\"").append(getCssFlagClass()).append("\"").append(_isRequired).append(">").append(isRequired() ? "*" : "").append("</span></span>\n");
            // The cell is closed unless nullTag holds some value other than blank or false, with
            // case ignored; for example, "true" leaves the td open and "False" closes it.
            // Afterwards the layout is given outputNm and the remaining maxColumn - outputNm, so
            // maxColumn 4 with outputNm 3 leaves 1.
            if (nullTag == null || nullTag.trim().equals("") || nullTag.trim().toLowerCase().equals("false")) {
                sb.append("</td>");
            }

            ((FormLayout) parent).setOutputNm(outputNm);
            ((FormLayout) parent).setLeakTDNM(maxColumn - outputNm);
        }

        // Both branches write their output once, through outputContent, after the whole closing
        // markup has been built.
        outputContent(sb.toString());
        return SKIP_BODY;
    }

    /**
     * Appends the close of the edit wrapper span and then the view span, but only when there is no
     * parent or the parent is a FormLayout; under any other parent it adds nothing. The view text
     * is hidden unless the field is in view mode, the same rule doEndTag uses.
     */
    public void renderInnerHtmlAfter(StringBuffer sb){
        if(parent == null || parent instanceof FormLayout){
            sb.append("</span>");
            sb.append("<span id=\"view_").append(getId()).append("\" ");
            if (!isView())
                sb.append("style=\"display:none\"");
            sb.append(">").append(escapeHtml(getValue())).append("</span>");
        }
    }

    /**
     * Writes the select start tag up to its last attribute without the closing >, which doEndTag
     * adds after data-options, so anything appended between the two calls lands inside the tag.
     * The title comes from this class's title field, and only the value is escaped.
     */
    public void renderInnerHtml(StringBuffer content) {
        content.append("   <select id=\"").append(getId());
        content.append("\" class=\"").append(getCssClass());
        content.append("\" cssClass=\"").append(getCssClass());
        content.append("\" style=\"").append(getStyle());
        content.append("\" ");
        content.append(" name=\"").append(getId()).append("\" ");
        content.append("title=\"").append(getTitle()).append("\" ");
        content.append(" value=\"").append(escapeHtml(getValue())).append("\" ");
        // A readonly field also gets disabled, so it renders the same way as a disabled one.
        content.append(isRequired().booleanValue()?"required ":"").append((getDisabled().booleanValue() || getReadonly().booleanValue())?"disabled ":"");
    }

    /**
     * Registers this field's dictionary with the page object, then opens the field, label and edit
     * wrapper spans and starts the select; all three spans are left open for doEndTag to close.
     */
    public void renderFieldTag(StringBuffer sb) {
        // 转码
        PageObject pageObjs = (PageObject) pageContext.getRequest().getAttribute("EMP_JQUERY_PAGE_OBJECTS");
        // Skipped when the request has no page object, no dictname is set or the page already
        // holds that dictionary, so a dictionary shared by several fields is fetched once.
        if (pageObjs != null && this.getDictname() != null && !pageObjs.hasDataDic(this.getDictname())) {
            IndexedCollection dicIColl = getDictMapCollectionByInstuCde(this.getDictname(),this.getDictUnionType());
            // A null lookup leaves the dictionary unregistered, so the next field with the same
            // name tries again.
            if (dicIColl != null)
                pageObjs.addDataDic(this.getDictname(), dicIColl, "cn");
        }

        String _isHidden = "";
        if (this.getHidden()) {
            _isHidden = "style=\"display:none\" ";
        }

        // getHidden hides the field_ span together with the label and the edit part inside it.
        sb.append("<span id=\"field_").append(getId()).append("\" ").append(_isHidden).append(">\n");
        sb.append("  &nbsp;&nbsp;<span id=\"label_").append(getId()).append("\" ");
        sb.append("class=\"").append(getCssLabelClass()).append("\" ");
        sb.append("title=\"").append(getHelp()).append("\">").append(getLabel4Render()).append("</span>\n");
        String _isView="style=\"display:none\"";
        // This is the edit wrapper: it is hidden in view mode, when doEndTag shows the view span
        // instead.
        sb.append("<span ");
        if( isView())sb.append(_isView);
        sb.append(">");
        renderInnerHtml(sb);
    }

    /**
     * Sorts a column into frozenColumns or columns by isFrozen and keeps arrival order within each
     * list, which is the order addDataOptions renders. Columns added before beforeStartTag are
     * cleared by it.
     */
    public void addCMISDataField(FieldBase column){
        if(column.isFrozen()){
            this.frozenColumns.addElement(column);
        }else{
            this.columns.addElement(column);
        }
    }

    /**
     * Builds the data-options body in a fixed order: combo attributes first, then the grid and
     * combogrid settings, then parentID, and last the columns and frozenColumns arrays. Text
     * values such as loadMsg, url and idField are passed with the last argument true, while script
     * values such as filter, rowStyler, pageList and the booleans are passed with false.
     */
    protected void addDataOptions(StringBuffer options) {
        addComboAttributes(options);
        // datagrid
        addAttributeToDataOptions(options, "collapsible", this.isCollapsible(), false);
        addAttributeToDataOptions(options, "singleSelect", this.isSingleSelect(), false);
        addAttributeToDataOptions(options, "fitColumns", this.isFitColumns(), false);
        // A toolbar starting with # is passed with the text flag like the other text options; any
        // other toolbar, and a null one, is passed with the script flag.
        if( this.getToolbar() != null && this.getToolbar().startsWith("#") ){
            addAttributeToDataOptions(options, "toolbar", this.getToolbar(), true);
        }else{
            addAttributeToDataOptions(options, "toolbar", this.getToolbar(), false);
        }

        addAttributeToDataOptions(options, "loadMsg", this.getLoadMsg(), true);
        addAttributeToDataOptions(options, "remoteSort", this.isRemoteSort(), false);
        addAttributeToDataOptions(options, "rownumbers", this.isRownumbers(), false);
        addAttributeToDataOptions(options, "pagination", this.isPagination(), false);
        addAttributeToDataOptions(options, "pagePosition", this.getPagePosition(), true);
        addAttributeToDataOptions(options, "pageNumber", this.getPageNumber(), false);
        addAttributeToDataOptions(options, "pageSize", this.getPageSize(), false);
        addAttributeToDataOptions(options, "pageList", this.getPageList(), false);
        addAttributeToDataOptions(options, "showFooter", this.isShowFooter(), false);
        addAttributeToDataOptions(options, "rowStyler", this.getRowStyler(), false);
        addAttributeToDataOptions(options, "striped", this.isStriped(), false);
        // getUrl applies encodeUrl, so the encoded form of the url is what is written here.
        addAttributeToDataOptions(options, "url", this.getUrl(), true);
        addAttributeToDataOptions(options, "autoRowHeight", this.isAutoRowHeight(), false);
        addAttributeToDataOptions(options, "onLoadSuccess", this.getOnLoadSuccess(), false);

        addAttributeToDataOptions(options, "idField", this.getIdField(), true);
        addAttributeToDataOptions(options, "textField", this.getTextField(), true);
        addAttributeToDataOptions(options, "mode", this.getMode(), true);
        addAttributeToDataOptions(options, "filter", this.getFilter(), false);
        addAttributeToDataOptions(options, "queryParams", this.getQueryParams(), false);
        addAttributeToDataOptions(options, "valueFieldID", this.getValueFieldID(), true);
        // Only under a Table parent, where the table's id is added as parentID using the script
        // flag.
        if(this.parent != null && this.parent instanceof  Table){
            String tableId=((Table)this.parent).getId();
            addAttributeToDataOptions(options, "parentID", tableId, false);
        }

        // Each column becomes one {...} object. A column with colspan above 1 ends the current
        // header row with }],[ so the next column starts a new row; otherwise objects are
        // separated by commas and the last one has none. For example, A (colspan 2), B, C gives
        // columns: [[{A}],[{B},\n{C}\n]], and no columns gives columns: [[]]. The leading comma
        // joins this onto the options written above.
        StringBuffer columnscontent = new StringBuffer();
        columnscontent.append(",columns: [[");
        for (int i = 0; columns != null && i < columns.size(); i++) {
            columnscontent.append("{");
            FieldBase column = (FieldBase) columns.elementAt(i);
            column.renderColumnTag(columnscontent, false);
            if (column.getColspan() > 1) {
                columnscontent.append("}],[");
            } else if (i != columns.size() - 1) {
                columnscontent.append("},\n");
            } else {
                columnscontent.append("}\n");
            }
        }
        columnscontent.append("]]");
        // Frozen columns follow the same row and separator rules in their own frozenColumns array.
        StringBuffer frozenColumnsContent = new StringBuffer();
        frozenColumnsContent.append(",frozenColumns: [[");
        for (int i = 0; frozenColumns != null && i < frozenColumns.size(); i++) {
            frozenColumnsContent.append("{");
            FieldBase column = (FieldBase) frozenColumns.elementAt(i);
            column.renderColumnTag(frozenColumnsContent, false);
            if (column.getColspan() > 1) {
                frozenColumnsContent.append("}],[");
            } else if (i != frozenColumns.size() - 1) {
                frozenColumnsContent.append("},\n");
            } else {
                frozenColumnsContent.append("}\n");
            }
        }
        frozenColumnsContent.append("]]");

        // The column arrays are appended after all other options, so data-options always ends with
        // columns and then frozenColumns.
        options.append(columnscontent);
        options.append(frozenColumnsContent);
    }

    /**
     * @return the idField
     */
    public String getIdField() {
        return idField;
    }

    /**
     * @param idField the idField to set
     */
    public void setIdField(String idField) {
        this.idField = idField;
    }

    /**
     * @return the textField
     */
    public String getTextField() {
        return textField;
    }

    /**
     * @param textField the textField to set
     */
    public void setTextField(String textField) {
        this.textField = textField;
    }

    /**
     * @return the mode
     */
    public String getMode() {
        return mode;
    }

    /**
     * @param mode the mode to set
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * @return the filter
     */
    public String getFilter() {
        return filter;
    }

    /**
     * @param filter the filter to set
     */
    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * @return the columns
     */
    public Vector getColumns() {
        return columns;
    }

    /**
     * @param columns the columns to set
     */
    public void setColumns(Vector columns) {
        this.columns = columns;
    }

    /**
     * @return the frozenColumns
     */
    public Vector getFrozenColumns() {
        return frozenColumns;
    }

    /**
     * @param frozenColumns the frozenColumns to set
     */
    public void setFrozenColumns(Vector frozenColumns) {
        this.frozenColumns = frozenColumns;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Passes the stored url through encodeUrl on every call, while setUrl and clone keep the raw
     * value.
     */
    public String getUrl() {
    	return encodeUrl(url);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return the style
     */
    public String getStyle() {
        return style;
    }

    /**
     * @param style the style to set
     */
    public void setStyle(String style) {
        this.style = style;
    }



    /**
     * @return the collapsible
     */
    public boolean isCollapsible() {
        return collapsible;
    }

    /**
     * @param collapsible the collapsible to set
     */
    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }



    /**
     * @return the dataOptions
     */
    public String getDataOptions() {
        return dataOptions;
    }

    /**
     * @param dataOptions the dataOptions to set
     */
    public void setDataOptions(String dataOptions) {
        this.dataOptions = dataOptions;
    }

    /**
     * @return the fitColumns
     */
    public boolean isFitColumns() {
        return fitColumns;
    }

    /**
     * @param fitColumns the fitColumns to set
     */
    public void setFitColumns(boolean fitColumns) {
        this.fitColumns = fitColumns;
    }

    /**
     * @return the toolbar
     */
    public String getToolbar() {
        return toolbar;
    }

    /**
     * @param toolbar the toolbar to set
     */
    public void setToolbar(String toolbar) {
        this.toolbar = toolbar;
    }

    /**
     * @return the loadMsg
     */
    public String getLoadMsg() {
        return loadMsg;
    }

    /**
     * @param loadMsg the loadMsg to set
     */
    public void setLoadMsg(String loadMsg) {
        this.loadMsg = loadMsg;
    }

    /**
     * @return the rownumbers
     */
    public boolean isRownumbers() {
        return rownumbers;
    }

    /**
     * @param rownumbers the rownumbers to set
     */
    public void setRownumbers(boolean rownumbers) {
        this.rownumbers = rownumbers;
    }

    /**
     * @return the remoteSort
     */
    public boolean isRemoteSort() {
        return remoteSort;
    }

    /**
     * @param remoteSort the remoteSort to set
     */
    public void setRemoteSort(boolean remoteSort) {
        this.remoteSort = remoteSort;
    }

    /**
     * @return the singleSelect
     */
    public boolean isSingleSelect() {
        return singleSelect;
    }

    /**
     * @param singleSelect the singleSelect to set
     */
    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    /**
     * @return the pagination
     */
    public boolean isPagination() {
        return pagination;
    }

    /**
     * @param pagination the pagination to set
     */
    public void setPagination(boolean pagination) {
        this.pagination = pagination;
    }

    /**
     * @return the pagePosition
     */
    public String getPagePosition() {
        return pagePosition;
    }

    /**
     * @param pagePosition the pagePosition to set
     */
    public void setPagePosition(String pagePosition) {
        this.pagePosition = pagePosition;
    }

    /**
     * @return the pageNumber
     */
    public String getPageNumber() {
        return pageNumber;
    }

    /**
     * @param pageNumber the pageNumber to set
     */
    public void setPageNumber(String pageNumber) {
        this.pageNumber = pageNumber;
    }

    /**
     * @return the pageSize
     */
    public String getPageSize() {
        return pageSize;
    }

    /**
     * @param pageSize the pageSize to set
     */
    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * @return the pageList
     */
    public String getPageList() {
        return pageList;
    }

    /**
     * @param pageList the pageList to set
     */
    public void setPageList(String pageList) {
        this.pageList = pageList;
    }

    /**
     * @return the onLoadSuccess
     */
    public String getOnLoadSuccess() {
        return onLoadSuccess;
    }

    /**
     * @param onLoadSuccess the onLoadSuccess to set
     */
    public void setOnLoadSuccess(String onLoadSuccess) {
        this.onLoadSuccess = onLoadSuccess;
    }

    /**
     * @return the showFooter
     */
    public boolean isShowFooter() {
        return showFooter;
    }

    /**
     * @param showFooter the showFooter to set
     */
    public void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
    }

    /**
     * @return the rowStyler
     */
    public String getRowStyler() {
        return rowStyler;
    }

    /**
     * @param rowStyler the rowStyler to set
     */
    public void setRowStyler(String rowStyler) {
        this.rowStyler = rowStyler;
    }

    /**
     * @return the striped
     */
    public boolean isStriped() {
        return striped;
    }

    /**
     * @param striped the striped to set
     */
    public void setStriped(boolean striped) {
        this.striped = striped;
    }

    /**
     * @return the autoRowHeight
     */
    public boolean isAutoRowHeight() {
        return autoRowHeight;
    }

    /**
     * @param autoRowHeight the autoRowHeight to set
     */
    public void setAutoRowHeight(boolean autoRowHeight) {
        this.autoRowHeight = autoRowHeight;
    }

    /**
     * @return the queryParams
     */
    public String getQueryParams() {
        return queryParams;
    }

    /**
     * @param queryParams the queryParams to set
     */
    public void setQueryParams(String queryParams) {
        this.queryParams = queryParams;
    }

    /**
     * Escapes the five characters that break a double-quoted attribute or element text; for
     * example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Null returns null, which
     * StringBuffer.append writes as the text null.
     */
    private static String escapeHtml(Object value) {
        if (value == null) return null;
        String s = value.toString();
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
