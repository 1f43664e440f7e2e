/*
 * Radio field variant rendered as a checkbox. Before the start tag it sets the checkbox data type
 * and CSS classes, and its data options put singleSelect ahead of everything the Radio parent
 * adds.
 */
package com.obmerex.emp.ext.tag.eui.field;

/**																		
 * CheckBox
 */
public class CheckBox 
	extends Radio
{

	private static final long serialVersionUID = 5602499151230382210L;
	protected boolean singleSelect=false;
	
	public boolean isSingleSelect() {
		return singleSelect;
	}

	public void setSingleSelect(boolean singleSelect) {
		this.singleSelect = singleSelect;
	}
	protected void beforeStartTag()
	{
		setDataType("checkbox");
		this.setCssClass("easyui-checkbox mis-checkbox");	
	}
	
	/**
	 * 添加其他属性到data option
	 * 
	 * @param options
	 */
	protected void addDataOptions(StringBuffer options)
	{
		//添加singleSelect到data option里面
		addAttributeToDataOptions(options,"singleSelect",isSingleSelect(),false);
		//添加父类的data option
		super.addDataOptions(options);		
	}
	

}
