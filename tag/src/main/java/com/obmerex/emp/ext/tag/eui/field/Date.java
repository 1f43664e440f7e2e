/*
 * Renders a date field as a single self-closing input tag with the easyui-datebox class, with the
 * date box settings written into its data-options attribute. beforeStartTag sets the data type and
 * CSS class, and renderInnerHtml then writes the input and calls addDataOptions to build the
 * options. clone copies the combo settings and the date settings into a new tag.
 */
package com.obmerex.emp.ext.tag.eui.field;

public class Date extends Combo {

    /**
	 * Date 
	 */
	private static final long serialVersionUID = 3191207231050042387L;

    /**
     * The three button texts default to null, unlike formatter and parser, which start empty.
     */
    protected String currentText = null;

    protected String closeText = null;

    protected String okText = null;

    protected String formatter = "";

    protected String parser = "";

    protected String beforeOnchange;

    protected String afterOnchange;

    /**
     * Builds a new Date tag with the combo settings and all seven date fields copied.
     */
    public Object clone() {
        Date tag = new Date();
        cloneComboAttributes(tag);

        tag.closeText = this.closeText;
        tag.currentText = this.currentText;
        tag.okText = this.okText;
        tag.formatter = this.formatter;
        tag.parser = this.parser;
        tag.beforeOnchange = this.beforeOnchange;
        tag.afterOnchange = this.afterOnchange;

        return tag;
    }

    /**
     * The data type set here is what addDataOptions later sends as validType, so the option is
     * Date when rendering happens after this call.
     */
    protected void beforeStartTag() {
        this.setDataType("Date");
        this.setCssClass("easyui-datebox");
    }

    /**
     * The input is complete and self-closed when this method returns, data-options included, so
     * nothing else has to finish the tag.
     */
    public void renderInnerHtml( StringBuffer sb ) {
        sb.append("    <input id=\"").append(getId()).
        append("\" name=\"").append(getId()).
        append("\" type=\"text\" class=\"").append(getCssClass()).
        append("\" cssClass=\"").append(getCssClass()).
        append("\" ");
        // Style is written only when non-blank; for example, a style of two spaces writes no style
        // attribute.
        if( getStyle() != null && ! getStyle().trim().equals("") )
            sb.append("style=\"").append( getStyle()).append("\" ");
        sb.append("dType=\"").append( getDataType()).
        append("\" dSpace=\"").append( getDataSpace()).
        append("\" ");

        // A readonly field also gets disabled, so it renders the same way as a disabled one.
        sb.append(isRequired().booleanValue()?"required ":"").append((getDisabled().booleanValue() || getReadonly().booleanValue())?"disabled ":"");

        this.addDefaultAttributes( sb );
        // The value is escaped so that a quote or & in it cannot end the attribute early.
        sb.append( " value=\"").append(escapeHtml(getValue())).append("\" " );

        // addition options
        StringBuffer options = new StringBuffer();
        addDataOptions( options );
        sb.append( "data-options=\"" ).append(getOptions(options)).append("\" ");

        sb.append( "/>" );
    }

    public String getCurrentText() {
        return currentText;
    }

    public void setCurrentText(String currentText) {
        this.currentText = currentText;
    }

    public String getCloseText() {
        return closeText;
    }

    public void setCloseText(String closeText) {
        this.closeText = closeText;
    }

    public String getOkText() {
        return okText;
    }

    public void setOkText(String okText) {
        this.okText = okText;
    }

    //calendar
    public String getFormatter() {
        return formatter;
    }

    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }

    public String getParser() {
        return parser;
    }

    public void setParser(String parser) {
        this.parser = parser;
    }

    /**
     * validType is added only when a data type is set. The three texts are passed as text options,
     * while formatter, parser and the two change hooks are passed with the script flag.
     */
    protected void addDataOptions( StringBuffer options ){
        super.addComboAttributes( options );

        if( this.getDataType() != null )
            this.addAttributeToDataOptions( options, "validType", this.getDataType(), true);
        this.addAttributeToDataOptions( options, "currentText", this.getCurrentText(), true);
        this.addAttributeToDataOptions( options, "closeText", this.getCloseText(), true);
        this.addAttributeToDataOptions( options, "okText", this.getOkText(), true);
        this.addAttributeToDataOptions( options, "formatter", this.getFormatter(), false);
        this.addAttributeToDataOptions( options, "parser", this.getParser(), false);
        this.addAttributeToDataOptions(options, "beforeOnchange", this.getBeforeOnchange(), false);
        this.addAttributeToDataOptions(options, "afterOnchange", this.getAfterOnchange(), false);

    }
    /**
     * @return the beforeOnchange
     */
    public String getBeforeOnchange() {
        return beforeOnchange;
    }

    /**
     * @param beforeOnchange the beforeOnchange to set
     */
    public void setBeforeOnchange(String beforeOnchange) {
        this.beforeOnchange = beforeOnchange;
    }

    /**
     * @return the afterOnchange
     */
    public String getAfterOnchange() {
        return afterOnchange;
    }

    /**
     * @param afterOnchange the afterOnchange to set
     */
    public void setAfterOnchange(String afterOnchange) {
        this.afterOnchange = afterOnchange;
    }

    /**
     * Replaces the five characters that break a quoted attribute; for example, it's <b> becomes
     * it&#39;s &lt;b&gt;, and null stays null.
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
}
