/*
 * Renders an HTML img element from tag attributes and writes no data-options. The source URL is
 * resolved at render time: a src containing .do goes through encodeUrl, and any other src goes
 * through getFileURL. Each optional attribute, width and height included, is written only when it
 * is not the empty string, followed by the inherited default attributes.
 */
package com.obmerex.emp.ext.tag.eui.field;

public class Img extends FieldBase {
	
	protected String src = "";
	protected String alt = "";
	protected String border = "";
	protected String hspace = "";
	protected String ismap = "";
	protected String longdesc = "";
	protected String usemap = "";
	protected String vspace = "";
	
	/**
	 * Width defaults to 100 and so is emitted unless it is set to empty; the empty height default
	 * means no height attribute.
	 */
	public  Img(){
		this.width = "100";
		this.height = "";
	}
	
	public String getSrc() {
		String url = "";
		// This is a plain substring test anywhere in src: list.do?id=1 goes to encodeUrl and
		// images/a.png to getFileURL. src must be non-null here.
		if(this.src.indexOf(".do")>-1){
			return encodeUrl(this.src);
		}
		return getFileURL(this.src);
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getAlt() {
		return alt;
	}

	public void setAlt(String alt) {
		this.alt = alt;
	}

	public String getBorder() {
		return border;
	}

	public void setBorder(String border) {
		this.border = border;
	}

	public String getHspace() {
		return hspace;
	}

	public void setHspace(String hspace) {
		this.hspace = hspace;
	}

	public String getIsmap() {
		return ismap;
	}

	public void setIsmap(String ismap) {
		this.ismap = ismap;
	}

	public String getLongdesc() {
		return longdesc;
	}

	public void setLongdesc(String longdesc) {
		this.longdesc = longdesc;
	}

	public String getUsemap() {
		return usemap;
	}

	public void setUsemap(String usemap) {
		this.usemap = usemap;
	}

	public String getVspace() {
		return vspace;
	}

	public void setVspace(String vspace) {
		this.vspace = vspace;
	}

	@Override
	protected void addDataOptions(StringBuffer options) {

	}
	@Override
	protected void beforeStartTag() {
		// Clears the view flag before every rendering.
		this.view = false;
	}
	
	@Override
	public Object clone() {
		return super.clone();
	}
	

	@Override
	public void renderInnerHtml(StringBuffer sb) {
		sb.append("<img id=\"").append(this.getId()).append("\"");
		sb.append(" src=\"").append(getSrc()).append("\"");
		
		// Values are appended as given, without escaping, so they must already be valid inside
		// double quotes.
		if(!this.getAlt().equals("")) sb.append(" alt=\"").append(this.getAlt()).append("\"");
		if(!this.getBorder().equals("")) sb.append(" border=\"").append(this.getBorder()).append("\"");
		if(!this.getHspace().equals("")) sb.append(" hspace=\"").append(this.getHspace()).append("\"");
		if(!this.getIsmap().equals("")) sb.append(" ismap=\"").append(this.getIsmap()).append("\"");
		if(!this.getLongdesc().equals("")) sb.append(" longdesc=\"").append(this.getLongdesc()).append("\"");
		if(!this.getUsemap().equals("")) sb.append(" usemap=\"").append(this.getUsemap()).append("\"");
		if(!this.getVspace().equals("")) sb.append(" vspace=\"").append(this.getVspace()).append("\"");
		if(!this.getWidth().equals("")) sb.append(" width=\"").append(this.getWidth()).append("\"");
		if(!this.getHeight().equals("")) sb.append(" height=\"").append(this.getHeight()).append("\"");
		
		addDefaultAttributes(sb);
		
		sb.append("/>\n");
	}

	
	
}
