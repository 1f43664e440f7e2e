/*
 * A Button variant rendered as a split button, or as a menu button when split is false, that adds
 * menu and duration to data-options and uses only the onclick attribute, never a generated doXxx
 * handler.
 */
package com.obmerex.emp.ext.tag.eui.button;

public class MenuButton extends Button {

	String menu="";
	int duration=100;
	boolean split = true;
	/**
	 * Shadows Button's plain, so through the overriding isPlain, plain:true is emitted by default.
	 */
	boolean plain = true;
	
	@Override
	public void addOtherAttribute(StringBuffer dataOptions) {
		addAttributeToDataOptions(dataOptions, "menu", getMenu(), true);
		addAttributeToDataOptions(dataOptions, "duration", getDuration(), false);
	}
	
	@Override
	public String getJqueryClass(){
		if(split){
			return "easyui-splitbutton";
		}else{
			return "easyui-menubutton";
		}
	}
	
	@Override
	public boolean isClick(){
		return false;
	}
	
	public String getMenu() {
		return menu;
	}
	public void setMenu(String menu) {
		this.menu = menu;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public boolean isPlain() {
		return plain;
	}
	public void setPlain(boolean plain) {
		this.plain = plain;
	}

	public boolean isSplit() {
		return split;
	}

	public void setSplit(boolean split) {
		this.split = split;
	}
}
