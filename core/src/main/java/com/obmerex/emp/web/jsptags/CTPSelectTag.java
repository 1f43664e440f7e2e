/*
 * Builds a group of HTML input elements, whose type comes from the type attribute, all named after
 * the bound data name, and marks as checked the option whose value equals that name's current data
 * value. optionSrc picks the source: "0" makes one input per row of a named IndexedCollection, "1"
 * parses the local itemStr list or, without it, emits one input from value and label, and any
 * other value emits a single standalone input. layout "table" wraps each option in a table row and
 * "br" follows each with a line break. The markup is gathered in a buffer and written once, so a
 * failure logs an error and writes nothing.
 */
package com.obmerex.emp.web.jsptags;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.log.EMPLog;

import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

public class CTPSelectTag extends EMPTagSupport {
    private String dataName; // 选择内容绑定的数据名称，为空时使用name

    private String dataTypeName; // 格式名称
    /**
     * Any value other than "0" or "1", including null, falls to the standalone single-input
     * branch.
     */
    private String optionSrc; // Option来源 0数据 1本地
    private String iCollName; // 数据来源IndexedCollection名称
    private String valueName; // 与数据来源IndexedCollection中取得Value对应的KeyedCollection中的元素名称
    private String descName; // 与数据来源IndexedCollection取得Desc对应的KeyedCollection中的元素名称
    /**
     * When set, a missing or failing language-specific key falls back to the plain description
     * key.
     */
    private boolean languageResouce; // 是否按当前语言取描述元素（descName_语言）
    /**
     * For example "1=Yes;0=No" gives two inputs with values 1 and 0; a token without '=' keeps the
     * whole token as the value and gets an empty label.
     */
    private String itemStr; // 本地选项的表达,value=desc形式,以分号分隔
    private String type; // 类型
    /**
     * Used together with value only when optionSrc is "1" and itemStr is null; value alone also
     * feeds the standalone branch.
     */
    private String label;
    private String value;
    /**
     * Any layout other than "table" or "br" places the options one after another with no
     * separator.
     */
    private String layout;

    public CTPSelectTag() {
    }

    public int doStartTag() throws JspException {
        try {
            JspWriter out = pageContext.getOut();
            String language = getLanguage();
            // A null dataName falls back to the tag's name, so the inputs and the checked lookup
            // both use that name.
            String selName = getDataName();
            if (selName == null) {
                selName = getName();
            }

            // The current value of the bound data, compared against each option's value to decide
            // which one is checked.
            String dataValue = getDataValue(selName);
            StringBuffer buffer = new StringBuffer();
            if ("0".equals(optionSrc)) {
                // 数据来源
                if (iCollName != null && iCollName.length() > 0) {
                    // The table element opens only when a collection name is given, so an empty
                    // name produces no markup at all for mode "0".
                    if ("table".equals(layout)) {
                        buffer.append("<table>");
                    }
                    // Without descName the value column is also shown as the label. The choice
                    // is held in a local, so the field keeps the value it was given.
                    String descKey = (descName == null) ? valueName : descName;
                    // If the element is not an IndexedCollection, or any row below is not a
                    // KeyedCollection, the ClassCastException is caught at the end and logged, and
                    // nothing is written.
                    IndexedCollection iColl = (IndexedCollection) this.getDataElement(iCollName);

                    for (int i = 0; i < iColl.size(); i++) {
                        KeyedCollection kColl = (KeyedCollection) iColl.getElementAt(i);
                        String label = null;
                        // 如果是双语言，取相应语言的key
                        if (languageResouce) {
                            try {
                                // With descKey "desc" and language "en" this reads "desc_en"; the
                                // exception is swallowed so the plain key is tried next.
                                label = (String) kColl.getDataValue(descKey + "_" + language);
                            } catch (Exception e) {
                            }
                        }
                        // Reached both when the language lookup is off and when it found nothing.
                        if (label == null) label = (String) kColl.getDataValue(descKey);

                        if ("table".equals(layout)) {
                            buffer.append("<tr><td>");
                        }
                        buffer.append("<input name=\"");
                        buffer.append(selName);
                        buffer.append("\" value=\"");
                        // Only the emitted attribute is escaped; the checked test below compares
                        // the raw value, so a value such as a&b still matches its data value.
                        buffer.append(escapeHtml(kColl.getDataValue(valueName)));
                        buffer.append("\" ");
                        // dataValue is a String, so a row value of another type never equals it
                        // and is never checked.
                        if (dataValue != null && dataValue.equals(kColl.getDataValue(valueName)))
                            buffer.append(" checked=\"true\" ");
                        buffer.append("type=\"");
                        buffer.append(this.type);
                        buffer.append("\" ");
                        if (CSSClass != null) {
                            buffer.append("class=\"");
                            buffer.append(CSSClass);
                            buffer.append("\" ");
                        }
                        if (customAttr != null) buffer.append(customAttr);
                        buffer.append(">");

                        // Formatting by dataTypeName happens before escaping, so characters
                        // produced by the formatter are escaped too.
                        if (dataTypeName != null) {
                            buffer.append(escapeHtml(formatValue(label, dataTypeName)));
                        } else {
                            buffer.append(escapeHtml(label));
                        }
                        if ("table".equals(layout)) {
                            buffer.append("</td></tr>");
                        } else if ("br".equals(layout)) {
                            buffer.append("<br>");
                        }
                    }
                    if ("table".equals(layout)) {
                        buffer.append("</table>");
                    }
                }
            } else if ("1".equals(optionSrc)) {

                if (itemStr != null) {
                    // StringTokenizer drops empty tokens, so "a=1;;b=2" yields two options, not
                    // three.
                    StringTokenizer token = new StringTokenizer(itemStr, ";");
                    int idx = 0, i = 0;
                    String lStr = null, aValue, label = "";
                    if ("table".equals(layout)) {
                        buffer.append("<table>");
                    }
                    while (token.hasMoreElements()) {
                        aValue = token.nextToken();
                        // The split is at the first '=' only, so "k=a=b" gives value "k" and label
                        // "a=b".
                        idx = aValue.indexOf('=');
                        if (idx != -1) {
                            lStr = aValue;
                            aValue = aValue.substring(0, idx);
                            label = lStr.substring(idx + 1); // 留待语言资源处理
                        } else {
                            label = "";
                        }
                        if ("table".equals(layout)) {
                            buffer.append("<tr><td>");
                        }
                        buffer.append("<input name=\"");
                        buffer.append(selName);
                        i++;
                        buffer.append("\" value=\"");
                        buffer.append(aValue);
                        buffer.append("\" ");
                        // Calling equals on the option value makes a null dataValue simply leave
                        // every option unchecked.
                        if (aValue.equals(dataValue)) buffer.append(" checked=\"true\" ");
                        buffer.append(" type=\"");
                        buffer.append(this.type);
                        buffer.append("\" ");
                        if (CSSClass != null) {
                            buffer.append("class=\"");
                            buffer.append(CSSClass);
                            buffer.append("\" ");
                        }
                        if (customAttr != null) buffer.append(customAttr);
                        buffer.append(">");
                        // The text after '=' is treated as a resource key and resolved here before
                        // being appended.
                        label = super.getResourceValue(label);
                        buffer.append(label);
                        if ("table".equals(layout)) {
                            buffer.append("</td></tr>");
                        } else if ("br".equals(layout)) {
                            buffer.append("<br>");
                        }
                    }
                    if ("table".equals(layout)) {
                        buffer.append("</table>");
                    }
                } else {
                    // This single-input form writes no checked attribute, whatever the current
                    // data value is.
                    buffer.append("<input name=\"");
                    buffer.append(selName);
                    buffer.append("\" value=\"");
                    buffer.append(value);
                    buffer.append("\" type=\"");
                    buffer.append(type);
                    buffer.append("\" ");
                    if (CSSClass != null) {
                        buffer.append("class=\"");
                        buffer.append(CSSClass);
                        buffer.append("\" ");
                    }
                    if (customAttr != null) buffer.append(customAttr);
                    buffer.append(">");
                    // The resolved text is stored back into the label field, so getLabel returns
                    // the resolved text afterwards.
                    this.label = super.getResourceValue(this.label);
                    buffer.append(this.label);
                }
            } else {
                // 单独的独立的输入
                buffer.append("<input name=\"");
                buffer.append(selName);
                buffer.append("\" value=\"");
                buffer.append(this.value);
                buffer.append("\" TYPE=\"");
                buffer.append(this.type);
                buffer.append("\" ");
                if (CSSClass != null) {
                    buffer.append("class=\"");
                    buffer.append(CSSClass);
                    buffer.append("\" ");
                }
                if (customAttr != null) buffer.append(customAttr);
                // Checked only when the value attribute equals the current data value; a null
                // value attribute is never checked.
                if (value != null && value.equals(dataValue)) buffer.append(" checked=true ");
                buffer.append(">");
            }
            // The one write at the end means an exception anywhere above leaves the page without
            // any partial select markup.
            out.write(buffer.toString());
        } catch (Exception e) {
            // The error is logged under the taglib category and the body is still evaluated.
            EMPLog.log(EMPConstance.EMP_TAGLIB, EMPLog.ERROR, 0, "Failed in CTPSelectTag: ", e);
        }
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Replaces the five HTML-special characters with entities. For example, a<b & "c" becomes
     * a&lt;b &amp; &quot;c&quot;. A null input becomes the text "null" through String.valueOf.
     */
    private static String escapeHtml(Object value) {
        String str = String.valueOf(value);
        // The buffer starts at the input length and grows as entities lengthen the text.
        StringBuffer sb = new StringBuffer(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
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

    /**
     * pattern is another name for dataTypeName: both getters and both setters use the same field.
     */
    public String getPattern() {
        return dataTypeName;
    }

    public void setPattern(String string) {
        dataTypeName = string;
    }

    public void setDataTypeName(String value) {
        dataTypeName = value;
    }

    public String getDataTypeName() {
        return dataTypeName;
    }

    public String getDescName() {
        return descName;
    }

    public void setDescName(String string) {
        descName = string;
    }

    public String getICollName() {
        return iCollName;
    }

    /**
     * setiCollName and setCollName both set iCollName, so either attribute name selects the source
     * collection.
     */
    public void setiCollName(String collName) {
        iCollName = collName;
    }

    public void setCollName(String value) {
        iCollName = value;
    }

    public String getValueName() {
        return valueName;
    }

    public void setValueName(String string) {
        valueName = string;
    }

    public boolean isLanguageResouce() {
        return languageResouce;
    }

    public String getOptionSrc() {
        return optionSrc;
    }

    public void setOptionSrc(String string) {
        optionSrc = string;
    }

    public void setLanguageResouce(boolean b) {
        languageResouce = b;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String string) {
        label = string;
    }

    public String getType() {
        return type;
    }

    public void setType(String string) {
        type = string;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String string) {
        value = string;
    }

    public String getItemStr() {
        return itemStr;
    }

    public void setItemStr(String string) {
        itemStr = string;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String string) {
        layout = string;
    }
}
