/*
 * Keeps application configuration in static state that every caller shares. init reads the "cmis"
 * resource bundle once, copies every key into cfgsMap, and caches nine specific entries in static
 * fields. It also stores those nine under camel-case keys, with the permission path resolved to an
 * absolute path. loadData later merges rows from a database configuration table into the same map,
 * then re-reads the bundle so the nine camel-case entries end up holding the file values.
 * getInstance runs init first, so the instance getters return null until init has succeeded.
 */
package com.lanrovio.cmis.pub.util;

import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.jdbc.ConnectionManager;
import com.obmerex.emp.jdbc.EMPJDBCException;
import com.obmerex.emp.log.EMPLog;
import com.lanrovio.cmis.dao.SqlClient;
import com.lanrovio.cmis.pub.CMISDomain;

import java.sql.Connection;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.sql.DataSource;

public class CMISPropertyManager {
	/**
	 * 单例实例
	 */
	private static CMISPropertyManager instance = new CMISPropertyManager(); 
	
	/**
	 * 属性配置文件名称
	 */
	private static String FILE_NAME = "cmis";
	
	/**
     * 是否已从配置文件加载
     */
    public static boolean isInit = false;
	
	/**
	 * 权限配置文件路径
	 */
	private static String permissionFilePath = null;
	//	组件加载的目录
	private static String componentConfigFileDir = null;
	//	初始化加载的配置目录
	private static String agentConfigFileDir = null;
	//	dao加载的目录
	private static String daoConfigFileDir = null;
	//	moduleservice加载的目录
	private static String moduleserviceConfigFileDir = null;
	//	module initializer加载的目录
	private static String moduleInitializerConfigFileDir = null;
	//	log日志开关
	private static String logflag = null;
	//	pluginUninstallBackUpPath卸载前备份路径
	private static String pluginUninstallBackUpPath = null;
	//	cmisProjectPath项目路径
	private static String cmisProjectPath = null;
	//绑定资源文件对象
	private static ResourceBundle res = null;
	
	//应用上下文
	private static Context context;
	
    public static int period=10000;
	/**
	 * 属性配置
	 */
	public static Map<String, String> cfgsMap = new HashMap<String, String>();
	
	/**
	 * 获取实例
	 * @return 属性管理器实例
	 */
	public static CMISPropertyManager getInstance(){
		// Runs on every call, but init returns at once after its first successful run.
		init(); 
		return instance;
	}
	
	/**
	 * 加载配置
	 */
	public static void init(){

		// isInit is set only at the very end, so a failed load leaves it false and the next call
		// reads the bundle again.
		if(isInit){
			return;
		}
		//绑定资源文件
        res = ResourceBundle.getBundle(FILE_NAME);
        // Any missing key makes getString throw, and the catch below rethrows; cfgsMap keeps
        // whatever entries were added before the failure.
        try {
            Set<String> keySet = res.keySet();
            for (String proKey : keySet) {
                cfgsMap.put(proKey, res.getString(proKey));
            }
	        
			permissionFilePath = res.getString("permission.file.path");
			// Only the camel-case entry gets this absolute path; the raw "permission.file.path"
			// entry copied by the loop keeps the configured text.
			permissionFilePath = ResourceUtils.getFile(permissionFilePath).getAbsolutePath();
			componentConfigFileDir = res.getString("component.config.file.dir");
			agentConfigFileDir = res.getString("agent.config.file.dir");
			daoConfigFileDir = res.getString("dao.config.file.dir");
			moduleserviceConfigFileDir = res.getString("moduleservice.config.file.dir");
			moduleInitializerConfigFileDir = res.getString("module.initializer.config.file.dir");
			logflag = res.getString("logflag");
			pluginUninstallBackUpPath = res.getString("pluginUninstallBackUpPath");
			cmisProjectPath = res.getString("cmisProjectPath");
			
			// These aliases sit beside the dotted keys from the loop, so
			// "component.config.file.dir" and "componentConfigFileDir" both map to the same value.
			cfgsMap.put("permissionFilePath", permissionFilePath);
			cfgsMap.put("componentConfigFileDir", componentConfigFileDir);
			cfgsMap.put("agentConfigFileDir", agentConfigFileDir);
			cfgsMap.put("daoConfigFileDir", daoConfigFileDir);
			cfgsMap.put("moduleserviceConfigFileDir", moduleserviceConfigFileDir);
			cfgsMap.put("moduleInitializerConfigFileDir", moduleInitializerConfigFileDir);
			cfgsMap.put("logflag", logflag);
			cfgsMap.put("pluginUninstallBackUpPath", pluginUninstallBackUpPath);
			cfgsMap.put("cmisProjectPath", cmisProjectPath);
			
		} catch (Exception e) {
			EMPLog.log("CMIS-PROPERTIES", EMPLog.ERROR, 0, "加载"+FILE_NAME+".properties出错!",e);
			// The message includes the map's contents at the moment of failure, which helps show
			// which keys were read before the error.
			throw new RuntimeException("加载"+FILE_NAME+".properties出错! "+cfgsMap);
		}
		
		isInit = true;
	}
	
	/**
	 * 加载配置中心表数据
	 */
	public void loadData(){
        DataSource ds=null; 
        Connection connection =null;
		try {
			List cfgList = null;
			
			// Requires a component factory registered as "CMISBiz"; its root context supplies the
			// "dataSource" service, and the context is also kept in the static field.
			EMPFlowComponentFactory efc = (EMPFlowComponentFactory)ComponentFactory.getComponentFactory("CMISBiz");
			context= efc.getContextNamed(efc.getRootContextName());
			//数据库连接池
			ds =(DataSource)context.getService("dataSource"); 	
			connection = ConnectionManager.getConnection(ds);
			//获取配置信息
			cfgList = (List)SqlClient.queryList("querySConfigLike", "", connection);
			for(int i=0;i < cfgList.size(); i++){
				CMISDomain cfg = (CMISDomain)cfgList.get(i);
				cfgsMap.put((String)cfg.getDataMap().get("cfg_name") , (String)cfg.getDataMap().get("cfg_value"));
			}
			
			// Runs after the database merge, so a database row named, for example, "logflag" is
			// replaced again by the file value for the nine camel-case keys.
			res = ResourceBundle.getBundle(FILE_NAME);
			permissionFilePath = res.getString("permission.file.path");
			permissionFilePath = ResourceUtils.getFile(permissionFilePath).getAbsolutePath();
			componentConfigFileDir = res.getString("component.config.file.dir");
			agentConfigFileDir = res.getString("agent.config.file.dir");
			daoConfigFileDir = res.getString("dao.config.file.dir");
			moduleserviceConfigFileDir = res.getString("moduleservice.config.file.dir");
			moduleInitializerConfigFileDir = res.getString("module.initializer.config.file.dir");
			logflag = res.getString("logflag");
			pluginUninstallBackUpPath = res.getString("pluginUninstallBackUpPath");
			cmisProjectPath = res.getString("cmisProjectPath");
			
			cfgsMap.put("permissionFilePath", permissionFilePath);
			cfgsMap.put("componentConfigFileDir", componentConfigFileDir);
			cfgsMap.put("agentConfigFileDir", agentConfigFileDir);
			cfgsMap.put("daoConfigFileDir", daoConfigFileDir);
			cfgsMap.put("moduleserviceConfigFileDir", moduleserviceConfigFileDir);
			cfgsMap.put("moduleInitializerConfigFileDir", moduleInitializerConfigFileDir);
			cfgsMap.put("logflag", logflag);
			cfgsMap.put("pluginUninstallBackUpPath", pluginUninstallBackUpPath);
			cfgsMap.put("cmisProjectPath", cmisProjectPath);
			
			EMPLog.log("CMIS-PROPERTIES", EMPLog.DEBUG, 0, "加载配置数据成功!");
		} catch (Exception e) {
			// Unlike init, a failure here is only logged, and the map keeps the rows merged before
			// the error.
			EMPLog.log("CMIS-PROPERTIES", EMPLog.ERROR, 0, "加载配置中心数据出错!",e);
		}finally{
			// The connection is released only if one was obtained; a failure while releasing is
			// logged and swallowed.
			if(connection != null){
				try {
					ConnectionManager.releaseConnection(ds, connection);
				} catch (EMPJDBCException e) {
					EMPLog.log("CMIS-PROPERTIES", EMPLog.ERROR, 0, "释放数据库连接出错!",e);
				}
			}
		}
	}
	
	/**
	 * 根据名称获取属性值
	 * @param key 属性名称
	 * @return
	 */
	public String getPropertyValue(String key){
		// Returns null for a key that neither the bundle nor the database supplied.
		String value = cfgsMap.get(key);
		return value;
	}
	
	/**
	 * 获取所有属性名称
	 * @return
	 */
	public Collection<String> getAllKeys(){
		// A HashMap key set is a live view, so it reflects later loads, and removing from it
		// removes the entry from cfgsMap.
		Collection<String> keys = cfgsMap.keySet();
		return keys;
	}
	
	/**
	 * 获取所有的属性值
	 * @return
	 */
	public Collection<String> getAllValues(){
		// Also a live view of the shared map rather than a snapshot.
		Collection<String> values = cfgsMap.values();
		return values;
	}
	
	/**
	 * 取得 permission.file.path 权限配置文件路径
	 * @return permissionFilePath
	 */
	public String getPermissionFilePath() {
		return permissionFilePath;
	} 
	
	/**
	 * 获取组件加载的目录
	 * @return componentConfigFileDir
	 */
	public String getComponentConfigFileDir() {
		return componentConfigFileDir;
	}

	/**
	 * 获取初始化加载的配置的目录
	 * @return agentConfigFileDir
	 */
	public String getAgentConfigFileDir() {
		return agentConfigFileDir;
	}

	/**
	 * 获取dao加载的目录
	 * @return daoConfigFileDir
	 */
	public String getDaoConfigFileDir() {
		return daoConfigFileDir;
	}

	/**
	 * 获取moduleservice加载的目录
	 * @return moduleserviceConfigFileDir
	 */
	public String getModuleserviceConfigFileDir() {
		return moduleserviceConfigFileDir;
	}

	/**
	 * 获取log日志开关
	 * @return logflag
	 */
	public String getLogflag() {
		return logflag;
	}

	/**
	 * 获取pluginUninstallBackUpPath卸载前备份路径
	 * @return pluginUninstallBackUpPath
	 */
	public String getPluginUninstallBackUpPath() {
		return pluginUninstallBackUpPath;
	}

	/**
	 * 获取cmisProjectPath项目路径
	 * @return
	 */
	public String getCmisProjectPath() {
		return cmisProjectPath;
	}

	/**
	 * 获取module initializer加载的目录
	 * @return moduleInitializerConfigFileDir
	 */
	public String getModuleInitializerConfigFileDir() {
		return moduleInitializerConfigFileDir;
	}
}
