/*
 * Resolves which XML tag and which KeyedCollection entry a format works on, then hands the work to
 * the subclass. format and unformat each fill a missing tagName from dataName and a missing
 * dataName from tagName. They build the element's path from the top of config.tagNamePath, log it,
 * and call formatContent or unformatContent with the resolved names. The three check fields hold
 * this format's own null, empty and existence codes from XMLConfig; CHECK_NOT_SET leaves the
 * decision to the config or to the subclass default.
 */
package com.obmerex.emp.format.xml.dom;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.InvalidArgumentException;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.log.EMPLog;

import org.w3c.dom.NodeList;

public abstract class XMLAbstractFormat implements XMLFormat {
    protected String tagName;

    protected String dataName;

    /**
     * Subclasses read CHECK_NOT_SET as "use the XMLConfig value". The setters only accept 0 to 4,
     * so a check that has been set cannot be set back to unset.
     */
    protected int checkNull = XMLConfig.CHECK_NOT_SET;

    protected int checkEmpty = XMLConfig.CHECK_NOT_SET;

    protected int checkExist = XMLConfig.CHECK_NOT_SET;

    public String format(XMLConfig config, KeyedCollection kColl)
            throws EMPException {
        String xmlTagName = this.tagName;
        String kCollDataName = this.dataName;

        // For example, tagName "Amt" with dataName unset gives tag "Amt" and data name "Amt". If
        // both are null or "", an error is logged and InvalidArgumentException is thrown before
        // anything is read.
        if (kCollDataName == null || "".equals(kCollDataName)) { // 如果dataName属性未设置
            kCollDataName = xmlTagName;
            if (kCollDataName == null || "".equals(kCollDataName)) { // 如果dataName和tagName均未设置
                String errMsg = "Parameter [dataName] and [tagName] should not be null or empty at the same time !";
                EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, errMsg);
                throw new InvalidArgumentException(errMsg); // 抛出异常
            }
        } else {
            if (xmlTagName == null || "".equals(xmlTagName)) { // 如果只有tagName为空
                xmlTagName = kCollDataName;
            }
        }

        // Needs at least one entry on config.tagNamePath, since Stack.peek throws
        // EmptyStackException on an empty stack. With "/root" on top and tag "Amt", the path is
        // "/root/Amt"; this method reads the stack but does not push onto it.
        String xmlTagPath = config.tagNamePath.peek()
                + "/"
                + xmlTagName;

        EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.INFO, 0, "Formatting "
                + xmlTagPath + "...");

        return formatContent(config, xmlTagName, kCollDataName, xmlTagPath,
                kColl);
    }

    public abstract String formatContent(XMLConfig config, String xmlTagName,
            String kCollDataName, String xmlTagPath, KeyedCollection kColl)
            throws EMPException;

    /**
     * Uses the same name resolution and path building as format, here for writing DOM node values
     * back into kColl.
     */
    public void unformat(XMLConfig config, NodeList nodes,
            KeyedCollection kColl) throws EMPException {
        String xmlTagName = this.tagName;
        String kCollDataName = this.dataName;

        if (kCollDataName == null || "".equals(kCollDataName)) { // 如果dataName属性未设置
            kCollDataName = xmlTagName;
            if (kCollDataName == null || "".equals(kCollDataName)) { // 如果dataName和tagName均未设置
                String errMsg = "Parameter [dataName] and [tagName] should not be null or empty at the same time !";
                EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, errMsg);
                throw new InvalidArgumentException(errMsg); // 抛出异常
            }
        } else {
            if (xmlTagName == null || "".equals(xmlTagName)) { // 如果只有tagName为空
                xmlTagName = kCollDataName;
            }
        }

        String xmlTagPath = config.tagNamePath.peek()
                + "/"
                + xmlTagName;

        EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.INFO, 0, "Unformatting "
                + xmlTagPath + "...");

        unformatContent(config, nodes, xmlTagName, kCollDataName, xmlTagPath,
                kColl);
    }

    public abstract void unformatContent(XMLConfig config,
            NodeList nodes, String xmlTagName, String kCollDataName,
            String xmlTagPath, KeyedCollection kColl)
            throws EMPException;

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getDataName() {
        return dataName;
    }

    public void setDataName(String dataName) {
        this.dataName = dataName;
    }

    public int getCheckNull() {
        return checkNull;
    }

    public void setCheckNull(int checkNull) {
        // Values outside 0 to 4 are ignored without error and the previous code stays; the other
        // two check setters follow the same rule.
        if (checkNull >= 0 && checkNull < 5)
            this.checkNull = checkNull;
    }

    public int getCheckEmpty() {
        return checkEmpty;
    }

    public void setCheckEmpty(int checkEmpty) {
        if (checkEmpty >= 0 && checkEmpty < 5)
            this.checkEmpty = checkEmpty;
    }

    public int getCheckExist() {
        return checkExist;
    }

    public void setCheckExist(int checkExist) {
        if (checkExist >= 0 && checkExist < 5)
            this.checkExist = checkExist;
    }

}
