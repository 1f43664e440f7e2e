/*
 * Builds format elements from tags, taking the class from a class or implClass attribute, the
 * class map, or a "tags.formats." setting. When none applies, it logs an error and returns null. A
 * refFormat node is not instantiated: it resolves through the flow factory to the format element
 * whose id is its refId attribute, so one definition can be shared. All other tags go through the
 * general parser, including its parent inheritance.
 */
package com.obmerex.emp.component.xml;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.format.FormatElement;
import com.obmerex.emp.log.EMPLog;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class FormatParser extends GeneralComponentParser {


    public FormatParser() {
        super();
    }

    public String getClassName(Document doc, Node node) throws Exception {
        String beanName = node.getNodeName();

        String className = super.getClassName(doc, node);
        if (className != null) {
            return className;
        }

        // For example, a tag "fixedLen" without class attributes is looked up as
        // "tags.formats.fixedLen".
        className =
            ((EMPFlowComponentFactory) componentFactory).getSettingValue("tags.formats." + beanName);
        if (className != null) {
            return className;
        } else {
            EMPLog.log(
                EMPConstance.EMP_CORE,
                EMPLog.ERROR,
                0,
                "Unknow Element named [" + beanName + "] in parsing Format!",
                null);

            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.obmerex.emp.component.xml.ComponentParser#parseTheElement(org.w3c.dom.Document, org.w3c.dom.Node)
     */
    public Object parseTheElement(Document doc, Node node) throws Exception {
        String beanName = node.getNodeName();
        // 如果NODE名为"refFormat"时,不将其转化为FormatElement来处理,而需要
        //取名为refId属性值的一个其它定义在分流定义文件中的FormatElement
        if (!"refFormat".equals(beanName)) {
            return super.parseTheElement(doc, node);
        } else {
            String refId = componentFactory.getNodeAttributeValue("refId", node);
            FormatElement fmt =
                ((EMPFlowComponentFactory) componentFactory).getFormatElement(doc, refId);
            return fmt;
        }
    }

}
