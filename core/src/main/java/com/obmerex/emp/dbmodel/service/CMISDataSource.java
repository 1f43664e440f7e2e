/*
 * Configures a JDBC data source from an XML file that sits beside a component factory's definition
 * file. initialize looks up the factory registered under factoryName and derives the path
 * WEB-INF/commons/EMPPrj.xml from the factory's file name. It then loads that file and copies the
 * text of its driverName, dbURL, userName and password elements into the inherited setters.
 * setFactoryName must be called before initialize, and any failure is printed and leaves the
 * settings unset.
 */
package com.obmerex.emp.dbmodel.service;

import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.component.xml.XMLDocumentLoader;
import com.obmerex.emp.jdbc.JDBCDriverDataSource;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class CMISDataSource  extends JDBCDriverDataSource {
    /**
     * Key passed to ComponentFactory.getComponentFactory; it stays empty until setFactoryName
     * runs.
     */
    private String factoryName = "";        //工厂名

    /**
     * 初始话, 用于获取驱动名称
     */
    public void initialize() {
        try {
            //通过工厂名, 获取工厂, 以获取web路径
            EMPFlowComponentFactory factory = ( EMPFlowComponentFactory )ComponentFactory.getComponentFactory( factoryName );
            // Keeps everything before the last "WEB-INF" in the factory's file path, so
            // /app/WEB-INF/flows/f.xml becomes /app/WEB-INF/commons/EMPPrj.xml.
            String fileName = factory.getFileName().substring( 0, factory.getFileName().lastIndexOf( "WEB-INF" ) ) + "WEB-INF/commons/EMPPrj.xml";

            try {
                //获取文档
                Document document = this.loadXMLDocument( fileName );

                //获取驱动名
                this.setDriverName( this.getValue( document, "driverName" ) );
                //获取数据库连接
                this.setDbURL( this.getValue( document, "dbURL" ) );
                //获取用户名
                this.setUserName( this.getValue( document, "userName" ) );
                //获取密码
                this.setPassword( this.getValue( document, "password" ) );
            } catch( Exception e ) {
                e.printStackTrace();
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * 获取值
     */
    private String getValue( Document document, String key ) {
        NodeList driverNameNode = document.getElementsByTagName( key );
        // Reads the text of the first child of the first matching element. A missing element
        // throws here, and initialize catches and prints that exception.
        String value = driverNameNode.item( 0 ).getChildNodes().item( 0 ).getNodeValue();

        return value;
    }

    /**
     * 获取XML文件的Document
     */
    protected Document loadXMLDocument( String fileName ) throws Exception {
        XMLDocumentLoader loader = new XMLDocumentLoader();
        Document document = loader.loadXMLDocument( fileName );

        return document;
    }

    /**
     * 设定工厂名
     */
    public void setFactoryName( String factoryName ) {
        this.factoryName = factoryName;
    }
}
