/*
 * Defines one XML mapping: format turns data from a KeyedCollection into XML text, and unformat
 * writes values from DOM nodes back into it.
 */
package com.obmerex.emp.format.xml.dom;

import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.KeyedCollection;

import org.w3c.dom.NodeList;

/**
 * 描述EMP的KeyedCollection与XML相互转换格式的接口
 * 
 *  
 */
public interface XMLFormat {
    String format(XMLConfig config, KeyedCollection kColl) throws EMPException;

    void unformat(XMLConfig config, NodeList nodes, KeyedCollection kColl)
            throws EMPException;
}
