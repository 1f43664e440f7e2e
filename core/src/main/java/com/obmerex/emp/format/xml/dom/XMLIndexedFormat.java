/*
 * Maps an IndexedCollection held in a KeyedCollection to a parent element that contains one child
 * group per record, and back. Each record is handed to xmlKeyedFormat. Formatting calls
 * formatContentInsideIColl for each record and wraps the joined output. Unformatting clones the
 * collection's template record for each group of child nodes found and fills it with
 * unformatContentInsideIColl. Record tag names come from the keyed format, the optional tag namer
 * or the fallback "record"; when the keyed format has no tag, records are split by element count
 * instead. During formatting, each record's path is pushed onto config.tagNamePath for the
 * delegated call and popped afterwards.
 */
package com.obmerex.emp.format.xml.dom;

import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.InvalidArgumentException;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.data.ObjectNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML与IndexedCollection的映射
 * 
 *  
 */
public class XMLIndexedFormat extends XMLAbstractFormat {

    /**
     * Describes one record. It must be set before a collection with records is formatted or a
     * matching element is read, since both methods call it without a null check.
     */
    private XMLKeyedFormat xmlKeyedFormat;

    /**
     * Optional; when null, the record tag name comes only from the keyed format or the fallback.
     */
    private XMLIndexedTagNamer tagNamer;

    /**
     * When false, unformatContent empties the collection before adding the records it reads; when
     * true, new records are added after the existing ones.
     */
    private boolean append = false;

    /*
     * 将KeyedCollection里的数据域dataName格式化为XML字符串: 1.如果找到dataField,取dataField的值;
     * a)如果值为"", checkEmpty为异常检查机制里的空值检查机制; 2. 如果找不到dataField,
     * checkExist为异常检查机制里的存在检查机制,没有null的自动处理 checkEmpty为0~4的数字,0代表CHECK_EMPTY,1代表
     * CHECK_THROW_EXCEPTION,2代表CHECK_NULL, 3代表CHECK_IGNORE,4代表CHECK_EMPTY_ELEMENT_TAG
     * 
     * 返回的XML字符串格式如下: <iCollTagName> <kCollTagName>内容</kCollTagName>
     * <kCollTagName>内容</kCollTagName> ︰ </iCollTagName> <br>
     * 或 <kCollTagName>内容</kCollTagName> <kCollTagName>内容</kCollTagName> <br> ︰
     * <br>
     *  
     */
    public String formatContent(XMLConfig config, String xmlTagName,
            String iCollDataName, String xmlTagPath, KeyedCollection kColl)
            throws EMPException {
        int lCheckEmpty = this.checkEmpty;
        int lCheckExist = this.checkExist;
        int errType = XMLConfig.CHECK_NOT_SET;
        String valueStr = null;

        DataElement ele = kColl.getDataElement(iCollDataName);
        // A missing entry, or one that is not an IndexedCollection, uses the existence check. If
        // the config code is unset, CHECK_NULL or CHECK_THROW_EXCEPTION, ObjectNotFoundException
        // is thrown.
        if ((!(ele instanceof IndexedCollection)) || ele == null) { // find
            // no
            // iColl dataElement
            errType = lCheckExist;
            // CHECK_NULL has no meaning for a collection, so it is treated as unset and the config
            // value is used instead.
            if (errType == XMLConfig.CHECK_NOT_SET || errType == XMLConfig.CHECK_NULL) {
                errType = config.checkExist;
            }
            if (errType == XMLConfig.CHECK_NOT_SET || errType == XMLConfig.CHECK_NULL || errType == XMLConfig.CHECK_THROW_EXCEPTION) {
                String errMsg = "IndexedCollection [" + iCollDataName
                        + "] not exist!";
                throw new ObjectNotFoundException(errMsg);
            }
        } else {
            IndexedCollection iColl = (IndexedCollection) ele;

            StringBuffer subTagbuf = new StringBuffer();
            for (int i = 0; i < iColl.size(); i++) {
                // Every element of the collection must be a KeyedCollection, or this cast fails.
                KeyedCollection metaKColl = (KeyedCollection) (iColl
                        .getElementAt(i));
                String kCollTagName = null;
                // Record i gets its tag name in this order: the keyed format's tagName, else the
                // record's own name. The tag namer may then replace it, and "record" is used if
                // the result is empty. With noTag set, the name stays null.
                if (xmlKeyedFormat.isNoTag() == false) {
                    kCollTagName = xmlKeyedFormat.getTagName();
                    if (kCollTagName == null || "".equals(kCollTagName)) {
                        kCollTagName = metaKColl.getName();
                    }

                    if (tagNamer != null) {
                        kCollTagName = tagNamer.getTagName(config, kCollTagName,
                                i, metaKColl);
                    }

                    if (kCollTagName == null || "".equals(kCollTagName)) {
                        kCollTagName = "record";
                    }
                }

                // For example, path "/root/list", tag "item" and i = 2 push
                // "/root/list/item(record 2)", so nested formats see paths inside this record. The
                // pop right after keeps the stack balanced for the next record.
                if (kCollTagName != null) {
                    config.tagNamePath.push(xmlTagPath + "/" + kCollTagName
                            + "(record " + i + ")");
                } else {
                    config.tagNamePath.push(xmlTagPath + "/(record " + i + ")");
                }
                // The data name passed down carries the record position, for example "list(record
                // 2)", so the name given to the keyed format identifies the record.
                subTagbuf.append(xmlKeyedFormat.formatContentInsideIColl(
                        config, kCollTagName, iCollDataName + "(record " + i
                                + ")", xmlTagPath, metaKColl));
                config.tagNamePath.pop(); // 处理完毕,去除最后一个节点
            }

            valueStr = subTagbuf.toString();
            // The empty check covers a collection with no records and one whose records all format
            // to "". CHECK_NULL at either level counts as unset, and with nothing set the result
            // is "<list></list>".
            if ("".equals(valueStr)) {
                errType = lCheckEmpty;
                if (errType == XMLConfig.CHECK_NOT_SET || errType == XMLConfig.CHECK_NULL) {
                    errType = config.checkEmpty;
                }
                if (errType == XMLConfig.CHECK_NOT_SET || errType == XMLConfig.CHECK_NULL) {
                    errType = XMLConfig.CHECK_EMPTY;
                }
                if (errType == XMLConfig.CHECK_THROW_EXCEPTION) {
                    String errMsg = "IndexedCollection [" + iCollDataName
                            + "] should not be empty!";
                    throw new InvalidArgumentException(errMsg);
                }
            }
        }

        String tempStr = null;
        // There is no CHECK_NULL case because it was already replaced by the config value or by
        // CHECK_EMPTY above.
        switch (errType) {
        case XMLConfig.CHECK_NOT_SET:
            tempStr = "<" + xmlTagName + ">" + valueStr + "</" + xmlTagName
                    + ">";
            break;
        case XMLConfig.CHECK_EMPTY:
            tempStr = "<" + xmlTagName + "></" + xmlTagName + ">";
            break;
        case XMLConfig.CHECK_IGNORE:
            tempStr = "";
            break;
        case XMLConfig.CHECK_EMPTY_ELEMENT_TAG:
            tempStr = "<" + xmlTagName + " />";
            break;
        }
        return tempStr;
    }

    /*
     * 将XML字符串nodes zhong xmlTagName对应的内容复制给KeyedCollection里的数据域iCollDataName
     * 1. 如果找到xmlTagName标签,checkEmpty为异常检查机制里的空值检查机制; <br>
     * 2.如果找不到xmlTagName标签,checkExist为异常检查机制里的存在检查机制 checkEmpty为0~4的数字,0代表
     * CHECK_EMPTY,1代表 CHECK_THROW_EXCEPTION,2代表CHECK_NULL,
     * 3代表CHECK_IGNORE,4代表CHECK_EMPTY_ELEMENT_TAG checkExist为0~4的数字,0代表CHECK_EMPTY,
     * 1代表CHECK_THROW_EXCEPTION,2代表CHECK_NULL, 3代表CHECK_IGNORE,4代表
     * CHECK_EMPTY_ELEMENT_TAG
     * 
     * 返回的XML字符串格式 1.当未找到标签,且checkExist为CHECK_EMPTY: <xmlTagName /> <br>
     * 2. 有子标签时: <xmlTagName> 内容 内容 ︰ </xmlTagName> 或 <xmlTagName> 内容 内容
     * ︰ </xmlTagName> <br> 3.无子标签时: <xmlTagName /> 或 <xmlTagName></xmlTagName>
     * <br>
     * 
     * @throws EMPException
     */
    public void unformatContent(XMLConfig config, NodeList nodes,
            String xmlTagName, String iCollDataName, String xmlTagPath,
            KeyedCollection kColl) throws EMPException {
        int lCheckEmpty = this.checkEmpty; // 已设定的checkEmpty机制
        int lCheckExist = this.checkExist; // 已设定的checkExist机制
        int errType = XMLConfig.CHECK_NOT_SET;

        Node iCollNode = null; // 当前xmlTagName对象的具体节点

        iCollNode = XMLUtil.findElementNode(nodes, xmlTagName,
                config.repeatTagNames);
        // Unlike the field format, a missing element throws ObjectNotFoundException for every
        // existence code except CHECK_IGNORE, and nothing is written to the collection.
        if (iCollNode == null) { // 未找到标签
            errType = lCheckExist;
            if (errType == XMLConfig.CHECK_NOT_SET) {
                errType = config.checkExist;
            }
            if (errType != XMLConfig.CHECK_IGNORE) {
                String errMsg = "XML Tag [" + xmlTagPath + "] not found!";
                throw new ObjectNotFoundException(errMsg);
            }
        } else { // 找到标签
            DataElement iColle = kColl.getDataElement(iCollDataName,
                    IndexedCollection.class);
            IndexedCollection iColl = (IndexedCollection) iColle;
            // iColl.getDataElement() supplies the template record from which every new record is
            // cloned.
            KeyedCollection metaKColl = (KeyedCollection) iColl.getDataElement();

            // The collection is cleared only after the element is found, so a missing tag leaves
            // the old records in place.
            if (!append) {
                iColl.clear(); // 将iColl内的所有数据删除,重新填报文
            }
            NodeList subNodes = iCollNode.getChildNodes();
            int index = 0; // 从0开始记录iColl下的每条记录:
            if (subNodes != null) {
                // In tag mode, records are looked up by name one at a time. The loop stops at the
                // first name whose next occurrence is missing, so a gap in the names the tag namer
                // chooses ends the reading.
                if (!xmlKeyedFormat.isNoTag()) { // 由tag名来区分记录
                    List readTagNames = new ArrayList(); // tag names of the records read so far
                    while (true) {
                        // Unlike formatContent, the record's own name is not used here; an empty
                        // name from the keyed format and the tag namer becomes "record".
                        String kCollTagName = xmlKeyedFormat.getTagName();
                        if (tagNamer != null) {
                            kCollTagName = tagNamer.getTagName(config,
                                    kCollTagName, index, null); // 尚无记录数据,传入null
                        }
                        if (kCollTagName == null || "".equals(kCollTagName))
                            kCollTagName = "record";

                        // Each record takes the next occurrence of its name: 0, 1, 2 for three
                        // <item> tags, and 0 each when every position has its own name.
                        Node kCollNode = XMLUtil
                                .findElementNodeByCount(subNodes, kCollTagName,
                                        Collections.frequency(readTagNames, kCollTagName));
                        if (kCollNode == null)
                            break;
                        KeyedCollection kCollOfIColl = metaKColl
                                .clone(); // 复制数据模板
                        String subTagPath = xmlTagPath + "/" + kCollTagName
                                + "(record " + index + ")"; // 记录Element
                        // NodePath
                        NodeList tempNodes = kCollNode
                                .getChildNodes();
                        // The record's child nodes and its indexed path, for example
                        // "/root/list/item(record 0)", go to the keyed format, which fills the new
                        // clone before it is added.
                        xmlKeyedFormat.unformatContentInsideIColl(config,
                                tempNodes, xmlTagName, iCollDataName
                                        + "(record " + index + ")",
                                subTagPath, kCollOfIColl);
                        iColl.add(kCollOfIColl);
                        readTagNames.add(kCollTagName);
                        index++;
                    }
                } else { // 不由tag名来区分记录,按元素个数划分
                    // In count mode, children for which XMLUtil.isElementNode is false are
                    // skipped, and the remaining elements are taken kSize at a time. For example,
                    // with kSize 3 and 7 elements, records are built from elements 1-3 and 4-6,
                    // and the seventh is never read into a record.
                    int kSize = xmlKeyedFormat.getSize();
                    NodeSet nodeSet = new NodeSet();
                    for (int i = 0; i < subNodes.getLength(); i++) {
                        if (XMLUtil.isElementNode(subNodes.item(i))) {
                            nodeSet.push(subNodes.item(i));
                        } else {
                            continue;
                        }
                        if (nodeSet.getLength() >= kSize) {
                            KeyedCollection kCollOfIColl = metaKColl
                                    .clone(); // 复制数据模板
                            String subTagPath = xmlTagPath + "/(record "
                                    + index + ")"; // 记录Element
                            // NodePath
                            xmlKeyedFormat.unformatContentInsideIColl(config,
                                    nodeSet, xmlTagName, iCollDataName
                                            + "(record " + index + ")",
                                    subTagPath, kCollOfIColl);
                            iColl.add(kCollOfIColl);
                            // The same NodeSet is emptied and reused for the next group once the
                            // keyed format has read it.
                            nodeSet.removeAllElements();
                            index++;
                        }
                    }
                }
            }

            // 对于iColl内无记录的时候,可以进行校验
            if (index == 0) { // 无有效记录,进行checkEmpty机制检查
                // 取实际的checkEmpty机制
                errType = lCheckEmpty;
                // index counts only the records added by this call, so with append set the check
                // still applies when no new record was read. Only CHECK_THROW_EXCEPTION has an
                // effect here; every other code leaves the collection as it is.
                if (errType == XMLConfig.CHECK_NOT_SET)
                    errType = config.checkEmpty;
                if (errType == XMLConfig.CHECK_THROW_EXCEPTION)
                    throw new InvalidArgumentException("XML Tag ["
                            + xmlTagPath + "] for iColl has no record!");
            }
        }
    }

    public XMLKeyedFormat getXMLKeyedFormat() {
        return xmlKeyedFormat;
    }

    public void setXMLKeyedFormat(XMLKeyedFormat xmlKeyedFormat) {
        this.xmlKeyedFormat = xmlKeyedFormat;
    }

    public XMLIndexedTagNamer getTagNamer() {
        return tagNamer;
    }

    public void setTagNamer(XMLIndexedTagNamer tagNamer) {
        this.tagNamer = tagNamer;
    }

    public boolean isAppend() {
        return append;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    public String toString() {
        return toString(0);
    }

    /**
     * Produces the same single-line form as the field format: tabCount tabs, then tagName and
     * dataName as attributes of an xmlFullTag element.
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

    /**
     * A minimal NodeList backed by an ArrayList that is created on the first push, so a group of
     * buffered elements can be passed to unformatContentInsideIColl as a NodeList.
     */
    private class NodeSet implements NodeList {
        private List nodes = null;

        public int getLength() {
            return nodes.size();
        }

        public Node item(int index) {
            return (Node) nodes.get(index);
        }

        public void push(Node node) {
            if (nodes == null) {
                nodes = new ArrayList();
            }
            nodes.add(node);
        }

        public void removeAllElements() {
            nodes.clear();
        }
    }
}
