/*
 * Describes a file-like resource, either a file or a directory, behind one contract: checking
 * existence and type, reading it as a stream, `File` or `URL`, reporting its path and name, and
 * listing child resources.
 */
package com.obmerex.emp.component.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * <p>Description:
 *     文件资源接口，定义了针对文件资源的各类处理行为的标准接口描述．目前主要用于描述诸如文件、目录等资源类型
 * 的各类操作方法．在实现此接口的类内部，可以继承于标准的文件操作，也可以参照某种要求，不依赖标准文件，自定义独自的
 * 文件操作．
 * </p>
 */
public interface FileResource {
	public boolean exists() ;
	public InputStream getInputStream() throws IOException ;
	public boolean isDirectory() ;
	public boolean isFile() ;
	public File getFile() throws IOException ;
	public String getPath() ;
	public String getName() ;
	public URL getURL() throws IOException ;
	
	/**
	 * 列出当前资源的下属所有资源
	 * 
	 * @return 如果当前资源不是一个目录类型资源，日后返回NULL，否则返回一个资源列表
	 */
	public FileResource[] listResource() ;
}
