/*
 * Base combo field tag holding the shared drop-down settings (sizes, panel size, multiple
 * selection, separator, arrow and event handlers) with their defaults. Subclasses copy these into
 * clones through cloneComboAttributes and write them into their data options through
 * addComboAttributes. Here beforeStartTag, addDataOptions and renderInnerHtml do nothing.
 */
package com.obmerex.emp.ext.tag.eui.field;

/**																		
 * Combo
 */
public class Combo 
	extends FieldBase
{	
	private static final long serialVersionUID = 2235416295735072234L;
	/**
	 * Height defaults to 28 and panel height to 200; both are kept as strings and passed through
	 * as given.
	 */
	protected String height="28";//高度
	protected String panelWidth="";
	protected String panelHeight="200";
	protected boolean multiple;//是否支持多选
	protected boolean selectOnNavigation;//当导航的时候是否选中
	/**
	 * The default separator between multiple values is a comma, and it is written quoted into the
	 * options.
	 */
	protected String separator=","; 
	protected boolean hasDownArrow=true;
	protected String onchange="";
	protected String onShowPanel="";
	protected String onHidePanel="";
	
	/**
	 * Copies every combo setting, including the inherited width and editable, then the shared
	 * defaults via cloneDafaultAttributes. A new combo field must be added here or clones will
	 * lose it.
	 */
	public void cloneComboAttributes(Combo tag)
	{
		tag.width = this.width;
		tag.height = this.height;
		tag.panelWidth = this.panelWidth;
		tag.panelHeight = this.panelHeight;
		tag.multiple = this.multiple;
		tag.selectOnNavigation = this.selectOnNavigation;
		tag.separator = this.separator;
		tag.editable = this.editable;
		tag.hasDownArrow = this.hasDownArrow;
		tag.onchange = this.onchange;
		tag.onHidePanel = this.onHidePanel;
		tag.onShowPanel = this.onShowPanel;
		
		cloneDafaultAttributes(tag);		
	} 

	public void addComboAttributes(StringBuffer options)
	{
		// Begins with the raw dataOptions string, then appends each setting. Panel sizes,
		// separator and value are quoted, so a panelHeight of 200 is written as a string, while
		// width, height and the flags stay bare.
		options.append(getDataOptions());
		addAttributeToDataOptions(options,"width",getWidth(),false);
		addAttributeToDataOptions(options,"height",getHeight(),false);		
		addAttributeToDataOptions(options,"panelWidth",getPanelWidth(),true);
		addAttributeToDataOptions(options,"panelHeight",getPanelHeight(),true);
		addAttributeToDataOptions(options,"multiple",isMultiple(),false);
		addAttributeToDataOptions(options,"selectOnNavigation",isSelectOnNavigation(),false);
		// String类型加上单引号
		addAttributeToDataOptions(options,"separator",getSeparator(),true);
		addAttributeToDataOptions(options,"editable",isEditable(),false);
		addAttributeToDataOptions(options,"hasDownArrow",isHasDownArrow(),false);
		// String类型加上单引号
		addAttributeToDataOptions(options,"value",getValue(),true);
		// The change handler's key depends on the runtime class: a Select or Date instance writes
		// it as empOnchange, and any other combo writes onChange.
		if(this instanceof Select || this instanceof Date){
			addAttributeToDataOptions(options,"empOnchange",getOnchange(),false);
		}else{
			addAttributeToDataOptions(options,"onChange",getOnchange(),false);;
		}
		addAttributeToDataOptions(options,"onHidePanel",getOnHidePanel(),false);
		addAttributeToDataOptions(options,"onShowPanel",getOnShowPanel(),false);
	}	
	/**
	 * 克隆对象，生成新的tag对象，将所有属性赋值到新对象上
	 */	
	public Object clone()
	{
		// Always builds a plain Combo, so a subclass must override clone to keep its own type.
		Combo tag = new Combo();
		cloneComboAttributes(tag);		
		return tag;
	}  
	
	public void renderInnerHtml(StringBuffer sb)
	{
	}
	/**
	 * 高度
	 */
	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}
	
	/**
	 * 选项面版的宽度
	 */
	public String getPanelWidth() {
		return panelWidth;
	}

	public void setPanelWidth(String panelWidth) {
		this.panelWidth = panelWidth;
	}
	
	/**
	 * 选项面版的高度
	 */	
	public String getPanelHeight() {
		return panelHeight;
	}

	public void setPanelHeight(String panelHeight) {
		this.panelHeight = panelHeight;
	}

	/**
	 * 是否支持多选
	 */	
	public boolean isMultiple() {
		return multiple;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}
	
	/**
	 * 当导航的时候是否选中
	 */
	public boolean isSelectOnNavigation() {
		return selectOnNavigation;
	}

	public void setSelectOnNavigation(boolean selectOnNavigation) {
		this.selectOnNavigation = selectOnNavigation;
	}
	
	/**
	 * 多个值之间的分隔符
	 */
	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}
	
	
	public boolean isHasDownArrow() {
		return hasDownArrow;
	}

	public void setHasDownArrow(boolean hasDownArrow) {
		this.hasDownArrow = hasDownArrow;
	}

	     public String getOnchange() {
		 return onchange;
	 }

	public void setOnchange(String onchange) {
		this.onchange = onchange;
	}
	
     public String getOnShowPanel() {
		return onShowPanel;
	}

	public void setOnShowPanel(String onShowPanel) {
		this.onShowPanel = onShowPanel;
	}     
	public String getOnHidePanel() {
		return onHidePanel;
	}

	public void setOnHidePanel(String onHidePanel) {
		this.onHidePanel = onHidePanel;
	}	
     
	protected void beforeStartTag()
	{}
	
	
	/**
	 * 添加其他属性到data option
	 * 
	 * @param options
	 */
	protected void addDataOptions(StringBuffer options)
	{}
}
