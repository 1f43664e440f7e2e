/*
 * Renders a date-and-time field as one self-closing text input with the easyui-datetimebox class
 * and a data-options attribute. beforeStartTag sets the data type, panel height and css class.
 * renderInnerHtml then writes that class into both class and cssClass, escapes the value and asks
 * addDataOptions for the option string. clone builds a fresh tag, copies the combo attributes and
 * then copies the date and time fields one by one.
 */
package com.obmerex.emp.ext.tag.eui.field;

public class DateTime extends Date {

    /**
	 * DateTime 
	 */
	private static final long serialVersionUID = 3191207231050042387L;

    protected boolean showSeconds = false;

    protected String timeSeparator = "";

    /**
     * Copies only the fields listed here, including beforeOnchange and afterOnchange.
     */
    public Object clone() {
        DateTime tag = new DateTime();
        // Shared combo attributes are copied first by cloneComboAttributes, and the date and time
        // fields below are then assigned directly.
        cloneComboAttributes(tag);

        tag.closeText = this.closeText;
        tag.currentText = this.currentText;
        tag.okText = this.okText;
        tag.formatter = this.formatter;
        tag.parser = this.parser;
        tag.showSeconds = this.showSeconds;
        tag.timeSeparator = this.timeSeparator;
        tag.beforeOnchange = this.beforeOnchange;
        tag.afterOnchange = this.afterOnchange;

        return tag;
    }

    /**
     * Replaces Date's setup entirely and also forces the panel height to 230 on every start.
     */
    protected void beforeStartTag() {
        this.setDataType("DateTime");
        this.setPanelHeight("230");
        this.setCssClass("easyui-datetimebox");
    }

    /**
     * Same markup as Date.renderInnerHtml, but escaping uses this class's own copy, because the
     * parent's copy is private.
     */
    public void renderInnerHtml( StringBuffer sb ) {
        sb.append("    <input id=\"").append(getId()).
        append("\" name=\"").append(getId()).
        append("\" type=\"text\" class=\"").append(getCssClass()).
        append("\" cssClass=\"").append(getCssClass()).
        append("\" ");
        // The style attribute is left out when the style is null or blank, so a style of two
        // spaces writes nothing.
        if( getStyle() != null && ! getStyle().trim().equals("") )
            sb.append("style=\"").append( getStyle()).append("\" ");
        sb.append("dType=\"").append( getDataType()).
        append("\" dSpace=\"").append( getDataSpace()).
        append("\" ");

        // A readonly field is rendered as disabled, and the required attribute appears only when
        // isRequired is true.
        sb.append(isRequired().booleanValue()?"required ":"").append((getDisabled().booleanValue() || getReadonly().booleanValue())?"disabled ":"");

        this.addDefaultAttributes( sb );
        // Escaping keeps the double-quoted attribute intact; for example, a value of 5"x is
        // written as 5&quot;x.
        sb.append( " value=\"").append(escapeHtml(getValue())).append("\" " );

        // addition options
        StringBuffer options = new StringBuffer();
        addDataOptions( options );
        sb.append( "data-options=\"" ).append(getOptions(options)).append("\" ");

        // The input closes itself, so the markup is complete when this method returns.
        sb.append( "/>" );
    }

    public boolean isShowSeconds() {
        return showSeconds;
    }

    public void setShowSeconds(boolean showSeconds) {
        this.showSeconds = showSeconds;
    }

    public String getTimeSeparator() {
        return timeSeparator;
    }

    public void setTimeSeparator(String timeSeparator) {
        this.timeSeparator = timeSeparator;
    }

    /**
     * Replaces the five characters that would break a quoted attribute or element text, so 'a'
     * becomes &#39;a&#39;. Null returns null, which StringBuffer.append writes as the text null.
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

    //calendar
    protected void addDataOptions( StringBuffer options ){
        // Replaces Date's options entirely, so no validType is written. showSeconds goes in as a
        // bare boolean and timeSeparator with the text flag.
        super.addComboAttributes( options );

        // The three label texts take the true flag, while formatter, parser and the two change
        // handlers take false, like the script-valued options.
        this.addAttributeToDataOptions( options, "currentText", this.getCurrentText(), true);
        this.addAttributeToDataOptions( options, "closeText", this.getCloseText(), true);
        this.addAttributeToDataOptions( options, "okText", this.getOkText(), true);
        this.addAttributeToDataOptions( options, "formatter", this.getFormatter(), false);
        this.addAttributeToDataOptions( options, "parser", this.getParser(), false);
        this.addAttributeToDataOptions( options, "showSeconds", this.isShowSeconds(), false);
        this.addAttributeToDataOptions( options, "timeSeparator", this.getTimeSeparator(), true);
        this.addAttributeToDataOptions(options, "beforeOnchange", this.getBeforeOnchange(), false);
        this.addAttributeToDataOptions(options, "afterOnchange", this.getAfterOnchange(), false);
    }
}
