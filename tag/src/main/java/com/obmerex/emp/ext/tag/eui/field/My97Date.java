/*
 * Renders a date input for the My97 date picker, with picker settings sent two ways. Every
 * non-blank setting is written as its own HTML attribute on the input by the private addAttribute
 * helper. A subset is written again into data-options, together with the combo attributes and
 * validType: the format, the OK, clear, today and week flags, and the min, max and start dates.
 * beforeStartTag fixes the data type to Date and sets the CSS class. clone copies the combo
 * attributes plus every picker field.
 */
package com.obmerex.emp.ext.tag.eui.field;

/**
 * My97 日期选择器控件
 */
public class My97Date extends Combo {
	
	private String el = null;//指定所点元素对应的文本输入框
	/**
	 * Settings left null are omitted from the output, since addAttribute skips null values.
	 */
	private String vel = null;
	private String weekMethod = null;
	private String lang = null;
	private String skin = null;
	private String dateFmt = null;	
	/**
	 * realDateFmt, realTimeFmt and realFullFmt appear only as HTML attributes; addDataOptions does
	 * not include them.
	 */
	private String realDateFmt = null;
	private String realTimeFmt = null;
	private String realFullFmt = null;
	private String minDate = null;
	private String maxDate = null;
	private String startDate = null;
	/**
	 * Wrapper types let a flag stay null, meaning not set and not written, while an explicit false
	 * is still written as false.
	 */
	private Boolean doubleCalendar = null;
	private Boolean isShowWeek = null;
	private Boolean highLineWeekDay = null;
	private Boolean isShowClear = null;
	private Boolean isShowOK = null;
	private Boolean isShowToday = null;
	private Boolean isShowOthers = null;
	private Boolean autoPickDate = null;
	private Boolean qsEnabled = null;
	private Boolean autoShowQS = null;
	/**
	 * These three start non-null, so opposite=false, firstDayOfWeek=0 and errDealMode=2 are
	 * written on every input unless set to null.
	 */
	private Boolean opposite = false;
	private Integer firstDayOfWeek = 0;
	private Integer errDealMode = 2;
	
	@Override
	public Object clone() {
		// Builds a fresh tag, copies inherited combo state, then copies each picker field; a field
		// added to this class needs a line here too.
		My97Date tag = new My97Date();
		this.cloneComboAttributes(tag);
		
		tag.el = this.el;
		tag.vel = this.vel;
		tag.weekMethod = this.weekMethod;
		tag.lang = this.lang;
		tag.skin = this.skin;
		tag.dateFmt = this.dateFmt;
		tag.realDateFmt = this.realDateFmt;
		tag.realTimeFmt = this.realTimeFmt;
		tag.realFullFmt = this.realFullFmt;
		tag.minDate = this.minDate;
		tag.maxDate = this.maxDate;
		tag.startDate = this.startDate;
		tag.doubleCalendar = this.doubleCalendar;
		tag.isShowWeek = this.isShowWeek;
		tag.highLineWeekDay = this.highLineWeekDay;
		tag.isShowClear = this.isShowClear;
		tag.isShowOK = this.isShowOK;
		tag.isShowToday = this.isShowToday;
		tag.isShowOthers = this.isShowOthers;
		tag.autoPickDate = this.autoPickDate;
		tag.qsEnabled = this.qsEnabled;
		tag.autoShowQS = this.autoShowQS;
		tag.opposite = this.opposite;
		tag.firstDayOfWeek = this.firstDayOfWeek;
		tag.errDealMode = this.errDealMode;
		
		return tag;
	}

	@Override
	protected void beforeStartTag() {
		// Because the data type is set to Date here, addDataOptions writes validType as Date.
		setDataType("Date");
		setCssClass("easyui-my97");
	}

	@Override
	public void renderInnerHtml(StringBuffer sb) {
		sb.append("    <input id=\"").append(this.getId()).append("\" name=\""+this.getId()+"\" type=\"text\" ");
		// The id is used as both id and name, so the submitted parameter is named after the tag
		// id.
		sb.append("class=\"").append(this.getCssClass()).append("\" ");
		sb.append("cssClass=\"").append(this.getCssClass()).append("\" ");
		if(this.getStyle()!=null && !this.getStyle().trim().equals("")){
			sb.append("style=\"").append(this.getStyle()).append("\" ");
		}
		sb.append("dType=\"").append(this.getDataType()).append("\" dSpace=\"").append(this.getDataSpace()).append("\" ");
		// Disabled and readonly both become the single disabled attribute.
		sb.append(this.isRequired()?"required ":"").append((this.getDisabled() || this.getReadonly())?"disabled ":"");
		addDefaultAttributes(sb);
		// The value is escaped, while the picker settings below go out as given.
		sb.append(" value=\"").append(escapeHtmlAttribute(this.getValue())).append("\" ");
		
		// String settings are written quoted; skin blue, for example, gives skin="blue".
		this.addAttribute(sb, "el", getEl(), true);
		this.addAttribute(sb, "vel", getVel(), true);
		this.addAttribute(sb, "weekMethod", getWeekMethod(), true);
		this.addAttribute(sb, "lang", getLang(), true);
		this.addAttribute(sb, "skin", getSkin(), true);
		this.addAttribute(sb, "dateFmt", getDateFmt(), true);
		this.addAttribute(sb, "realDateFmt", getRealDateFmt(), true);
		this.addAttribute(sb, "realTimeFmt", getRealTimeFmt(), true);
		this.addAttribute(sb, "realFullFmt", getRealFullFmt(), true);
		this.addAttribute(sb, "minDate", getMinDate(), true);
		this.addAttribute(sb, "maxDate", getMaxDate(), true);
		this.addAttribute(sb, "startDate", getStartDate(), true);
		// Boolean and Integer settings are written bare, for example doubleCalendar=true or
		// firstDayOfWeek=1.
		this.addAttribute(sb, "doubleCalendar", getDoubleCalendar(), false);
		this.addAttribute(sb, "isShowWeek", getIsShowWeek(), false);
		this.addAttribute(sb, "highLineWeekDay", getHighLineWeekDay(), false);
		this.addAttribute(sb, "isShowClear", getIsShowClear(), false);
		this.addAttribute(sb, "isShowOK", getIsShowOK(), false);
		this.addAttribute(sb, "isShowToday", getIsShowToday(), false);
		this.addAttribute(sb, "isShowOthers", getIsShowOthers(), false);
		this.addAttribute(sb, "autoPickDate", getAutoPickDate(), false);
		this.addAttribute(sb, "qsEnabled", getQsEnabled(), false);
		this.addAttribute(sb, "autoShowQS", getAutoShowQS(), false);
		this.addAttribute(sb, "opposite", getOpposite(), false);
		this.addAttribute(sb, "firstDayOfWeek", getFirstDayOfWeek(), false);
		this.addAttribute(sb, "errDealMode", getErrDealMode(), false);
		// editable comes from the inherited isEditable and follows the same null and blank rules.
		this.addAttribute(sb, "editable", isEditable(), false);
		
		// Data-options are built in a separate buffer so that the finished list is passed through
		// getOptions before it is placed in the attribute.
		StringBuffer options = new StringBuffer();
		this.addDataOptions(options);
		// The options attribute follows the picker attributes, so the input carries both forms of
		// the shared settings.
		sb.append("  data-options=\"").append(getOptions(options)).append("\" ");
		
		sb.append("/>");
	}
	
	@Override
	protected void addDataOptions(StringBuffer options) {
		// Combo attributes go first, then validType and the picker subset; settings outside the
		// subset reach the client only as plain attributes.
		this.addComboAttributes(options);
		
		// validType mirrors the data type set in beforeStartTag.
		if(getDataType()!=null)	addAttributeToDataOptions(options, "validType", getDataType(), true);
		
		addAttributeToDataOptions(options, "dateFmt", getDateFmt(), true);
		addAttributeToDataOptions(options, "isShowOK", getIsShowOK(), false);
		addAttributeToDataOptions(options, "isShowClear", getIsShowClear(), false);
		addAttributeToDataOptions(options, "isShowToday", getIsShowToday(), false);
		addAttributeToDataOptions(options, "isShowWeek", getIsShowWeek(), false);
		addAttributeToDataOptions(options, "minDate", getMinDate(), true);
		addAttributeToDataOptions(options, "maxDate", getMaxDate(), true);
		addAttributeToDataOptions(options, "startDate", getStartDate(), true);
	}
	
	/**
	 * Escapes the five HTML-significant characters, each replaced once. "a&b" gives "a&amp;b", and
	 * an existing "&lt;" becomes "&amp;lt;".
	 */
	private static String escapeHtmlAttribute(Object value) {
		// String.valueOf maps a null value to the text null, which is then written as the value.
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Appends a space and name=value when value is non-null and its text is not blank; isStr
	 * selects a double-quoted value, otherwise the text is written bare. A value of three spaces
	 * is skipped, Integer 1 for firstDayOfWeek gives firstDayOfWeek=1, and the value is not
	 * escaped.
	 */
	private void addAttribute(StringBuffer sb, String name, Object value, boolean isStr){
		if(value != null ){
			String valueStr = value.toString();
			// The toString result is checked for null as well, and trim makes whitespace-only text
			// count as empty.
			if(valueStr!=null && valueStr.trim().length()>0){
				if(isStr){
					sb.append(" ").append(name).append("=\"");
					sb.append(valueStr);
					sb.append("\"");
				}else{
					sb.append(" ").append(name).append("=");
					sb.append(valueStr);
				}
			}
		}
	}
	
	public String getEl() {
		return el;
	}
	public void setEl(String el) {
		this.el = el;
	}
	public String getVel() {
		return vel;
	}
	public void setVel(String vel) {
		this.vel = vel;
	}
	public String getWeekMethod() {
		return weekMethod;
	}
	public void setWeekMethod(String weekMethod) {
		this.weekMethod = weekMethod;
	}
	public String getLang() {
		return lang;
	}
	public void setLang(String lang) {
		this.lang = lang;
	}
	public String getSkin() {
		return skin;
	}
	public void setSkin(String skin) {
		this.skin = skin;
	}
	public String getDateFmt() {
		return dateFmt;
	}
	public void setDateFmt(String dateFmt) {
		this.dateFmt = dateFmt;
	}
	public String getRealDateFmt() {
		return realDateFmt;
	}
	public void setRealDateFmt(String realDateFmt) {
		this.realDateFmt = realDateFmt;
	}
	public String getRealTimeFmt() {
		return realTimeFmt;
	}
	public void setRealTimeFmt(String realTimeFmt) {
		this.realTimeFmt = realTimeFmt;
	}
	public String getRealFullFmt() {
		return realFullFmt;
	}
	public void setRealFullFmt(String realFullFmt) {
		this.realFullFmt = realFullFmt;
	}
	public String getMinDate() {
		return minDate;
	}
	public void setMinDate(String minDate) {
		this.minDate = minDate;
	}
	public String getMaxDate() {
		return maxDate;
	}
	public void setMaxDate(String maxDate) {
		this.maxDate = maxDate;
	}
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public Boolean getDoubleCalendar() {
		return doubleCalendar;
	}
	public void setDoubleCalendar(Boolean doubleCalendar) {
		this.doubleCalendar = doubleCalendar;
	}
	public Boolean getIsShowWeek() {
		return isShowWeek;
	}
	public void setIsShowWeek(Boolean isShowWeek) {
		this.isShowWeek = isShowWeek;
	}
	public Boolean getHighLineWeekDay() {
		return highLineWeekDay;
	}
	public void setHighLineWeekDay(Boolean highLineWeekDay) {
		this.highLineWeekDay = highLineWeekDay;
	}
	public Boolean getIsShowClear() {
		return isShowClear;
	}
	public void setIsShowClear(Boolean isShowClear) {
		this.isShowClear = isShowClear;
	}
	public Boolean getIsShowOK() {
		return isShowOK;
	}
	public void setIsShowOK(Boolean isShowOK) {
		this.isShowOK = isShowOK;
	}
	public Boolean getIsShowToday() {
		return isShowToday;
	}
	public void setIsShowToday(Boolean isShowToday) {
		this.isShowToday = isShowToday;
	}
	public Boolean getIsShowOthers() {
		return isShowOthers;
	}
	public void setIsShowOthers(Boolean isShowOthers) {
		this.isShowOthers = isShowOthers;
	}
	public Boolean getAutoPickDate() {
		return autoPickDate;
	}
	public void setAutoPickDate(Boolean autoPickDate) {
		this.autoPickDate = autoPickDate;
	}
	public Boolean getQsEnabled() {
		return qsEnabled;
	}
	public void setQsEnabled(Boolean qsEnabled) {
		this.qsEnabled = qsEnabled;
	}
	public Boolean getAutoShowQS() {
		return autoShowQS;
	}
	public void setAutoShowQS(Boolean autoShowQS) {
		this.autoShowQS = autoShowQS;
	}
	public Boolean getOpposite() {
		return opposite;
	}
	public void setOpposite(Boolean opposite) {
		this.opposite = opposite;
	}
	public Integer getFirstDayOfWeek() {
		return firstDayOfWeek;
	}
	public void setFirstDayOfWeek(Integer firstDayOfWeek) {
		this.firstDayOfWeek = firstDayOfWeek;
	}
	public Integer getErrDealMode() {
		return errDealMode;
	}
	public void setErrDealMode(Integer errDealMode) {
		this.errDealMode = errDealMode;
	}
	
}
