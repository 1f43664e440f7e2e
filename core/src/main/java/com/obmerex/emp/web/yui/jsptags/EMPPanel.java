/*
 * Renders a panel as nested divs: an outer div, an optional header with a title and close, resize
 * and reload buttons, and a body div that holds the tag's JSP body and, for an http or https
 * dataSrc, an iframe. doStartTag writes everything up to and including the opening of the body div
 * and includes the JSP body. doEndTag closes the body and outer divs, then emits a script that
 * loads an internal dataSrc into the body div, starts auto reload and registers multi-language
 * support. Element ids share the panel name with suffixes _hd, _title, _cls, _res, _rel, _bd and
 * _ifrm, which the onclick handlers and script calls use to find each other. In each place,
 * isExternal decides whether dataSrc is shown by iframe or loaded by updateDivContent.
 */
package com.obmerex.emp.web.yui.jsptags;

import com.obmerex.emp.web.jsptags.EMPTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

public class EMPPanel extends EMPTagSupport {
    private String dataSrc = null;
    private String title = null;
    /**
     * Adds a MultiLanguage registration in doEndTag, only for a non-external dataSrc.
     */
    private boolean languageRegist = false;
    /**
     * Used only for an external dataSrc: a value above 0 fixes the iframe height, while 0 or less
     * leaves it auto and sizes it with resizeIFrame on load.
     */
    private int height = 0;

    private boolean closable = false;
    private boolean resizable = false;
    private boolean reloadable = false;
    private boolean autoReload = false;
    /**
     * Passed unchanged as the last argument of panelAutoReload, which is emitted only when
     * autoReload is set and dataSrc is not null.
     */
    private int reloadDelay = 120000;
    private boolean selfContainer = false;

    public int doStartTag() throws JspException {

        try {
            JspWriter writer = super.pageContext.getOut();

            writer.write("<div id=\"");
            writer.write(super.getName());
            writer.write("\" class=\"empPanel\">");
            
            // Any of the three button flags gives a header whose title div has the float_left
            // class; otherwise a header is written only when there is a title, and without that
            // class.
            if(this.resizable || this.reloadable || this.closable){
            	
                writer.write("<div id=\"");
                writer.write(super.getName());
                writer.write("_hd\" class=\"empPanel_hd\">");

                if( this.title != null ){
                    writer.write("<div id=\"");
                    writer.write(super.getName());
                    writer.write("_title\" class=\"float_left\">");
                    writer.write(super.getResourceValue( this.title ));
                    writer.write( "</div>" );
                }
                
                if( this.closable ){
                    writer.write(new StringBuilder("<div id=\"").append(this.getName()).append("_cls\" class=\"empPanel_close\" onclick=\"closePanel( this );\"></div>").toString());
                }
                
                if( this.resizable ){
                	writer.write(new StringBuilder("<div id=\"").append(this.getName()).append("_res\" class=\"empPanel_min\" onclick=\"togglePanel(this);\"></div>").toString());
                }
                // The reload button needs a data source: with reloadable set and dataSrc null, the
                // header is still written but has no reload button.
                if (this.reloadable && dataSrc != null ) {
                    writer.write(new StringBuilder("<div id=\"").append(this.getName()).append("_rel\" class=\"empPanel_reload\" onclick=\"").toString());
                    // An external source is reloaded by resetting the iframe src to the raw URL;
                    // an internal one is fetched again into the body div through getGetURL.
                    if (isExternal(this.dataSrc)) {
                        writer.write("document.getElementById('");
                        writer.write(this.getName());
                        writer.write("_ifrm').src = '");
                        writer.write(this.dataSrc);
                        writer.write("';\"></div>");
                    } else {
                        writer.write("updateDivContent('");
                        writer.write(super.getGetURL(this.dataSrc));
                        writer.write("', '");
                        writer.write(super.name);
                        writer.write("_bd', '');\"></div>");
                    }
                }
                
                writer.write("</div>");
            }else{
            	if (this.title != null) {
                    writer.write("<div id=\"");
                    writer.write(super.getName());
                    writer.write("_hd\" class=\"empPanel_hd\">");

                    writer.write("<div id=\"");
                    writer.write(super.getName());
                    writer.write("_title\"");
                    writer.write(">");
                    writer.write(super.getResourceValue( this.title ));
                    writer.write( "</div>" );
                    writer.write("</div>");
                }
            }

            writer.write("<div id=\"");
            writer.write(super.getName());
            writer.write("_bd\" class=\"empPanel_bd\">");
            if (dataSrc != null && isExternal(dataSrc)) {
                writer.write("<iframe id=\"");
                writer.write(this.getName());
                String heightStr = "auto";
                // For height 300 the iframe gets that fixed height and no onload handler; for 0 it
                // gets height auto and resizeIFrame(this) runs once it loads.
                if (this.height > 0) {
                    heightStr = String.valueOf(height);
                    writer.write(new StringBuilder("_ifrm\" marginheight=\"1\" marginwidth=\"1\"  frameBorder=\"0\" scrolling=\"no\"  src=\"").append(dataSrc).append("\" height=\" ").append(heightStr).append(" \" width=\"100%\"></iframe>").toString());
                } else {
                    writer.write(new StringBuilder("_ifrm\" marginheight=\"1\" marginwidth=\"1\" onload=\"resizeIFrame(this)\" frameBorder=\"0\" scrolling=\"no\"  src=\"").append(dataSrc).append("\" height=\"auto\" width=\"100%\"></iframe>").toString());
                }
            }

        } catch (Exception e) {
            // Every failure, including IOException and errors from getResourceValue, is rethrown
            // wrapped in JspException.
            throw new JspException(e);
        }

        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {
        JspWriter writer = super.pageContext.getOut();
        try {
            // Closes the body div and the outer div opened in doStartTag; the header divs were
            // closed there already.
            writer.write("</div></div>\n");
            StringBuffer func = new StringBuffer();
            // Internal sources are loaded once with updateDivContent and, with autoReload,
            // refreshed into the body div; an external source is already loading in the iframe, so
            // only its auto reload is added.
            if (dataSrc != null) {
            	if(!isExternal(dataSrc)){
            		func.append("updateDivContent('");
                    func.append(super.getGetURL(this.dataSrc));
                    func.append("', '").append(name).append("_bd', '');\n");
                    if (autoReload) {
                        func.append(new StringBuilder("panelAutoReload('div','").append(name).append("_bd','").append(super.getGetURL(this.dataSrc)).append(
                                "',").append(reloadDelay).append(");\n").toString());
                    }
                }else{
                    if (autoReload) {
                        func.append(new StringBuilder("panelAutoReload('iframe','").append(name).append(
                                "_ifrm','").append(dataSrc).append("',").append(reloadDelay)
                                .append(");\n").toString());
                    }
                }
            }
            // The registration id is built in the browser from the script's this.id, not from the
            // panel name, while the target is the panel's body div.
            if (this.languageRegist && dataSrc != null && !isExternal(dataSrc)) {
                // multi language regist
                func.append(new StringBuilder("EMP.widget.MultiLanguage.regist ('ml_div_'+this.id, {type:'div', url:'").append(super.getGetURL(this.dataSrc)).append("', target:'").append(name).append("_bd'});\n").toString());
            }

            // The script tag is written only when at least one call was collected, so a panel with
            // static content emits no script.
            if (func.length() > 0) {
                writer.write("<script type=\"text/JavaScript\" language=\"JavaScript\" defer >\n");

                writer.write(func.toString());

                writer.write("</script>\n");
            }
        } catch (Exception e) {
            throw new JspException(e);
        }
        return SKIP_BODY;

    }

    /**
     * @return the dataSrc
     */
    public String getDataSrc() {
        return dataSrc;
    }

    /**
     * @param srcURL
     *            the dataSrc to set
     */
    public void setDataSrc(String srcURL) {
        this.dataSrc = srcURL;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title
     *            the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the selfContainer
     */
    public boolean isSelfContainer() {
        return selfContainer;
    }

    /**
     * @param selfContainer
     *            the selfContainer to set
     */
    public void setSelfContainer(boolean selfContainer) {
        this.selfContainer = selfContainer;
    }

    /**
     * @return the resizable
     */
    public boolean isResizable() {
        return resizable;
    }

    /**
     * @param resizable
     *            the resizable to set
     */
    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    /**
     * @return the autoReload
     */
    public boolean isAutoReload() {
        return autoReload;
    }

    /**
     * @param autoReload
     *            the autoReload to set
     */
    public void setAutoReload(boolean autoReload) {
        this.autoReload = autoReload;
    }

    public boolean isReloadable() {
        return this.reloadable;
    }

    public void setReloadable(boolean reloadable) {
        this.reloadable = reloadable;
    }

    public int getReloadDelay() {
        return this.reloadDelay;
    }

    public void setReloadDelay(int reloadDelay) {
        this.reloadDelay = reloadDelay;
    }

    public boolean isClosable() {
        return this.closable;
    }

    public void setClosable(boolean closable) {
        this.closable = closable;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @param height
     *            the height to set
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * @return the languageRegist
     */
    public boolean isLanguageRegist() {
        return languageRegist;
    }

    /**
     * @param languageRegist
     *            the languageRegist to set
     */
    public void setLanguageRegist(boolean languageRegist) {
        this.languageRegist = languageRegist;
    }

    private static boolean isExternal(String src) {
        return src.startsWith("http://") || src.startsWith("https://");
    }

}
