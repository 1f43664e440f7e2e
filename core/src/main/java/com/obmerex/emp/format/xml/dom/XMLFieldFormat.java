/*
 * Maps one DataField of a KeyedCollection to a single text element and back. formatContent reads
 * the field, using dftValue through getValue when the field is null, and picks an output form from
 * whichever null, empty or existence check applies. unformatContent reads the first child value of
 * the matching element and writes the field according to the empty or existence check. For every
 * check, this format's code wins, then the XMLConfig code, then a built-in default.
 */
package com.obmerex.emp.format.xml.dom;

import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.data.InvalidArgumentException;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.data.ObjectNotFoundException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML与普通DataField的映射
 * 
 *  
 */
public class XMLFieldFormat extends XMLAbstractFormat {

    /**
     * getValue substitutes this when the field's value is null, so a null field with a default is
     * handled as if it held that value.
     */
    private String dftValue;

    /**
     * 将KeyedCollection里的数据域dataName格式化为XML字符串: 1.如果找到dataField,取dataField的值;
     * a)如果值为null, checkNull为异常检查机制里的空值检查机制; b)如果值为"", checkEmpty为异常检查机制里的空值检查机制; 2.
     * 如果找不到dataField, checkExist为异常检查机制里的存在检查机制
     * 
     * checkNull, checkEmpty, checkExist为0~4的数字,0代表CHECK_EMPTY,1代表
     * CHECK_THROW_EXCEPTION,2代表CHECK_NULL, 3代表CHECK_IGNORE,4代表CHECK_EMPTY_ELEMENT_TAG
     * 
     * 返回的XML字符串格式如下: <报文标签>报文内容</报文标签>
     * 
     * @throws EMPException
     */
    public String formatContent(XMLConfig config, String xmlTagName,
            String kCollDataName, String xmlTagPath, KeyedCollection kColl)
            throws EMPException {
        // Each check resolves in this order: this format's code, then config, then a default. For
        // example, a null value with both codes unset ends as CHECK_EMPTY and yields
        // "<Amt></Amt>".
        int lCheckNull = this.checkNull;
        int lCheckEmpty = this.checkEmpty;
        int lCheckExist = this.checkExist;
        String valueStr = null;
        int errType = XMLConfig.CHECK_NOT_SET;

        DataElement ele = kColl.getDataElement(kCollDataName);
        // A missing entry, or one that is not a DataField, uses the existence check. Unset,
        // CHECK_NULL or CHECK_THROW_EXCEPTION throw ObjectNotFoundException. CHECK_EMPTY gives
        // "<Amt></Amt>", CHECK_IGNORE gives "", and CHECK_EMPTY_ELEMENT_TAG gives "<Amt />".
        if ((!(ele instanceof DataField)) || ele == null) { // find no
            // dataField here
            errType = lCheckExist;
            if (errType == XMLConfig.CHECK_NOT_SET) {
                errType = config.checkExist;
            }
            if (errType == XMLConfig.CHECK_NOT_SET || errType == XMLConfig.CHECK_NULL || errType == XMLConfig.CHECK_THROW_EXCEPTION) {
                String errMsg = "DataField [" + kCollDataName + "] not exist!";
                throw new ObjectNotFoundException(errMsg);
            }
        } else { // get dataField's value
            DataField df = (DataField) ele;
            valueStr = getValue(config, df);
            // A null value under CHECK_NULL is written as the literal text null inside the tag.
            if (valueStr == null) {
                errType = lCheckNull;
                if (errType == XMLConfig.CHECK_NOT_SET)
                    errType = config.checkNull;
                if (errType == XMLConfig.CHECK_NOT_SET)
                    errType = XMLConfig.CHECK_EMPTY;
                if (errType == XMLConfig.CHECK_THROW_EXCEPTION) {
                    String errMsg = "The value of dataField [" + kCollDataName
                            + "] should not be null!";
                    throw new InvalidArgumentException(errMsg);
                }
            } else if ("".equals(valueStr)) {
                errType = lCheckEmpty;
                if (errType == XMLConfig.CHECK_NOT_SET)
                    errType = config.checkEmpty;
                // An empty string is never written as the literal null, because CHECK_NULL is
                // turned into CHECK_EMPTY here.
                if (errType == XMLConfig.CHECK_NOT_SET || errType == XMLConfig.CHECK_NULL)
                    errType = XMLConfig.CHECK_EMPTY;
                if (errType == XMLConfig.CHECK_THROW_EXCEPTION) {
                    String errMsg = "The value of dataField [" + kCollDataName
                            + "] should not be empty!";
                    throw new InvalidArgumentException(errMsg);
                }
            }
        }

        String tempStr = null;
        // CHECK_NOT_SET here means a non-empty value, which is wrapped as <tag>value</tag>. An
        // errType outside the CHECK_ codes makes this return null.
        switch (errType) {
        case XMLConfig.CHECK_NOT_SET:
            tempStr = "<" + xmlTagName + ">" + valueStr + "</" + xmlTagName
                    + ">";
            break;
        case XMLConfig.CHECK_EMPTY:
            tempStr = "<" + xmlTagName + ">" + "</" + xmlTagName + ">";
            break;
        case XMLConfig.CHECK_NULL:
            tempStr = "<" + xmlTagName + ">null</" + xmlTagName + ">";
            break;
        case XMLConfig.CHECK_IGNORE:
            tempStr = "";
            break;
        case XMLConfig.CHECK_EMPTY_ELEMENT_TAG:
            tempStr = "<" + xmlTagName + " />";
            break;
        default:
            break;
        }
        return tempStr;
    }

    protected String getValue(XMLConfig config, DataField df)
            throws EMPException {
        // The cast needs the field to hold a String; any other value type raises
        // ClassCastException. The result, including the default, goes through XMLUtil.translate
        // before formatContent places it between tags.
        String dfValue = (String) df.getValue();
        if (dfValue == null) {
            dfValue = dftValue;
        }
        return XMLUtil.translate(dfValue);
    }

    /**
     * 将XML字符串nodes中xmlTagName对应的内容赋值给KeyedCollection里的数据域dataName: <br>
     * 1. 如果找到xmlTagName标签,checkEmpty为异常检查机制里的空值检查机制; <br>
     * 2.如果找不到xmlTagName标签,checkExist为异常检查机制里的存在检查机制 <br>
     * checkEmpty是0代表CHECK_EMPTY , 1代表CHECK_THROW_EXCEPTION,2代表CHECK_NULL, 3代表
     * CHECK_IGNORE,4代表CHECK_EMPTY_ELEMENT_TAG<br>
     * checkExist是0代表CHECK_EMPTY, 1代表CHECK_THROW_EXCEPTION,2代表CHECK_NULL,
     * 3代表CHECK_IGNORE,4代表CHECK_EMPTY_ELEMENT_TAG<br>
     * 
     * 返回的XML字符串格式如下:<br>
     * 1.有子标签时: <报文标签>内容</报文标签><br>
     * 2.无子标签时: <报文标签 />或<报文标签></报文标签><br>
     */
    public void unformatContent(XMLConfig config, NodeList nodes,
            String xmlTagName, String kCollDataName, String xmlTagPath,
            KeyedCollection kColl) throws EMPException {
        int lCheckEmpty = this.checkEmpty;
        int lCheckExist = this.checkExist;
        String valueStr = null;
        int errType = XMLConfig.CHECK_NOT_SET;
        NodeList tempList;

        Node node = XMLUtil.findElementNode(nodes, xmlTagName,
                config.repeatTagNames);
        // A missing element uses the existence check. Unset, CHECK_THROW_EXCEPTION and
        // CHECK_EMPTY_ELEMENT_TAG throw ObjectNotFoundException. CHECK_EMPTY stores "", CHECK_NULL
        // stores null, and CHECK_IGNORE leaves the field unchanged.
        if (node == null) {
            errType = lCheckExist;
            if (errType == XMLConfig.CHECK_NOT_SET)
                errType = config.checkExist;
            if (errType == XMLConfig.CHECK_NOT_SET || errType == XMLConfig.CHECK_EMPTY_ELEMENT_TAG || errType == XMLConfig.CHECK_THROW_EXCEPTION) {
                String errMsg = "XML Tag [" + xmlTagPath + "] not found!";
                throw new ObjectNotFoundException(errMsg);
            }
        } else {
            if (node.hasChildNodes()) { // has nodes under xmlTagName
                tempList = node.getChildNodes();
                // Only the first child is read: for <Amt>12</Amt> that is the text node "12". An
                // element without children leaves valueStr null, as does one whose first child is
                // an element, since DOM gives elements a null node value.
                valueStr = tempList.item(0).getNodeValue();
            }
            if (valueStr == null) {
                errType = lCheckEmpty;
                if (errType == XMLConfig.CHECK_NOT_SET)
                    errType = config.checkEmpty;
                // With no explicit choice, an element that has no value stores "" in the field.
                if (errType == XMLConfig.CHECK_NOT_SET || errType == XMLConfig.CHECK_EMPTY_ELEMENT_TAG)
                    errType = XMLConfig.CHECK_EMPTY;
                if (errType == XMLConfig.CHECK_THROW_EXCEPTION) {
                    String errMsg = "The value of XML Tag [" + xmlTagPath
                            + "] should not be empty or null!";
                    throw new InvalidArgumentException(errMsg);
                }
            }
        }

        // The field is looked up only after the checks, so a check that throws leaves it
        // untouched. CHECK_IGNORE, and any code without a case below, also leave it unchanged.
        DataElement ele = kColl.getDataElement(kCollDataName, DataField.class);
        DataField df = (DataField) ele;
        switch (errType) {
        case XMLConfig.CHECK_NOT_SET:
            df.setValue(valueStr);
            break;
        case XMLConfig.CHECK_EMPTY:
            df.setValue("");
            break;
        case XMLConfig.CHECK_NULL:
            df.setValue(null);
            break;
        default:
            break;
        }
    }

    public String getDftValue() {
        return dftValue;
    }

    public void setDftValue(String dftValue) {
        this.dftValue = dftValue;
    }

    public String toString() {
        return toString(0);
    }

    /**
     * Emits one self-closing xmlFullTag line indented by tabCount tabs; a name that is unset
     * prints as null.
     */
    public String toString(int tabCount) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < tabCount; i++) {
            buf.append("\t");
        }
        buf.append("<xmlFullTag")
                .append(" tagName=\"").append(tagName);
        buf.append("\" dataName=\"").append(dataName).append("\"/>");
        return buf.toString();
    }

}
