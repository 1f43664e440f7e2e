/*
 * Writes an HTML or WML anchor for a configured link. doStartTag resolves the localized label and
 * the GET URL, then replaces $name placeholders in the URL with escaped data values. For the wml
 * client type it hands off to doWMLClient, which writes a plain anchor with & escaped. The HTML
 * path picks the link form from target and contentDivId: an AJAX div update, a normal click,
 * parent-window navigation or a new window. It then adds the CSS class and shows either an image,
 * optionally localized by file name, or the label text. Failures are logged to the servlet
 * context.
 */
package com.obmerex.emp.web.jsptags;

import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

public class CTPURLTag extends EMPTagSupport {

    // 属性定义

    private String label;

    private String href;// url

    private String target;

    private boolean isLayoutContent = false;

    private String contentDivId = null;

    private boolean needLocale = false;

    private String imageFile;

    public int doStartTag() throws JspException {

        try {
            if ("wml".equals(cltType)) {
                doWMLClient();
                return EVAL_BODY_INCLUDE;
            }
            // 获取属性值
            String contentDivId = this.contentDivId;

            JspWriter out = pageContext.getOut();

            StringBuffer buffer = new StringBuffer();

            // 获取实际的属性值
            String label = super.getResourceValue(this.label);
            String href = this.getGetURL(this.href);

            buffer.append("<a ");
            String hrefStr = href;

            // 解析href, 处理属性值
            int idx = href.indexOf("$");
            if (idx != -1) {
                StringBuffer strBuf = new StringBuffer();
                StringTokenizer token = new StringTokenizer(href, "$");
                if (token.hasMoreTokens()) {
                    strBuf.append(token.nextToken());
                }
                while (token.hasMoreTokens()) {
                    String name = token.nextToken();
                    idx = name.indexOf("&");
                    if (idx != -1) {
                        String aName = name.substring(0, idx);
                        // Only the name part is looked up; the rest of the token from & onward is
                        // copied literally.
                        strBuf.append(escapeUrlValue(this.getDataValue(aName)));
                        strBuf.append(name.substring(idx));
                    }
                    else {
                        strBuf.append(escapeUrlValue(this.getDataValue(name)));
                    }
                }
                hrefStr = strBuf.toString();
            }

            // 设置target 属性
            if (this.target == null) {
                if (contentDivId != null) {// 需要执行 AJAX 操作,将响应的返回内容放到页面某一指定区域
                    buffer.append("href=# onClick=\"javascript:updateDivContent('");
                    buffer.append(hrefStr);
                    buffer.append("',  '");
                    buffer.append(contentDivId);
                    buffer.append("', 'text')\"  ");
                }
                else {// 不需要执行ajax操作就是普通的连接
                    buffer.append("href=\"");
                    buffer.append(hrefStr);

                    buffer.append("\" onClick=\"return clickHref(this);\" ");
                }
            }
            else if ("parent".equals(target)) {
                buffer.append("href=# onclick=\"window.parent.location='");
                buffer.append(hrefStr);
                buffer.append("';\" ");
            }
            else if ("newwin".equals(target)) {// 新窗口打开
                buffer.append("href=\"");
                buffer.append(hrefStr);
                buffer.append("\" target=\"");
                buffer.append(target);
                buffer.append("\" ");
            }

            // 设置css 级联样式
            if (this.CSSClass != null) {
                buffer.append("class=\"");
                buffer.append(this.CSSClass);
                buffer.append("\"");
            }

            buffer.append(">");

            // 若存在图片配置， 则 label 采用图片显示， 否则采用文本显示
            if (this.imageFile != null) {// 显示图片

                buffer.append("<IMG SRC=\"");
                // With language "en", "img/ok.gif" becomes "img/ok_en.gif". The last dot must come
                // after the last slash, so a name with no extension, such as "img.v2/ok", is left
                // unchanged.
                StringBuffer urlStr = new StringBuffer(super.getFileURL(imageFile));

                if (needLocale) {
                    String language = this.getLanguage();
                    // 在文件名最后一个"."之前插入 "_" + language
                    int t = urlStr.lastIndexOf(".");
                    if (t > urlStr.lastIndexOf("/")) {
                        urlStr.insert(t, "_" + language);
                    }
                }

                buffer.append(urlStr);
                buffer.append("\"/>");
            }
            else {// 文本显示

                buffer.append(label);
            }
            buffer.append("</a>");

            out.write(buffer.toString());
        } catch (Exception e) {// 解析异常 记录日志
            pageContext.getServletContext().log("CTPURLTag: failed to write link", e);
        }
        return EVAL_BODY_INCLUDE;
    }// end doStartTag

    /**
     * 输出 wml的 href 字符串
     * 
     * @exception JspException if a JSP exception has occurred
     */
    public void doWMLClient() throws JspException {
        try {

            // 获取JSP容器输出
            JspWriter out = pageContext.getOut();

            // 输出HTML的 ANCHOR 内容
            StringBuffer buffer = new StringBuffer();

            // 获取属性
            String label = super.getResourceValue(this.label);
            String href = this.getGetURL(this.href);

            // 输出href
            buffer.append("<a ");

            String hrefStr = href;

            // 解析href, 处理属性值
            int idx = href.indexOf("$");
            if (idx != -1) {
                StringBuffer strBuf = new StringBuffer();
                StringTokenizer token = new StringTokenizer(href, "$");
                if (token.hasMoreTokens()) {
                    strBuf.append(token.nextToken());
                }
                while (token.hasMoreTokens()) {
                    String name = token.nextToken();
                    idx = name.indexOf("&");
                    if (idx != -1) {
                        String aName = name.substring(0, idx);
                        strBuf.append(escapeUrlValue(this.getDataValue(aName)));
                        strBuf.append(name.substring(idx));
                    }
                    else {
                        strBuf.append(escapeUrlValue(this.getDataValue(name)));
                    }
                }
                hrefStr = strBuf.toString();
            }

            buffer.append("href=\"");
            // WML requires & inside attributes to be written as &amp;, so the expanded URL is
            // escaped here; the target, AJAX, CSS and image options of the HTML path do not apply
            // to WML.
            buffer.append(this.replaceAll(hrefStr, "&", "&amp;"));
            buffer.append("\" ");
            buffer.append(">");

            buffer.append(label);
            buffer.append("</a>");

            out.write(buffer.toString());
        } catch (Exception e) {// 解析异常 记录日志
            pageContext.getServletContext().log("CTPURLTag: failed to write WML link", e);
        }
    }

    /**
     * Percent-encodes quote, apostrophe, angle brackets and backslash so a data value cannot close
     * the quoted href or onClick string; other characters, including & and spaces, pass through. A
     * null value becomes the text "null" through String.valueOf.
     */
    private static String escapeUrlValue(Object value) {
        String s = String.valueOf(value);
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"': sb.append("%22"); break;
            case '\'': sb.append("%27"); break;
            case '<': sb.append("%3C"); break;
            case '>': sb.append("%3E"); break;
            case '\\': sb.append("%5C"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // 定义访问器方法

    public String getImageFile() {
        return imageFile;
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setContentDivId(String contentDivId) {
        this.contentDivId = contentDivId;
    }

    public boolean isLayoutContent() {
        return isLayoutContent;
    }

    /**
     * Both this setter and setLayoutContent write the same flag, so either attribute spelling sets
     * isLayoutContent.
     */
    public void setIsLayoutContent(boolean value) {
        this.isLayoutContent = value;
    }

    public void setLayoutContent(boolean isLayoutContent) {
        this.isLayoutContent = isLayoutContent;
    }

    public boolean isNeedLocale() {
        return needLocale;
    }

    public void setNeedLocale(boolean needLocale) {
        this.needLocale = needLocale;
    }
}
