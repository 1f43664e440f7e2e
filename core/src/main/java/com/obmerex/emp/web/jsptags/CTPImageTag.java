package com.obmerex.emp.web.jsptags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

public class CTPImageTag extends EMPTagSupport {
    // 标签属性
    private String src; // 图片地址，包含.do时调用getGetURL，以http://开头时直接使用，否则调用getFileURL取得访问地址
    private String alt; // describing text for the image if it cannot be displayed
    private String fileName; // 文件名
    private boolean needLocale = false; // 是否嵌入当前语言名缩写在文件名中，只对相对地址图片生效

    public CTPImageTag() {
    }

    public int doStartTag() throws JspException {
        try {
            // 将所有属性输出到目标Writer
            StringBuffer buf = new StringBuffer();
            JspWriter out = pageContext.getOut();
            buf.append("<img src=\"");
            if (src.indexOf(".do") != -1) {// 认为是服务地址，调用getGetURL取得到访问地址
                String urlStr = super.getGetURL(src);
                buf.append(urlStr);
            } else if (src.startsWith("http://")) { // 是完整访问地址
                buf.append(src);
            } else { // 是文件名，多用于需要多语种环境的图片
                StringBuffer urlStr = new StringBuffer(super.getFileURL(src));
                if (needLocale) {
                    String language = getLanguage();
                    // The language suffix goes before the last dot of the file name, so
                    // "pic/ok.gif" with "zh" becomes "pic/ok_zh.gif". A file name with no dot gets no
                    // suffix.
                    int t = urlStr.lastIndexOf(".");
                    if (t > urlStr.lastIndexOf("/")) urlStr.insert(t, "_" + language);
                }
                buf.append(urlStr);
            }
            buf.append("\" ");
            // 组装标签内通用属性
            if (name != null) {
                buf.append("name=\"");
                buf.append(name);
                buf.append("\" ");
            }
            if (alt != null) {
                buf.append("alt=\"");
                buf.append(super.getResourceValue(alt));
                buf.append("\" ");
            }
            if (customAttr != null) {
                buf.append(customAttr);
            }
            buf.append("/>");
            // The tag is written in one call only after it is fully built, so an exception
            // earlier, such as a null src, leaves no partial img element in the page.
            out.write(buf.toString());
        } catch (Exception e) {
            // 如果因为任何原因，无法获取对应的属性，输出一个空串
        }
        return EVAL_BODY_INCLUDE;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getAlt() {
        return alt;
    }

    public void setAlt(String string) {
        alt = string;
    }

    /**
     * @return Returns the needLocale.
     */
    public boolean isNeedLocale() {
        return needLocale;
    }

    /**
     * @param needLocale
     *        The needLocale to set.
     */
    public void setNeedLocale(boolean needLocale) {
        this.needLocale = needLocale;
    }
}
