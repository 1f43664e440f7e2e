/*
 * Supplies default implementation class names for elements of the servlet configuration XML and
 * turns elements into objects. getClassName first asks the superclass and falls back to its own
 * tag table only when that returns null. parseTheElement either resolves a refBean reference
 * through the component factory or lets the superclass build the object. It then exports any
 * resulting object that carries an id or name attribute as an MBean. When a refBean lookup misses,
 * the factory is cast to ServletContextFactory, so a parser built with any other factory type
 * fails with ClassCastException on that path.
 */
package com.obmerex.emp.component.xml;

import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.component.factory.ServletContextFactory;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * 为文档中Servlet处理环境的各种元素的解析提供子类
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ServletContextParser extends GeneralComponentParser {
    public ServletContextParser(){
        super();
    }

    public ServletContextParser(ComponentFactory pComponentFactory){
    	super(pComponentFactory);
    }

    /**
     * 根据Node得到默认的ClassName
     * @param elementNode  Element
     * @return String
     * @throws Exception
     */
    public String getClassName(Document doc, Node elementNode) throws Exception {
        // Whatever the superclass resolves takes precedence; the defaults below apply only when it
        // returns null.
        String className = super.getClassName(doc, elementNode);
        if (className != null) return className;

        String nodeName = elementNode.getNodeName();
        if (EMPConstance.TAG_SERVLET_ACTION.equals(nodeName)) {
        	// The action's type attribute selects the controller variant. A missing attribute
        	// yields null, which matches none of the literals and so gets the plain
        	// EMPRequestController, as does any unrecognised type.
        	String actType = getNodeAttributeValue("type", elementNode);
        	if("session".equals(actType)){
        		return "com.obmerex.emp.web.servlet.mvc.EMPSessionRequestController";
        	}
        	else if("wizzard".equals(actType)){
        		return "com.obmerex.emp.web.servlet.mvc.EMPWizzardRequestController";
        	}
        	else if("tabbed".equals(actType)){
        		return "com.obmerex.emp.web.servlet.mvc.EMPTabRequestController";
        	}
        	else if("multiAccess".equals(actType)){
        		return "com.obmerex.emp.web.servlet.mvc.EMPMultiRequestController";
        	}
        	else if("endSession".equals(actType)){
        		return "com.obmerex.emp.web.servlet.mvc.EMPEndSessionRequestController";
        	}
        	else
                return "com.obmerex.emp.web.servlet.mvc.EMPRequestController";
        } else if (EMPConstance.TAG_SERVLET_JSP_VIEW.equals(nodeName)){
            return "com.obmerex.emp.web.servlet.view.JSPView";
        }else if (EMPConstance.TAG_WIZZARD_JSP_VIEW.equals(nodeName)){
            return "com.obmerex.emp.web.servlet.view.JSPWizzardView";
        } else if (EMPConstance.TAG_SERVLET_MODEL_UPDATOR.equals(nodeName)){
            return "com.obmerex.emp.web.servlet.mvc.EMPModelUpdater";
        } else if (EMPConstance.TAG_SERVLET_REFFLOW.equals(nodeName)){
        	return "com.obmerex.emp.web.servlet.mvc.EMPFlowInvoker";
        } else if (EMPConstance.TAG_TRANSITION.equals(nodeName)){
        	return "com.obmerex.emp.flow.Transition";
        }else if (EMPConstance.TAG_KCOLL.equals(nodeName)){
        	return "com.obmerex.emp.data.KeyedCollection";
        }
        else if (EMPConstance.TAG_FIELD.equals(nodeName)){
        	return "com.obmerex.emp.web.servlet.mvc.ViewField";
        }
        else if (EMPConstance.TAG_ICOLL.equals(nodeName)){
        	return "com.obmerex.emp.data.IndexedCollection";
        }
        else if ("WebService".equals(nodeName)){
        	return "com.obmerex.emp.access.webservice.WebServiceInfo";
        }
        else if ("TCPIPService".equals(nodeName)){
        	return "com.obmerex.emp.access.tcpip.TCPIPServiceInfo";
        }
        else if ("ExceptionHandler".equals(nodeName)){
        	return "com.obmerex.emp.web.servlet.mvc.ExceptionHandler";
        }
        else if ("ExceptionView".equals(nodeName)){
        	return "com.obmerex.emp.web.servlet.view.ExceptionView";
        }
        else
            return super.getClassName(doc, elementNode);
    }

    /**
     * 解析一个元素节点
     * @param elementNode W3C Document Element
     * @return 根据元素创建出来的对象
     * @throws Exception
     */
    public Object parseTheElement(Document doc, Node elementNode) throws Exception{
        Object anObject = null;
        String nodeName = elementNode.getNodeName();
        
        // A refBean element reuses an existing component by id instead of constructing a new
        // object.
        if (EMPConstance.TAG_REF_BEAN.equals(nodeName)){
            String refId = getNodeAttributeValue("id", elementNode);
            // The id attribute is required here; without it the parse stops with an EMPException.
            if (refId == null){
                throw new EMPException("Node " + EMPConstance.TAG_REF_BEAN + "'s refId attribute not set!");
            }
            // The factory's already-built components are checked first. On a miss,
            // ServletContextFactory is asked to create the component from the same document. For
            // example, refBean id="x" resolves to a bean defined elsewhere in doc under id x.
            anObject = componentFactory.getComponent(refId);
            if(anObject==null){
            	anObject = ((ServletContextFactory)componentFactory).getComponent(doc, refId);
            }
        }else{
        	anObject = super.parseTheElement(doc, elementNode);
        }
        
        // A null result skips MBean export and is returned to the caller unchanged.
        if(anObject==null) return null;
        
        // The export key is the id attribute, falling back to name. An element with neither is
        // returned without being exported. A refBean with an id is therefore exported under the id
        // it referenced.
        String beanid = componentFactory.getNodeAttributeValue("id", elementNode);
        if (beanid==null)
            beanid = componentFactory.getNodeAttributeValue("name", elementNode);
        if(beanid!=null)
        	componentFactory.exportMBean(anObject, beanid);
        
        return anObject;
    }
}
