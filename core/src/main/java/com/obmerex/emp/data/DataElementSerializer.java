/*
 * Converts data elements to and from XML text. doSerialize prefixes a UTF-8 XML declaration to the
 * element's toString output. serializeFrom parses text through a single shared ComponentFactory
 * whose DataSerializerParser is installed once in the static block. EMPExceptions pass through
 * unchanged and any other failure is wrapped in one.
 */
package com.obmerex.emp.data;

import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.core.EMPException;

/**
 * 数据模型对象与XML串之间的转换功能
 */
public class DataElementSerializer {
    private static ComponentFactory factory = new ComponentFactory();

    static {
        DataSerializerParser parser = new DataSerializerParser();
        factory.setComponentParser(parser);
    }

    public static String doSerialize(DataElement aDataElement){
        String xmlHead = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
        return xmlHead + aDataElement.toString();
    }

    public static DataElement serializeFrom(String xmlBody) throws EMPException {
        try{
            return (DataElement)factory.parseDocument(xmlBody, "UTF-8");
        } catch (EMPException empe) {
            throw empe;
        } catch (Exception e){
            throw new EMPException(e);
        }
    }
}
