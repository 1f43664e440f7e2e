/*
 * Writes one data value as HTML-escaped text into the JSP page. doStartTag finds the value by name
 * in the data context, or failing that in a request attribute. It can then swap the value for a
 * display description, taken from a matching row of the collection named by mapCollName or from a
 * language-suffixed data item. The result is formatted by its type name, escaped by escapeHtml and
 * written, wrapped in a label element when the client type is kjava.
 */
package com.obmerex.emp.web.jsptags;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.log.EMPLog;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

public class CTPTextTag extends EMPTagSupport {

    /**
     * 输出数据项存储的名称
     */
    private String dataName;

    /**
     * 数据项格式定义名称
     */
    private String dataType;

    private String mapCollName;

    private String mapValueName;

    private String mapDescName;

    public int doStartTag() throws JspException {

        try {

            JspWriter out = pageContext.getOut();
            String dataName = this.getDataName();

            // An explicitly set type name wins; otherwise the type is looked up from the data
            // name, and it may still be null when it reaches formatValue.
            String dataTypeName = this.getDataTypeName();
            if (dataTypeName == null) {
                dataTypeName = getDataTypeName(dataName);// 获取数据的类型名字，可能是类型为空
            }

            // 现在获得数据名称对应的数据。
            String value = getDataValue(dataName);// 根据数据名称获取提交的值，未对其语言做处理。

            // 判断 dataName 对应的值是否为空
            if (value == null) {
                // Falls back to a request attribute of the same name, so a value put on the
                // request by servlet code can also be shown.
                value = (String) pageContext.getRequest().getAttribute(dataName);
            }

            // 查看是否存在 mapCollName 的扩展
            if (mapCollName != null) {
                // Any failure in this lookup, such as a missing collection or a failed cast, is
                // swallowed and leaves value as it was, so the raw code is printed.
                try {
                    IndexedCollection iColl = (IndexedCollection) getDataElement(mapCollName);
                    for (int i = 0; i < iColl.size(); i++) {
                        KeyedCollection kColl = (KeyedCollection) iColl.getElementAt(i);
                        String aValue = (String) kColl.getDataValue(mapValueName);
                        // Linear scan where the first row whose mapValueName field equals the
                        // value supplies the description: value "1" matching a row whose code
                        // field is "1" shows that row's description. With no matching row the
                        // value stays unchanged.
                        if (aValue.equals(value)) {
                            String realValue = null;
                            try {
                                // The language-specific field mapDescName_<language> is tried
                                // first in its own try block, so if that lookup throws, the
                                // fallback to the plain mapDescName field still runs.
                                realValue = (String) kColl.getDataValue(mapDescName + "_" + getLanguage());
                            } catch (Exception e) {
                            }
                            if (realValue == null) realValue = (String) kColl.getDataValue(mapDescName);
                            value = realValue;
                            break;
                        }
                    }
                } catch (Exception e) {
                }
            }
            else {
                // 特殊处理, 自动查找数据字典的多语言
                try {
                    // Without a mapping collection, an item named dataName_<language> replaces the
                    // value only when it is non-empty, so a blank translation keeps the original
                    // text.
                    String realValue = getDataValue(dataName + "_" + getLanguage());
                    if (realValue != null && realValue.length() > 0) {
                        value = realValue;
                    }
                } catch (Exception e) {
                }
            }

            if (value != null) {
                value = this.formatValue(value, dataTypeName);// 对该值进行格式化处理
                if (value != null) {
                    // Escaping runs after formatting, so characters added by the formatter are
                    // escaped too, and the text is valid both as element content and inside the
                    // quoted text attribute below.
                    value = escapeHtml(value);
                    if ("kjava".equals(this.cltType)) {
                        out.write("<label text=\"");
                        out.write(value);
                        out.write("\"/>");
                    }
                    else {
                        out.write(value);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only logged at DEBUG level and nothing more is written; the tag still
            // returns EVAL_BODY_INCLUDE so the page carries on.
            EMPLog.log(EMPConstance.EMP_TAGLIB, EMPLog.DEBUG, 0, "TaglibError:", e);
        }
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Replaces the five HTML-special characters with entities, for example a<b becomes a&lt;b; the
     * caller only passes a non-null string.
     */
    private static String escapeHtml(String s) {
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

    public String getDataName() {
        return dataName;
    }

    public void setDataName(String dataName) {
        this.dataName = dataName;
    }

    public String getDataTypeName() {
        return dataType;
    }

    public void setDataTypeName(String pattern) {
        this.dataType = pattern;
    }

    public String getMapCollName() {
        return mapCollName;
    }

    public void setMapCollName(String mapCollName) {
        this.mapCollName = mapCollName;
    }

    public String getMapDescName() {
        return mapDescName;
    }

    public void setMapDescName(String mapDescName) {
        this.mapDescName = mapDescName;
    }

    public String getMapValueName() {
        return mapValueName;
    }

    public void setMapValueName(String mapValueName) {
        this.mapValueName = mapValueName;
    }
}
