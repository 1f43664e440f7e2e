/*
 * JSP tag that turns an IndexedCollection into an HTML table skeleton wrapped in a div. doStartTag
 * empties the column list, nested field tags in the body then call addCMISDataField to append
 * their column, and doEndTag builds and outputs the whole markup in one string. The columns must
 * therefore be added between the start and end tags, and their order fixes the column order of
 * every section. The table holds a header, a hidden sample row, the data rows, a statistics row, a
 * message row and a paging row. Every tbody is written with display:none.
 */
package com.obmerex.emp.ext.tag;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.ext.tag.field.EMPExtFieldBase;
import com.obmerex.emp.ext.tag.page.EMPExtPageObjects;

import java.util.Vector;

import javax.servlet.jsp.JspException;

/**
 * 表格标签，用以显示IndexedCollection
 *
 */
public class EMPExtDataTable extends EMPExtTagSupport 
{
	private static final long serialVersionUID = 1L;
    /**
     * 该表格的字段集，Vector<EMPExtFieldBase>型
     */
    protected Vector fields = new Vector();
    
    /**
     * 内部使用的输出数据字段名
     */
    private String icollName = null;
    
    
    /**
     * 与该表格相关的处理对象名
     */
    private String objectName = null;
    
    /**
     * 表格的class
     */
    private String css = "emp_table";
    
    /**
     * 选择行的方式
     */
    private int selectType = 1;
    
    /**
     * 是否需要表格头
     */
    private boolean needTableTitle = true;
    
    /**
     * When true, the pager shows the total page count, a hidden record count and a last-page
     * button. When false, it shows only the next-page button after the current page.
     */
    protected boolean needRecordSize = true;
    
    /**
     * 是否需要分页，true需要
     */
    private boolean pageMode = true;
    
    /**
     * 是否允许直接在表格中编辑
     */
    private boolean editable = false;
    
    /**
     * 统计方式
     */
    private String statisticType = null;
    
    /**
     * 选择了某列为选择列
     */
    protected String checkColumn = null;
    
    /**
     * URL template whose expressions are replaced from the request Context data in doEndTag, then
     * passed through getURL with GET before it is written as the table's url attribute.
     */
    private String url;
    
    /**
     * This and the following ext_ fields are resource ids for getPageInfo; each falls back to its
     * Chinese default label when no usable resource value exists.
     */
    private String ext_firstPage = "ext_firstPage";
    
    private String ext_prePage = "ext_prePage";
    
    private String ext_Page = "ext_Page";
    
    private String ext_gong = "ext_gong";
    
    private String ext_nextPage  = "ext_nextPage";
    
    private String ext_lostPage  = "ext_lostPage";
    
    private String ext_perPage = "ext_perPage";
    
    private String ext_forwardPage = "ext_forwardPage";
    
    private String ext_row = "ext_row";
    
    private String ext_thePage = "ext_thePage";
    
	/**
	 * 表格开始标签，清空字段集，表格在结束标签处输出
	 */
    public int doStartTag() throws JspException {
        // Tag handlers may be reused by the container, so the list is cleared before the body adds
        // columns again; without this, columns from an earlier use would pile up.
        // EVAL_BODY_INCLUDE lets the nested field tags run.
        fields.clear();
        return EVAL_BODY_INCLUDE;
    }
    
    /**
     * 表格结束标签。
     */
    public int doEndTag() throws JspException {
    	try{
	    	//把表格登记到request中的页面对象里，以便页面处理时使用
	    	EMPExtPageObjects pageObjs = (EMPExtPageObjects) pageContext.getRequest().getAttribute("EMP_PAGE_OBJECTS");
	    	// Registration is skipped when the request carries no page object list.
	    	if(pageObjs!=null){
	    		pageObjs.addDataTable(icollName);
	    	}
    		StringBuffer sb = new StringBuffer();
    		sb.append("<div id='emp_table_").append(icollName).append("_div'>\n");
	    	// When no collection is found under icollName, the table is marked nodata and the data
	    	// tbody below gets no rows.
	    	IndexedCollection iColl = (IndexedCollection)this.getDataElement(icollName);
	    	
	    	//构造表格希望的数据元素
	    	{
	    		sb.append("<table id='emp_table_").append(icollName).append("_table'");
	    		if(iColl==null){
	    			sb.append(this.str("nodata", "true"));
	    		}
	    		sb.append(this.str("dataName", this.icollName));
	    		sb.append(this.str("objectName", this.objectName));
	    		sb.append(this.str("class", this.css));
	    		sb.append(this.str("pageMode", "" + this.pageMode));
	    		sb.append(this.str("selectType", "" + this.selectType));
	    		sb.append(this.str("needTableTitle", "" + this.needTableTitle));
	    		sb.append(this.str("editable", "" + this.editable));
	    		sb.append(this.str("statisticType", this.statisticType));
	    		sb.append(this.str("checkColumn", this.checkColumn));
	    		sb.append(this.str("rendered", "false"));
	    		
	    		//转化url
	    		String url = this.url;
	    		// Without a request Context the expressions are resolved against a null collection
	    		// instead of the context data.
	    		Context context = (Context) pageContext.getRequest().getAttribute(EMPConstance.ATTR_CONTEXT);
    			if(context==null){
    				url = this.repExpress(this.url,(KeyedCollection)null);
    			}else{
    				url = this.repExpress(this.url,(KeyedCollection)context.getDataElement());
    			}

    			//处理转向选择
    			url = this.getURL(url,"GET");
    			sb.append(this.str("url", url));
    			
    			sb.append(">\n");
    			
    			// Counts every column, hidden ones included, so the message and paging cells span
    			// the full width; three fields with one hidden still give colspan=3.
    			int colspans = 0;
    			
    			//表格头
	    		if(this.needTableTitle){
	    			sb.append("<thead>\n<tr>");
	    		}else{
	    			sb.append("<thead style='display:none'>\n<tr>");
	    		}
    			for(int i=0; fields!=null && i<fields.size(); i++){
    				EMPExtFieldBase column = (EMPExtFieldBase) fields.elementAt(i);
    				// Hidden columns still get a header cell, marked hidden and styled
    				// display:none, so each row keeps the same number of cells.
    				sb.append("<th id='emp_table_").append(icollName);
    				sb.append("_th_").append(column.getId()).append("'");
    				sb.append(this.str("columnName", column.getId()));
    				sb.append(this.str("hidden", "" + column.isHidden()));
    				if(column.isHidden())
    					sb.append(this.str("style","display:none"));
    				sb.append(">").append(column.getTableHead()).append("</th>");
    				colspans ++;
    			}
    			sb.append("</tr>\n</thead>\n");
    			
    			//表格行样本
    			sb.append("<tbody id='emp_table_").append(icollName).append("_tbodysample'");
    			sb.append(" style=\"display:none\"><tr>\n");
	    		for(int i=0; fields!=null && i<fields.size(); i++){
	    			EMPExtFieldBase column = (EMPExtFieldBase) fields.elementAt(i);
	    			if(column.isHidden())
	    				sb.append("<td style='display:none'>");
	    			else
	    				sb.append("<td>");
	    				
	    			// Rendering with a null record gives the empty template row for the column.
	    			sb.append(column.render(null, column.isFlat())).append("</td>");
				}
	    		sb.append("</tr></tbody>\n");
    			
	    		//表格行区
	    		sb.append("<tbody id='emp_table_").append(icollName).append("_tbodymain'");
    			sb.append(" style=\"display:none\">\n");
    			if(iColl!=null)
	    			for(int i=0; i<iColl.size(); i++){
	    				// Each element is cast to KeyedCollection; any other element type raises
	    				// ClassCastException, which the catch below rethrows as JspException.
	    				KeyedCollection kColl = (KeyedCollection)iColl.getElementAt(i);
    					sb.append("<tr>\n");
    					for(int k=0; fields!=null && k<fields.size(); k++){
    						EMPExtFieldBase column = (EMPExtFieldBase) fields.elementAt(k);
    						if(column.isHidden())
	    	    				sb.append("<td style='display:none'>");
	    	    			else
	    	    				sb.append("<td>");
    						// Cells are written in the same column order as the header, one per
    						// field.
    						sb.append(column.render(kColl, column.isFlat())).append("</td>");
    					}
	    				
    					sb.append("</tr>\n");
	    			}
	    		sb.append("</tbody>\n");
	    		
	    		
	    		//表格统计区
	    		sb.append("<tbody id='emp_table_").append(icollName).append("_tbodystat'");
    			sb.append(" style=\"display:none\">\n<tr>");
    			for(int i=0; fields!=null && i<fields.size(); i++){
	    			EMPExtFieldBase column = (EMPExtFieldBase) fields.elementAt(i);
	    			if(column.isHidden())
	    				sb.append("<td style='display:none'>");
	    			else
	    				sb.append("<td>");
	    			
	    			// A statistics column gets an empty span carrying its id, data type and type
	    			// config; other columns get an empty cell.
	    			if(column.getStatistic()){
	    				sb.append("<span dataName='").append(column.getId());
	    				sb.append("' dataType='").append(column.getDataType());
	    				sb.append("' dataTypeConfig='").append(column.getDataTypeConfig());
	    				sb.append("'></span>");
	    			}
	    			sb.append("</td>");
    			}
    			sb.append("</tr>\n</tbody>\n");
	    		
	    		//表格消息区
    			sb.append("<tbody id='emp_table_").append(icollName).append("_tbodymsg'");
    			sb.append(" style=\"display:none\">\n");
    			// A single cell across all columns holds an empty span for messages.
    			sb.append("<tr><td colspan=").append(colspans).append("><span></span></td></tr>");
    			sb.append("</tbody>\n");

    			//表格页处理区，默认其显示值
    			sb.append("<tbody id='emp_table_").append(icollName).append("_tbodypq'");
    			sb.append(" style=\"display:none\">\n");
    			sb.append("<tr><td colspan=").append(colspans).append(">");
    			// When pageMode is false this cell is empty, but the tbody is still written.
    			sb.append(getPageQueryHTML()).append("</td></tr>");
    			sb.append("</tbody>\n");
    			
    			sb.append("</table>\n</div>\n");
    	    	
	    	}
	    	
	    	//输出内容
	    	this.outputContent(sb.toString());
	    	
	    	
    	}catch(Exception e){
    		// Any failure is printed and passed on to the page as a JspException.
    		e.printStackTrace();
    		// Wrapping keeps the original exception as the cause of the JspException.
    		throw new JspException(e);
    	}
        return SKIP_BODY;
    }
    
    /**
     * Builds the pager controls with fixed element ids, or returns an empty string when paging is
     * off. Page size, current page and record count come from the pageInfo data values, and each
     * missing value becomes an empty string, so the markup is always complete.
     */
    public String getPageQueryHTML(){
    	if(!this.pageMode) return "";
    	
    	String pageSize = getDataValue("pageInfo.maxLine");
		if(pageSize==null) pageSize="";
		
		String pageIdx = getDataValue("pageInfo.currentPage");
		if(pageIdx==null) pageIdx="";
		
		String recordSize = getDataValue("pageInfo.recordSize");
		if(recordSize==null) recordSize="";
		
		StringBuffer sb = new StringBuffer();
		sb.append("<button id='emp_pq_first'>").append(getPageInfo(ext_firstPage,"首页")).append("</button>");
		sb.append("<button id='emp_pq_previous'>").append(getPageInfo(ext_prePage,"上一页")).append("</button>");
		sb.append(getPageInfo(ext_thePage,"第")).append("<span id='emp_pq_currentPage'>");
		sb.append(pageIdx).append("</span>").append(getPageInfo(ext_Page,"页"));
		if(this.needRecordSize){
			// The total page span starts as "?" and the record count is written into a hidden
			// span.
			sb.append("，").append(getPageInfo(ext_gong,"共")).append("<span id='emp_pq_totalPage'>?</span>").append(getPageInfo(ext_Page,"页"));
			sb.append("<span id='emp_pq_recordSize' style='display:none'>").append(recordSize).append("</span>");
			sb.append("<button id='emp_pq_next'>").append(getPageInfo(ext_nextPage,"下一页")).append("</button>");
			sb.append("<button id='emp_pq_last'>").append(getPageInfo(ext_lostPage,"尾页")).append("</button>");
		}else{
			sb.append("<button id='emp_pq_next'>").append(getPageInfo(ext_nextPage,"下一页")).append("</button>");
		}
		sb.append("<input id='emp_pq_jumpInput'/><button id='emp_pq_jumpButton'>").append(getPageInfo(ext_forwardPage,"跳转")).append("</button>");
		// The page size input is prefilled with pageInfo.maxLine.
		sb.append(getPageInfo(ext_perPage,"每页")).append("<input id='emp_pq_maxLine' value='").append(pageSize).append("'/>").append(getPageInfo(ext_row,"行"));
		return sb.toString();
    }
    
    
    /**
     * Returns the default label when the id is null, the lookup returns null, or the lookup
     * returns the id itself; e.g. a lookup of "ext_row" that yields "ext_row" gives "行".
     */
    private String getPageInfo(String resourceId,String defaultstr){
    	if(resourceId==null) return defaultstr;
    	String str = this.getResourceValue(resourceId);
    	if(str==null || str.equals(resourceId)) return defaultstr;
    	return str;
    }
    
    /**
     * @param pageMode 是否需要分页，true需要
     */
	public void setPageMode(boolean pageMode) {
		this.pageMode = pageMode;
	}
	 
    
    /**
     * @param css 附加在emp_table之后的表格class
     */
	public void setCss(String css) {
		// Keeps the base class in front of the given one: "grid" becomes "emp_table grid". Without
		// a call the class stays "emp_table".
		this.css = "emp_table "+css;
	}

	/**
	 * 是否允许表格可编辑
	 * @param editable
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	
	/**
	 * 获取该表格是否可编辑
	 */
	public boolean isEditable() {
		return editable;
	}

	
	/**
	 * 设置其内转化数据的名字
	 * @param icollName
	 */
	public void setIcollName(String icollName) {
		// This name is used both to look up the collection and inside every element id of the
		// table.
		this.icollName = icollName;
	}

	/**
	 * @param needTableTitle 是否需要表格头
	 */
	public void setNeedTableTitle(boolean needTableTitle) {
		this.needTableTitle = needTableTitle;
	}

	/**
     * @param objectName 与该表格相关的处理对象名
     */
	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}
	
	/**
     * @param statisticType 统计方式
     */
	public void setStatisticType(String statisticType) {
		this.statisticType = statisticType;
	}

	/**
     * @param selectType 选择行的方式
     */
	public void setSelectType(int selectType) {
		this.selectType = selectType;
	}

	/**
     * 内部方法，用以增加字段
     * @param tag
     */
    public void addCMISDataField(EMPExtFieldBase tag){
        // Columns are appended in call order, which becomes the column order of every section of
        // the table.
        fields.addElement(tag);
    }

	
	/**
	 * 服务端取数据的URL
	 * @param url
	 */
	public void setUrl(String url) {
		// May contain expressions that doEndTag replaces before output.
		this.url = url;
	}
	
    public boolean isNeedRecordSize() {
		return needRecordSize;
	}

	public void setNeedRecordSize(boolean needRecordSize) {
		this.needRecordSize = needRecordSize;
	}

	public String getCheckColumn() {
		return checkColumn;
	}

	public void setCheckColumn(String checkColumn) {
		this.checkColumn = checkColumn;
	}
}
