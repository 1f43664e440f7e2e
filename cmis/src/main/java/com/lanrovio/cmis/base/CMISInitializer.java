/*
 * Startup hook that copies the permission file path into CMISConstance and borrows one connection
 * from the root context's dataSource. It then runs every business initializer declared in the XML
 * files of the configured directory, passing each one the root context and that shared connection.
 * The connection is released in finally, even when an initializer throws.
 */
package com.lanrovio.cmis.base;

import com.lanrovio.cmis.pub.util.CMISPropertyManager;
import com.lanrovio.cmis.pub.util.ResourceUtils;
import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.jdbc.ConnectionManager;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.web.servlet.Initializer;

import java.io.File;
import java.sql.Connection;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * CMIS启动初始化(web.xml的initClass)：加载cmis.properties，取根上下文的dataSource连接，
 * 依次执行module.initializer.config.file.dir目录下XML文件中
 * &lt;initializer class="..."/&gt;所列的BusinessInitializer，最后释放连接。
 */
public class CMISInitializer implements Initializer {

	public void initialize(EMPFlowComponentFactory componentFactory) throws Exception {
		CMISPropertyManager propertyManager = CMISPropertyManager.getInstance();
		// Assigned first, so the value is already set when any initializer runs.
		CMISConstance.PERMISSIONFILE_PATH = propertyManager.getPermissionFilePath();

		Context rootContext = componentFactory.getContextNamed(componentFactory.getRootContextName());
		DataSource ds = (DataSource) rootContext.getService("dataSource");
		Connection connection = ConnectionManager.getConnection(ds);
		try {
			File[] files = ResourceUtils.getFile(propertyManager.getModuleInitializerConfigFileDir()).listFiles();
			// A missing directory makes listFiles return null, which the guard treats as no files,
			// and non-XML files are skipped. listFiles does not sort its result, so initializers
			// in different files run in no guaranteed order.
			for (int i = 0; files != null && i < files.length; i++) {
				if (!files[i].getName().endsWith(".xml"))
					continue;
				NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(files[i])
						.getElementsByTagName("initializer");
				for (int n = 0; n < nodes.getLength(); n++) {
					String className = ((Element) nodes.item(n)).getAttribute("class");
					EMPLog.log(EMPConstance.EMP_CORE, EMPLog.INFO, 0, "CMIS business initializer: " + className);
					// Each class needs a public no-argument constructor and must implement
					// BusinessInitializer; otherwise newInstance or the cast throws and the
					// remaining initializers do not run.
					BusinessInitializer initializer = (BusinessInitializer) Class.forName(className).newInstance();
					initializer.initialize(rootContext, connection);
				}
			}
		} finally {
			ConnectionManager.releaseConnection(ds, connection);
		}
	}
}
