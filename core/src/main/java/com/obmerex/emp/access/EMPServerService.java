package com.obmerex.emp.access;

import com.obmerex.emp.data.KeyedCollection;

/**
 * A server started with the web application (see EMPServerServiceListener): it reads its own
 * context file and serves until destroyed.
 */
public interface EMPServerService {

	/**
	 * @param rootPath settings root, the context file is relative to it
	 * @param kColl the server's settings (name, factoryName, sessionIdField ...)
	 */
	public void initialize(String rootPath, String contextFile, KeyedCollection kColl);

	public void destroy();
}
