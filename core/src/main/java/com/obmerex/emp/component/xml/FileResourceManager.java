/*
 * Maps file paths to `FileResource` objects through a static map from registered `ServletContext`
 * root paths to their contexts. `addServletContext` fills the map, and `getFileResource` matches a
 * path against those roots. A path inside a registered root becomes a `ServletContextResource`,
 * and any other path becomes a `FileSystemResource`. Contexts must therefore be registered before
 * lookups if their files are to be served through the context.
 */
package com.obmerex.emp.component.xml;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * <p>Description:
 *    FileResource对象的管理类，目前的实现版本完全依靠ServletContext对象来进行解析，使用方法和顺序如下：
 *    1) 将站点作为一个WEB程序进行正常的部署，得到对应的ServletContext对象，将ServletContext对
 *       象传递本方法，完成本站点的注册过程。
 *    2) 得到定义文件的路径，调用本方法的getFileResource(String)，得到一个符合FileResource接口实现的代表此文件的对象．
 *    3) 调用对象的对应方法，完成文件或目录。
 * </p>
 * 
 * @see FileResource
 * @see javax.servlet.ServletContext
 */
public class FileResourceManager {
	
	/**
	 * Keys are root paths that use forward slashes and end in '/'; values are the `ServletContext`
	 * registered for that root.
	 */
	private static Map servletContextCache = new HashMap() ;
	
	/**
	 * 将一个给定的ServletContext加入到管理器中，作为一个属于EMP文件管理体系的Context．加入Context属于
	 * 具体的对象系统部分，而非属于通用定义标准部分，因此必须将一个具体的Context加入后，才可以进行针对文件资源的操作．
	 * 
	 * @param servletContext 要加入EMP体系的ServletContext
	 */
	public static void addServletContext(ServletContext servletContext){
		try {
			URL rootURL = servletContext.getResource("/") ;
			String rootPath = rootURL.getFile() ;
			// Normalising to forward slashes with a trailing '/' lets `getFileResource` match
			// roots by plain prefix after converting the incoming path the same way.
			rootPath = rootPath.replace('\\','/') ;
			if(!rootPath.endsWith("/")){
				rootPath = rootPath + "/" ;
			}
			// Registering the same root again replaces the earlier context.
			servletContextCache.put(rootPath,servletContext) ;
		} catch (MalformedURLException e) {
			EMPLog.log(EMPConstance.EMP_CORE,EMPLog.ERROR,0,"Could not get the ServletContext root path!",e) ;
		}
	}
	
	public static FileResource getFileResource(String filePath){
		if(filePath == null){
			return null ;
		}
		// With no context registered, every path is handled as a plain file-system resource.
		if(	servletContextCache == null || servletContextCache.size() == 0){//缺省全部针对文件系统
			return new FileSystemResource(filePath) ;
		}else{
			filePath = filePath.replace('\\','/') ;	
			Object[] pathes = servletContextCache.keySet().toArray() ;
			
			// When roots nest, more than one key can match, and `HashMap` iteration order decides
			// which one wins.
			for(int i=0; i<pathes.length; i++){
				String tp = (String) pathes[i] ;
				if(filePath.startsWith(tp)){
					// Cutting at length-1 keeps the root's trailing '/' as the leading '/' of the
					// relative path: root "/app/web/" with "/app/web/conf/a.xml" gives
					// "/conf/a.xml".
					String rpath = filePath.substring(tp.length()-1) ;
					ServletContext sc = (ServletContext) servletContextCache.get(tp) ;
					return new ServletContextResource(sc,rpath) ;
				}
			}

			//如果得到这里，说明没有找到专门的ServletContext对象进行处理，缺省归为文件系统管理的对象.
			return new FileSystemResource(filePath) ;
		}
		
	}
	
	/**
	 * 参照getFileResource(String)的解释　
	 */
	public static FileResource getFileResource(File file) {
		// The absolute path is needed so it can be prefix-matched against the registered absolute
		// roots.
		String filePath = file.getAbsolutePath() ;
		return getFileResource(filePath) ;
	}
}
