/*
 * Writes a paging bar for a list form. doStartTag reads recordSize, maxLine and currentPage from
 * the data context, derives the page count and applies custom button and label texts. It then
 * writes hidden fields carrying the paging state, first/previous buttons, a window of clickable
 * page numbers, next/last buttons, the enquiry and jump labels, a Go button and a turnPage script.
 * Buttons and page numbers call turnPage, which checks the page, stores it in the form's
 * targetPage field and submits the named form, using a partial refresh when the enclosing form tag
 * is a layout-content form. Values computed in doStartTag stay in the fields and feed the helper
 * methods.
 */
package com.obmerex.emp.web.jsptags;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

public class CopyOfEMPPageIndexTag extends EMPTagSupport {

    // 定义跳转页数据项的名称

    String[] dataNames = {"firstKey", "lastKey", "pageMode", "recordSize", "currentPage", "targetPage"};

    // 内部定义数据成员
    // 提交的表单名字，在跳转时需要用该名字获取输入域来获取跳转的目标页号
    String submitFormName = null;

    // 在跳转页号前用来提示查询信息的标签
    String enquiryPageLabel = null;

    // 用来提示跳转页码对应的文本框前面的内容
    String jumpPageLabel = null;

    // 输出"上一页" 和 "下一页" 的名字
    String previous_next = null;

    // 输出"首页" 和 "末页" 的名字
    String first_last = null;

    // 定义"上一页" 和 "下一页" 的数据项名字
    String previousButton = "previous";
    String nextButton = "next";

    // 定义"首页" 和 "末页" 的数据项名字
    String toFirstButton = "toFirst";
    String toLastButton = "toLast";

    // 总记录数
    int recordSize = 0;

    // 一页中显示的最大项是数
    int maxLine = 1;

    // 总页数
    int totalPage = 1;

    // 当前页号
    int currentPage = 0;

    // 一次开关显示的最大翻页页号的数目
    int maxPageNum = 1;

    // 开始页号，结束页号
    int startPage = 1;
    int endPage = 1;

    // 父标签
    private EMPFormTag form;

    /**
     * The form reference is reset on each call and kept only when the direct parent is an
     * EMPFormTag; creatJavaSricpt reads it to choose partial-refresh submission.
     */
    public void setParent(Tag tag) {
        super.setParent(tag);
        form = null;
        if (tag instanceof EMPFormTag) form = (EMPFormTag) tag;
    }

    public int doStartTag() throws JspException {

        JspWriter out = pageContext.getOut();
        StringBuffer buffer = new StringBuffer();
        try {
            // 处理新考入的数据, 总页数定为当前总记录数和一页显示的记录数来计算
            // 总页数最小为 1
            String sizeStr = this.getDataValue("recordSize");
            // A blank or missing data item keeps the field's current value, so defaults and values
            // left from an earlier use of this instance stay in effect; a non-numeric value throws
            // NumberFormatException out of doStartTag.
            if (sizeStr != null && sizeStr.trim().length() != 0) {
                recordSize = Integer.parseInt(sizeStr);
            }

            String maxLineStr = this.getDataValue("maxLine");
            if (maxLineStr != null && maxLineStr.trim().length() != 0) {
                maxLine = Integer.parseInt(maxLineStr);
            }

            String curPageStr = this.getDataValue("currentPage");
            if (curPageStr != null && curPageStr.trim().length() != 0) {
                currentPage = Integer.parseInt(curPageStr);
            }

            // Ceiling division: 25 records with maxLine 10 give 25/10 = 2, and since 25 > 20 the
            // count becomes 3; 0 records give 0 pages.
            totalPage = recordSize / maxLine;
            if (recordSize > totalPage * maxLine) {
                totalPage++;
            }

            // 解析按钮名字
            parseButtonName();

            // 解析页面提示标签
            parsePageLabel();

            // 输出隐含域(保存翻页时的查询项内容以及当前查询的页码等参数), 目标页号除外
            for (int i = 0; i < dataNames.length - 1; i++) {
                // Each hidden value is HTML-escaped, and a null data value produces no VALUE
                // attribute.
                buffer = creatInputField(dataNames[i], "hidden", escapeHtml(this.getDataValue(dataNames[i])), 5);// 控件名称，隐含域默认的size为5
                out.write(buffer.toString());
            }

            // 首页，上一页
            if (currentPage > 1) {
                buffer = creatInputField("toFirst", "button", toFirstButton, 5);
                out.write(buffer.toString());

                buffer = creatInputField("previous", "button", previousButton, 5);
                out.write(buffer.toString());
            }

            // 处理页面范围
            startPage = ((currentPage - 1) / maxPageNum) * maxPageNum + 1;
            startPage = startPage == 0 ? 1 : startPage;

            endPage = startPage + maxPageNum - 1;
            if (endPage > totalPage) {
                endPage = totalPage;
            }

            // 遍历页面的范围，输出页码列表
            for (int i = startPage; i <= endPage; i++) {
                buffer = creatSpanFiled(i);
                out.write(buffer.toString());
            }

            // 下一页，尾页
            if (currentPage < totalPage) {
                buffer = creatInputField("next", "button", nextButton, 5);
                out.write(buffer.toString());

                buffer = creatInputField("toLast", "button", toLastButton, 5);
                out.write(buffer.toString());
            }

            // 输出查询页面
            buffer = new StringBuffer((enquiryPageLabel == null ? "" : enquiryPageLabel) + "\r\n");
            out.write(buffer.toString());

            // 指定跳转页面
            if (jumpPageLabel != null) {
                out.write(jumpPageLabel);
            }

            // The Go button reads the targetPage text field, which exists only when jumpPageLabel
            // contains #targetPage;.
            buffer = creatInputField("jump", "button", "Go", 5);
            out.write(buffer.toString());

            buffer = creatJavaSricpt();
            out.write(buffer.toString());

        } catch (IOException e) {
            // 忽略
        }
        return EVAL_BODY_INCLUDE;
    }

    /**
     * 用来创建一个输入域，用来创建invisible隐含数据域和上一页下一页等跳转按钮
     * 
     * @param dataName: 控件名称
     * @param type：隐含数据域(Hidden)，按钮(button)
     * @param value：隐含数据域值，按钮显示的值
     * @param size:控件的size属性
     * @return 返回隐含数据和按钮控件字符串
     */
    private StringBuffer creatInputField(String dataName, String type, String value, int size) {

        StringBuffer buffer = new StringBuffer("<INPUT ");
        if (dataName != null && dataName.trim().length() != 0) {
            buffer.append("NAME=\"");
            buffer.append(dataName);
            buffer.append("\" ");
        }
        buffer.append("TYPE=\"");
        buffer.append(type);
        buffer.append("\" ");
        if (value != null && value.trim().length() != 0) {
            buffer.append("VALUE=\"");
            buffer.append(value);
            buffer.append("\" ");
        }
        buffer.append("SIZE=\"");
        buffer.append(size);
        buffer.append("\" ");

        // 按钮添加跳转方法
        if ("button".equals(type) && currentPage != 0) {
            int targetPage = currentPage;

            if ("previous".equals(dataName)) {
                buffer.append("onclick=\"turnPage(" + (--targetPage) + ")\"");
            }
            else if ("next".equals(dataName)) {
                buffer.append("onclick=\"turnPage(" + (++targetPage) + ")\"");
            }
            else if ("jump".equals(dataName)) {
                buffer.append("onclick=\"turnPage(document." + submitFormName + ".targetPage.value)\"");
            }
            else if ("toFirst".equals(dataName)) {
                buffer.append("onclick=\"turnPage(1)\"");
            }
            else if ("toLast".equals(dataName)) {
                buffer.append("onclick=\"turnPage(" + totalPage + ")\"");
            }
        }

        buffer.append("/>\r\n");
        return buffer;
    }

    /**
     * 用来建立跳转的页码
     * 
     * @param pageIdx:跳转页码
     * @return 返回跳转页码字符串
     */
    private StringBuffer creatSpanFiled(int pageIdx) {

        StringBuffer buffer = new StringBuffer("<SPAN ");
        // The current page is shown in red with no handler; every other number calls turnPage with
        // its own page.
        if (pageIdx != currentPage) {
            buffer.append("style=\"cursor:pointer;\" ");
            buffer.append("onclick=\"turnPage(" + pageIdx + ")\"");
        }
        else {
            buffer.append("style=\"color:red\"");// 将当前页码字体设为红色
        }
        buffer.append(">");
        buffer.append(pageIdx);
        buffer.append("</SPAN>\r\n");
        return buffer;
    }

    /**
     * 在显示页码跳转处理前，加入相关JavaScript校验函数
     * 
     * @return 返回跳转JavaScript脚本函数字符串
     */
    private StringBuffer creatJavaSricpt() {

        StringBuffer buffer = new StringBuffer("<script language=\"JavaScript\" type=\"text/JavaScript\">\r\n");
        buffer.append("<!--\r\n");// HTML注释开始
        buffer.append("function turnPage(targetPage)\r\n{\r\n");
        buffer.append("var isInteger = RegExp(/^[0-9]+$/);\r\n");
        // The generated check needs all digits, a value from 1 to totalPage and a page other than
        // the current one, or it shows an alert. Both bounds are written into the script as
        // numbers when the page is rendered.
        buffer.append("if(isInteger.test(targetPage) && parseInt(targetPage)>0 && parseInt(targetPage)<="
                + totalPage + " && parseInt(targetPage)!=" + currentPage + ")\r\n{\r\n");
        // The script writes into the form's targetPage element, so the form named submitFormName
        // must contain one.
        buffer
                .append("document." + submitFormName + ".targetPage.value=targetPage;\r\n");
        // 提交form(是否要局部刷新)
        if (form != null && form.isLayoutContent()) {
            buffer.append("var submitform = document." + submitFormName + ";\r\n");
            buffer.append("submitTheForm(submitform,'");
            String contentDivId = form.getContentDivId();
            if (contentDivId == null) {
                contentDivId = super.getContentDivId();// 取全局层名称
            }
            buffer.append(contentDivId);
            buffer.append("');\r\n");
        }
        else {
            buffer.append("var submitform = document.").append(submitFormName).append(";\r\n");
            buffer.append("submitform.submit();\r\n");
        }
        buffer.append("}\r\n");
        buffer.append("else\r\n{\r\n");
        buffer.append("alert(\"Error PageNum!\");");
        buffer.append("}\r\n");
        buffer.append("return;\r\n}\r\n");
        buffer.append("-->\r\n");// HTML 注释结束
        buffer.append("</script>\r\n");
        return buffer;
    }

    /**
     * 用来解析按钮的名称, 支持自定义，根据传递的参数值进行显示
     * 
     */
    private void parseButtonName() {
        // 处理"首页","尾页"的名字显示
        if (first_last != null && first_last.trim().length() != 0) {
            int idx = first_last.indexOf(";");
            int length = first_last.length();
            // The text is split at the first ';', which needs text on both sides: "Home;End" sets
            // both captions, while "Home;" or ";End" keeps the defaults.
            if (idx > 0 && idx < length - 1) {
                toFirstButton = first_last.substring(0, idx);
                toLastButton = first_last.substring(idx + 1);
            }
        }

        // 处理"上一页","下一页"的名字显示
        if (previous_next != null && previous_next.trim().length() != 0) {
            int idx = previous_next.indexOf(";");
            int length = previous_next.length();
            if (idx > 0 && idx < length - 1) {
                previousButton = previous_next.substring(0, idx);
                nextButton = previous_next.substring(idx + 1);
            }
        }
    }

    /**
     * 用来解析页码相关的标签
     * 
     */
    private void parsePageLabel() {

        // 解析查询提示标签
        if (enquiryPageLabel != null && enquiryPageLabel.trim().length() != 0) {
            // Placeholders have the form #name;, so "Page #currentPage; of #totalPage;" becomes
            // "Page 3 of 7". The label field is overwritten with the result, so its placeholders
            // are gone after the first call on this instance.
            enquiryPageLabel = parsePageLabel(enquiryPageLabel, "currentPage", String.valueOf(currentPage));
            enquiryPageLabel = parsePageLabel(enquiryPageLabel, "totalPage", String.valueOf(totalPage));
            enquiryPageLabel = parsePageLabel(enquiryPageLabel, "recordSize", String.valueOf(recordSize));
            enquiryPageLabel = parsePageLabel(enquiryPageLabel, "maxLine", String.valueOf(maxLine));
        }

        // 解析 jumpPageLabel
        if (jumpPageLabel != null && jumpPageLabel.trim().length() != 0) {
            // The jump label's #targetPage; is replaced with a size-2 text input named targetPage,
            // which turnPage and the Go button rely on.
            StringBuffer buffer = creatInputField("targetPage", "text", null, 2);
            jumpPageLabel = parsePageLabel(jumpPageLabel, "targetPage", buffer.toString());
        }
    }

    /**
     * 函数用来解析提示标签生成的实际字符串 根据#+pageLabel+";"找到标记提示字符串。
     * 
     * @param str：原始字符串
     * @param sign:页面标记
     * @param s:对应当前页面的数据
     * @return 带有页面信息的字符串
     */
    private String parsePageLabel(String str, String sign, String s) {

        // 向特定的位置插入字符串
        // 得到"#"+String+";"的位置
        int idx = str.indexOf("#" + sign + ";");
        // Only the first occurrence is replaced; a label without the marker is returned unchanged.
        if (idx < 0) return str;

        String frontStr = str.substring(0, idx);
        // Skips the marker itself: sign.length() characters plus 2 for the '#' and the ';'.
        String behindStr = str.substring(idx + sign.length() + 2);
        StringBuffer buffer = new StringBuffer(frontStr);
        // 插入标记号中间字符串
        buffer.append(s);
        // 添加后一部分字符串
        buffer.append(behindStr);
        return buffer.toString();
    }

    private static String escapeHtml(String s) {
        // Null in gives null out, which creatInputField treats as having no VALUE attribute.
        if (s == null) return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public void setMaxPageNum(String maxPageIdxNum) {
        // Parsed when the attribute is set, so a non-numeric value throws NumberFormatException
        // from this setter.
        maxPageNum = Integer.parseInt(maxPageIdxNum);
    }

    public void setSubmitFormName(String submitFormName) {
        this.submitFormName = submitFormName;
    }

    public void setEnquiryPageLabel(String enquiryPageLabel) {
        this.enquiryPageLabel = enquiryPageLabel;
    }

    public void setFirst_last(String first_last) {
        this.first_last = first_last;
    }

    public void setJumpPageLabel(String jumpPageLabel) {
        this.jumpPageLabel = jumpPageLabel;
    }

    public void setPrevious_next(String previous_next) {
        this.previous_next = previous_next;
    }

    public void setMaxLine(String line) {
        this.maxLine = Integer.parseInt(line);
    }
}
