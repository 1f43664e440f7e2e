/*
 * Wraps the output of the inherited IndexedFormat in an XML element and finds that element's
 * bounds when parsing. Both format overloads write an opening tag, let the superclass write the
 * contents, then write the matching closing tag. The tag name is tagName, or the data name when
 * tagName is "*". When parsing, XMLCommon.locateTag returns the opening position and fills a
 * buffer whose text forms the closing tag searched for. extract uses this to measure the element,
 * and removeDecoration uses it to strip the element down to its inner content.
 */
package com.obmerex.emp.format.xml;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.format.EMPFormatException;
import com.obmerex.emp.format.FormatElement;
import com.obmerex.emp.format.IndexedFormat;
import com.obmerex.emp.log.EMPLog;

/**
 * IColl数据的XML Format
 */

public class XMLIndexedFormat extends IndexedFormat {

    String tagName = "*";

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }

    /**
     * Any exception from the superclass, checked or not, is logged and replaced by an
     * EMPFormatException naming the tag; the closing tag is then never written.
     */
    public void format(StringBuffer sb, DataElement dataElement) throws EMPFormatException {
        //如果没有配置tagName，使用iColl的名称作为标签的名称
        String realTagName = tagName;
        if ("*".equals(realTagName)) {
            realTagName = getDataName();
        }
        sb.append("<").append(realTagName).append(">");
        try {
            super.format(sb, dataElement);
        } catch (Exception e) {
            EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "XMLIndexedFormat format failed! Indexed <" + realTagName + "> format error! ", null);
            throw new EMPFormatException("XMLWrapFormat format failed! Indexed <" + realTagName
                + "> format error! ");
        }

        sb.append("</").append(realTagName).append(">");

    }

    /**
     * Same wrapping as above, but the contents come from the context; the error message names
     * getDataName() even when a configured tagName was used.
     */
    public void format(StringBuffer sb, Context context) throws EMPFormatException {
        //如果没有配置tagName，使用iColl的名称作为标签的名称
        String realTagName = tagName;
        if ("*".equals(realTagName)) {
            realTagName = getDataName();
        }
        sb.append("<").append(realTagName).append(">");
        try {
            super.format(sb, context);
        } catch (Exception e) {
            EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "XMLIndexedFormat format failed! Indexed <" + getDataName() + "> format error! ", null);
            throw new EMPFormatException("XMLWrapFormat format failed! Indexed <" + getDataName()
                + "> format error! ");
        }

        sb.append("</").append(realTagName).append(">");

    }

    /**
     * Returns the number of characters from offset through the '>' of the first matching closing
     * tag after the opening tag, so a nested element with the same name would end the match early.
     * A null or empty data name is rejected before any search.
     */
    public int extract(Object src, int offset) throws EMPFormatException {
        if ("".equals(getDataName()) || getDataName() == null) {
            EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "XMLIndexedFormat unformat failed! Need iColl dataName! ", null);
            throw new EMPFormatException("XMLIndexedFormat unformat failed! Need iColl dataName! ");
        }

        //开始处理tag
        StringBuffer realTagName = new StringBuffer();

        int start = XMLCommon.locateTag((String) src, offset, tagName, realTagName, getClass());
        int end = ((String) src).indexOf("</" + realTagName + ">", start);
        int closeEnd = ((String) src).indexOf(">", end);
        // end is checked as well, because indexOf with a start of -1 searches from 0 and could
        // still find a '>'.
        if (end == -1 || closeEnd == -1) {
            EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "XMLIndexedFormat unformat failed! Tag <" + realTagName + "> not found! ", null);
            throw new EMPFormatException("XMLIndexedFormat unformat failed! Tag <" + realTagName
                + "> not found! ");
        }

        return closeEnd - offset + 1;

    }

    /**
     * Strips the outer element, searching from position 0. lastIndexOf stops at the last '>'
     * before the closing tag, so trailing text is dropped: for <list><r>1</r>\n</list>, startGt is
     * 5, end is 15, endGt is 13, and the result is <r>1</r>.
     */
    public Object removeDecoration(Object src) throws EMPFormatException {
        String mySrc = src.toString();
        //开始处理tag
        StringBuffer realTagName = new StringBuffer();

        int start = XMLCommon.locateTag(mySrc, 0, tagName, realTagName, getClass());
        int startGt = mySrc.indexOf(">", start);
        int end = mySrc.indexOf("</" + realTagName + ">", startGt);
        int endGt = mySrc.lastIndexOf(">", end);

        mySrc = mySrc.substring(startGt + 1, endGt + 1);
        return mySrc;
    }

    public boolean isNeedDecorator() {
        return true;
    }

    public String toString() {
        return toString(0);
    }

    /**
     * Prints the element with its nested item format one tab deeper, then each decorator at the
     * original indent, each followed by a newline.
     */
    public String toString(int tabCount) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < tabCount; i++) {
            buf.append("\t");
        }
        buf.append("<xmlIColl dataName=\"");
        buf.append(getDataName());
        buf.append("\">\n");
        buf.append(getFormatElement().toString(tabCount + 1));
        buf.append("\n");
        for (int i = 0; i < tabCount; i++) {
            buf.append("\t");
        }
        buf.append("</xmlIColl>\n");

        for (int i = 0; i < getDecorators().size(); i++) {
            FormatElement fmt = (FormatElement) getDecorators().get(i);
            buf.append(fmt.toString(tabCount));
            buf.append("\n");
        }
        return buf.toString();
    }
    
    /**
     * The search starts at the given offset.
     */
    public int locate(Object src, int offset) throws EMPFormatException{
    	return XMLCommon.locateTag((String)src, offset, tagName, new StringBuffer(), getClass());
    }
}
