/*
 * Text area tag rendered as a rich text editor. Before the start tag it fixes the data type, a
 * default height of 120 and the CSS classes. Its data options add the editor name and height after
 * the raw dataOptions string, and clone copies the shared defaults plus the editor.
 */
package com.obmerex.emp.ext.tag.eui.extfunction.field;

import com.obmerex.emp.ext.tag.eui.field.TextArea;

/**
 * 
 * Richtext 富文本编辑器
 *
 */
public class RichText 
	extends TextArea
{
	private static final long serialVersionUID = 6761673739564740765L;
	protected String editor = null;//富文本编辑器名称
	public Object clone()
	{
		RichText tag = new RichText();
		cloneDafaultAttributes(tag);	
		tag.editor = editor;
		return tag;
	} 
	protected void beforeStartTag()
	{
		setDataType("TextArea");
		setHeight("120");
		this.setCssClass("easyui-richtext richtext");
	}
	
	protected void addDataOptions(StringBuffer options)
	{
		options.append(getDataOptions());		
		addAttributeToDataOptions(options, "editor", getEditor(), false);
		addAttributeToDataOptions(options, "height", getHeight(), false);
	}
	/**
	 * @return the editor
	 */
	public String getEditor() {
		return editor;
	}
	/**
	 * @param editor the editor to set
	 */
	public void setEditor(String editor) {
		this.editor = editor;
	}  
}
