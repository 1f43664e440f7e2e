/*
 * Renders a JSP tag as an EasyUI propertygrid table, reusing Table's fields and column collection
 * but emitting its own markup. doStartTag fixes the CSS class, turns pagination off and clears
 * both column lists. doEndTag writes the table start tag, a data-options attribute and the closing
 * tag. Each collected field becomes one row of an inline data object, with its label as name and
 * its value as value, both escaped by toJsStringContent. addOtherAttribute adds the grouping
 * options, and parseOptions builds a script form of the same options for a page object held in the
 * request.
 */
package com.obmerex.emp.ext.tag.eui.container.table;

import com.obmerex.emp.ext.tag.eui.field.FieldBase;
import com.obmerex.emp.ext.tag.eui.page.PageObject;

import javax.servlet.jsp.JspException;

public class PropertyGrid extends Table {

    private static final long serialVersionUID = 1L;
    /**
     * Grouping settings written by addOtherAttribute; groupField is emitted even when it is empty,
     * since no check guards it.
     */
    protected boolean showGroup = false;
    protected String groupField = "";
    protected String groupFormatter = "";

    @Override
    public int doStartTag() throws JspException {
        // super.doStartTag is not called, so Table's editable choice between datagrid classes does
        // not apply and the class here is always easyui-propertygrid.
        this.setCSSClass("easyui-propertygrid");
        this.setPagination(false);
        columns.clear();
        // Fields flagged frozen land in frozenColumns through Table.addCMISDataField, and this
        // doEndTag does not render that list, so only non-frozen fields become rows.
        frozenColumns.clear();
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        StringBuffer content = new StringBuffer();
        String rStyle = "";
        // The style attribute is used as given, with no width or height fallback as in Table;
        // those two values go into the options instead.
        rStyle = this.getStyle();

        content.append("   <table id=\"").append(this.getId())
                .append("\" style=\"").append(rStyle).append("\" ");
        content.append(" class=\"").append(this.getCSSClass()).append("\"");
        content.append(" title=\"").append(this.getTitle()).append("\" ");
        // User dataOptions text comes first, and each generated setting is appended after it.
        StringBuffer options = new StringBuffer(getDataOptions());
        this.addAttributeToDataOptions(options, "collapsible",
                this.isCollapsible(), false);
        this.addAttributeToDataOptions(options, "singleSelect",
                this.isSingleSelect(), false);
        this.addAttributeToDataOptions(options, "fitColumns",
                this.isFitColumns(), false);
        this.addAttributeToDataOptions(options, "toolbar", this.getToolbar(),
                true);
        this.addAttributeToDataOptions(options, "loadMsg", this.getLoadMsg(),
                true);
        this.addAttributeToDataOptions(options, "remoteSort",
                this.isRemoteSort(), false);
        this.addAttributeToDataOptions(options, "url", this.getUrl(), true);
        this.addAttributeToDataOptions(options, "idField", this.getIdField(),
                true);
        this.addAttributeToDataOptions(options, "autoRowHeight", "false", false);
        this.addAttributeToDataOptions(options, "onLoadSuccess", this.getOnLoadSuccess(),false);
        this.addAttributeToDataOptions(options, "queryParams", this.getQueryParams(), false);
        this.addAttributeToDataOptions(options, "width", this.getWidth(), false);
        this.addAttributeToDataOptions(options, "height", this.getHeight(), false);  
        

        // Grouping options are added before data, so they precede the rows in the options text.
        addOtherAttribute(options);
        StringBuffer columnscontent = new StringBuffer();

        // 属性表格的数据：每个字段生成一行
        columnscontent.append("{ total:"+columns.size()+",rows:[");
        // Builds the data value. For two fields it reads {
        // total:2,rows:[{name:'...',value:'...',...},\n{...}\n]}, with total taken from the list
        // size before the loop runs.
        for (int i = 0; (columns != null && i < columns.size()); i++) {
            columnscontent.append("{");
            FieldBase column = (FieldBase) columns.elementAt(i);
            // Label and value sit inside single-quoted script strings within a double-quoted HTML
            // attribute, so they are escaped before being written.
            columnscontent.append("name:'"+toJsStringContent(String.valueOf(column.getLabel()))+"',");
           
            columnscontent.append("value:'"+toJsStringContent(String.valueOf(column.getValue()))+"',");
          
            // The column's own properties follow name and value inside the same row object, and
            // the table's editable setting is passed through.
            column.renderColumnTag(columnscontent, isEditable());
          
            if (i != columns.size() - 1) {

                columnscontent.append("},\n");
            } else {
                columnscontent.append("}\n");
            }
        }
        columnscontent.append("]}");
        // The whole rows object goes in as one data entry with the false flag, the one used for
        // script values, since it is an object literal rather than text.
        addAttributeToDataOptions(options, "data", columnscontent.toString(), false);
        content.append("data-options=\"").append(this.getOptions(options))
                .append("\">\n");
        content.append("     </table>\n");
        outputContent(content.toString());

        return SKIP_BODY;
    }

    private static String toJsStringContent(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<'
                    || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int p = hex.length(); p < 4; p++) {
                    sb.append('0');
                }
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public void addOtherAttribute(StringBuffer options) {
        
        this.addAttributeToDataOptions(options, "showGroup", this.isShowGroup(), false);
        this.addAttributeToDataOptions(options, "groupField", this.getGroupField(), true);
        this.addAttributeToDataOptions(options, "groupFormatter", this.getGroupFormatter(), false);
        
        
    }

    /**
     * Builds a call of the form $('#id').name({options}); and appends it to the PageObject stored
     * under the request attribute EMP_JQUERY_PAGE_OBJECTS. When that attribute is absent, the
     * script is dropped.
     */
    public void parseOptions(StringBuffer options) {
        PageObject pageObjs = (PageObject) pageContext.getRequest()
                .getAttribute("EMP_JQUERY_PAGE_OBJECTS");
        String script = "";
        // substring(7) removes the first seven characters of the CSS class, so easyui-propertygrid
        // becomes propertygrid; a class shorter than seven characters would throw
        // StringIndexOutOfBoundsException.
        script += " $('#" + this.getId() + "')." + this.getCSSClass().substring(7) + "({"
                + this.getOptions(options) + "});\n";
        if (pageObjs != null) {
            pageObjs.appendScript(script);
        }
    }

    /**
     * @return showGroup
     */
    public boolean isShowGroup() {
        return showGroup;
    }

    /**
     * @param showGroup
     *            需要设置的 showGroup
     */
    public void setShowGroup(boolean showGroup) {
        this.showGroup = showGroup;
    }

    /**
     * @return groupField
     */
    public String getGroupField() {
        return groupField;
    }

    /**
     * @param groupField
     *            需要设置的 groupField
     */
    public void setGroupField(String groupField) {
        this.groupField = groupField;
    }

    /**
     * @return groupFormatter
     */
    public String getGroupFormatter() {
        return groupFormatter;
    }

    /**
     * @param groupFormatter
     *            需要设置的 groupFormatter
     */
    public void setGroupFormatter(String groupFormatter) {
        this.groupFormatter = groupFormatter;
    }

}
