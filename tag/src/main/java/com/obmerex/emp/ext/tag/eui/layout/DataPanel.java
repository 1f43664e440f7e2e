/*
 * Renders a data panel as a JSP tag. doStartTag writes the start of a div with id, class, title
 * and style but leaves the start tag unfinished, then lets the body run. doEndTag completes that
 * start tag with a data-options attribute and then closes the div, so doStartTag must run first.
 * The columns vector is emptied when the start tag runs, filled through addCMISDataField, and
 * rendered in insertion order inside data-options.
 */
package com.obmerex.emp.ext.tag.eui.layout;

import com.obmerex.emp.ext.tag.eui.field.FieldBase;

import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * 数据Panel，紧凑式布局中的子面板
 *
 */
public class DataPanel extends Panel {
	/**
	 * FieldBase entries rendered as the columns array in addDataOptions; the element order is the
	 * column order.
	 */
	protected Vector columns = new Vector();
	
	public Vector getColumns() {
		return columns;
	}

	public void setColumns(Vector columns) {
		this.columns = columns;
	}

	public void addCMISDataField(FieldBase column){
		columns.addElement(column);
	}
	
	/**
	 * Resets per-use state. The column list is emptied so a reused tag does not repeat old
	 * columns, and width and height fall back to 700 and 400 only when they are exactly the empty
	 * string.
	 */
	public void beforeStartTag(){
		columns.clear();
		if(getWidth().equals("")){
			setWidth("700");
		}
		if(getHeight().equals("")){
			setHeight("400");
		}
	}
	
	public int doStartTag() throws JspException {
		beforeStartTag();
		StringBuffer content = new StringBuffer();
		content.append(" <div id=\"").append(getId()).append("\" ");
		// Inside an Accordion no class attribute is written; everywhere else the div gets the
		// datapanel class.
		if(parent != null && parent instanceof Accordion){	
		}
		else{
			writeAttribute(content,"class", "easyui-datapanel");	
		}
		content.append(" title=\"").append(getTitle()).append("\" ");
		content.append("style=\"position:relative;").append(getStyle()).append("\" ");
		outputContent(content.toString());
		return Tag.EVAL_BODY_INCLUDE;
	}
	
	public int doEndTag() throws JspException {
		StringBuffer content = new StringBuffer();
		StringBuffer options = new StringBuffer();
		addDataOptions(options);
		// Completes the opening div that doStartTag left without its closing bracket, then closes
		// the element.
		content.append("data-options=\"").append(getOptions(options)).append("\">\n");
		content.append(" </div>\n");
		outputContent(content.toString());
		return SKIP_BODY;
	}
	
	//添加额外属性
	protected void addDataOptions(StringBuffer options){
		options.append(getDataOptions());
		addAttributeToDataOptions(options, "iconCls", getIconCls(), true);
		addAttributeToDataOptions(options, "width", getWidth(), false);
		addAttributeToDataOptions(options, "height", getHeight(), false);
		addAttributeToDataOptions(options, "left", getLeft(), false);
		addAttributeToDataOptions(options, "top", getTop(), false);
		addAttributeToDataOptions(options, "cls", getCls(), true);
		addAttributeToDataOptions(options, "headerCls", getHeaderCls(), true);
		addAttributeToDataOptions(options, "bodyCls", getBodyCls(), true);
		addAttributeToDataOptions(options, "border", isBorder(), false);
		addAttributeToDataOptions(options, "fit", isFit(), false);
		addAttributeToDataOptions(options, "dosize", isDoSize(), false);
		addAttributeToDataOptions(options, "noheader", isNoheader(), false);	
		addAttributeToDataOptions(options, "content", getContent(), true);
		addAttributeToDataOptions(options, "collapsible", isCollapsible(), false);
		addAttributeToDataOptions(options, "minimizable", isMinimizable(), false);
		addAttributeToDataOptions(options, "maximizable", isMaximizable(), false);
		addAttributeToDataOptions(options, "closable", isClosable(), false);
		// Tools starting with "#" get the same flag as string options such as iconCls and url. Any
		// other value, including null, gets the flag used for the numeric and boolean options.
		if(getTools() != null && getTools().startsWith("#")){
			addAttributeToDataOptions(options, "tools", getTools(), true);
		}else{
			addAttributeToDataOptions(options, "tools", getTools(), false);
		}
		addAttributeToDataOptions(options, "collapsed", isCollapsed(), false);
		addAttributeToDataOptions(options, "minimized", isMinimized(), false);
		addAttributeToDataOptions(options, "maximized", isMaximized(), false);
		addAttributeToDataOptions(options, "closed", isClosed(), false);
		addAttributeToDataOptions(options, "url", getUrl(), true);
		addAttributeToDataOptions(options, "cache", isCache(), false);
		addAttributeToDataOptions(options, "loadingMessage", getLoadingMessage(), true);
		addAttributeToDataOptions(options, "extractor", getExtractor(), false);
		// Builds the columns array as text. Three single-span columns give ",columns:
		// [{a},\n{b},\n{c}\n]", where a, b and c are what each renderColumnTag writes.
		StringBuffer columnscontent = new StringBuffer();
		columnscontent.append(",columns: [");
		for(int i = 0; columns!= null && i < columns.size(); i++) {
			columnscontent.append("{");
			FieldBase column = (FieldBase)columns.elementAt(i);
			column.renderColumnTag(columnscontent,false);
			// A column spanning more than one cell closes the current bracket group and opens
			// another. Two columns where the first has colspan 2 give ",columns: [{a}],[{b}\n]".
			if(column.getColspan() > 1){
				columnscontent.append("}],[");
			}else{
				if(i != columns.size() -1){
					columnscontent.append("},\n");
				}else{
					columnscontent.append("}\n");
				}
			}
		}
		columnscontent.append("]");
		options.append(columnscontent);
	}
}
