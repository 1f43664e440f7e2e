/*
 * Resolves tags in portlet page-area configuration to controller, view, data and service-info
 * classes; building the beans is left to the general parser. An explicit class, implClass or
 * class-map entry wins first. Known tags are then mapped by name, and the controller class for an
 * action tag is chosen by its type attribute. The kcoll and icoll tags map to the same collection
 * classes as in data definitions.
 */
package com.obmerex.emp.component.xml;

import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.core.EMPConstance;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * 页面区域配置文件处理
 *
 */
public class PortletContextParser extends GeneralComponentParser {

    public PortletContextParser() {
		super();
	}
    
    public PortletContextParser(ComponentFactory f) {
        super(f);
    }

    public String getClassName(Document doc, Node node) throws Exception {

        String className = super.getClassName(doc, node);
        if (className != null)
            return className;
        String beanName = node.getNodeName();

        // The type attribute picks the controller: session, wizzard, multiAccess and endSession
        // each have their own class, and any other value, or none, gets EMPRequestController.
        if (EMPConstance.TAG_SERVLET_ACTION.equals(beanName)) {
            String actType = getNodeAttributeValue("type", node);
            if ("session".equals(actType)) {
                return "com.obmerex.emp.web.portlet.mvc.EMPSessionRequestController";
            } else if ("wizzard".equals(actType)) {
                return "com.obmerex.emp.web.portlet.mvc.EMPWizzardRequestController";
            } else if ("multiAccess".equals(actType)) {
                return "com.obmerex.emp.web.portlet.mvc.EMPMultiRequestController";
            } else if ("endSession".equals(actType)) {
                return "com.obmerex.emp.web.portlet.mvc.EMPEndSessionRequestController";
            } else {
                return "com.obmerex.emp.web.portlet.mvc.EMPRequestController";
            }
        } else if (EMPConstance.TAG_SERVLET_JSP_VIEW.equals(beanName)) {
            return "com.obmerex.emp.web.portlet.view.JSPView";
        } else if (EMPConstance.TAG_WIZZARD_JSP_VIEW.equals(beanName)) {
            return "com.obmerex.emp.web.portlet.view.JSPWizzardView";
        } else if (EMPConstance.TAG_SERVLET_MODEL_UPDATOR.equals(beanName)) {
            return "com.obmerex.emp.web.portlet.mvc.EMPModelUpdater";
        } else if (EMPConstance.TAG_SERVLET_REFFLOW.equals(beanName)) {
            return "com.obmerex.emp.web.servlet.mvc.EMPFlowInvoker";
        } else if (EMPConstance.TAG_TRANSITION.equals(beanName)) {
            return "com.obmerex.emp.flow.Transition"; //分流里用来描述流程转向
        } else if (EMPConstance.TAG_KCOLL.equals(beanName)) {
            return "com.obmerex.emp.data.KeyedCollection";
        } else if (EMPConstance.TAG_FIELD.equals(beanName)) {
            // A field tag here builds a ViewField, not the DataField built by the data parser.
            return "com.obmerex.emp.web.servlet.mvc.ViewField";
        } else if (EMPConstance.TAG_ICOLL.equals(beanName)) {
            return "com.obmerex.emp.data.IndexedCollection";
        }
        if ("WebService".equals(beanName)) {
            return "com.obmerex.emp.access.webservice.WebServiceInfo";
        }
        if ("TCPIPService".equals(beanName)) {
            return "com.obmerex.emp.access.tcpip.TCPIPServiceInfo";
        }
        
        return super.getClassName(doc, node);

    }

}
