package com.obmerex.emp.web.jsptags;

import javax.servlet.jsp.JspException;

/**
 * 根据属性FileName返回文件的URL 同时根据需求决定是否返回语言相关的文件
 * 
 */
public class CTPFileTag extends EMPTagSupport {
    private static final long serialVersionUID = 1L;
    protected String fileName;
    protected boolean needLocale = false;

    public CTPFileTag() {
    }

    public int doStartTag() throws JspException {
        String url = getFileURL(fileName);
        if (needLocale) {
            String language = getLanguage();
            // The language suffix is inserted before the last dot in the file name, so "img/help.htm"
            // with language "en" becomes "img/help_en.htm". A file name with no dot is written
            // unchanged.
            int idx = url.lastIndexOf(".");
            if (idx > url.lastIndexOf("/")) url = url.substring(0, idx) + "_" + language + url.substring(idx);
        }
        outputContent(url);
        return EVAL_BODY_INCLUDE;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isNeedLocale() {
        return this.needLocale;
    }

    public void setNeedLocale(boolean needLocale) {
        this.needLocale = needLocale;
    }
}
