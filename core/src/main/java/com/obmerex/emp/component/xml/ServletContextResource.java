package com.obmerex.emp.component.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletContext;

/**
 * FileResource over web application resources. All paths are relative to the web-app root and read
 * through the ServletContext.
 */
public class ServletContextResource implements FileResource {

	/**
	 * ServletContext this resource refers to
	 */
	private final ServletContext servletContext;

	/**
	 * Path within the web application, never <code>null</code>.
	 * Starts with a slash.
	 */
	private final String path;
	
	/**
	 * Create a new ServletContextResource.
	 * <p>Backslashes are replaced by slashes, and a slash is prepended to
	 * the path if needed.
	 * @param servletContext the ServletContext to load from
	 * @param path the absolute path within the web application
	 */
	public ServletContextResource(ServletContext servletContext, String path) {
		this.servletContext = servletContext;

		// Path must not be null. Windows separators are normalised, e.g. "WEB-INF\conf\a.xml"
		// becomes "/WEB-INF/conf/a.xml".
		path = path.replace('\\', '/');
		
		// the ServletContext expects paths starting with a '/'
	    if (!path.startsWith("/")) {
			path = "/" + path;
	    }
		this.path = path;		
	}

	public InputStream getInputStream() throws IOException {
		InputStream is = this.servletContext.getResourceAsStream(this.path);
		if (is == null) {
			throw new FileNotFoundException("Could not open [" + this.path + "]");
		}
		return is;
	}

	public File getFile() throws IOException {
		String path = this.path;
		// The container returns null when it cannot translate the path to a real file system
		// location, e.g. when running from an unexpanded archive.
		String realPath = this.servletContext.getRealPath(path);
		if (realPath == null) {
			throw new FileNotFoundException("Could not find file [" + path + "]");
		}
		return new File(realPath);
	}

	public String getPath() {
		// File strips a trailing separator and uses the platform separator, so "/WEB-INF/conf/" is
		// returned as "/WEB-INF/conf" with slashes restored.
		String path = (new File(this.path)).getPath();
		if(path!=null)
			path = path.replace('\\', '/');
		return path;
	}

	public String getName() {
		// Last path segment, e.g. "/WEB-INF/conf/" gives "conf".
		File file = new File(this.path);
		return file.getName();
	}

	public URL getURL() throws IOException {
		URL url = this.servletContext.getResource(this.path);
		if (url == null) {
			throw new FileNotFoundException("Could not resolve URL [" + this.path + "]");
		}
		return url;
	}

	public boolean exists() {
		try {
			URL url = this.servletContext.getResource(this.path);
			return (url != null);
		}
		catch (MalformedURLException ex) {
			return false;
		}
	}

	public boolean isDirectory() {
		// getResourcePaths returns null for files and for paths with no entries, so only a
		// listable path counts as a directory.
		Set set = this.servletContext.getResourcePaths(this.path);
		if (set != null)
			return true;
		else{
			return false;
		}
	}

	public FileResource[] listResource() {
		Set set = this.servletContext.getResourcePaths(this.path);
		if (set == null) {
			return null;
		}
		
		// Entries are full paths from the web-app root, so each can be wrapped directly. Their
		// order follows the set's iteration, not sorted.
		FileResource[] resources = new FileResource[set.size()];
		Iterator iterator = set.iterator();
		int i = 0;
		while(iterator.hasNext()){
			String path = (String)iterator.next();
			resources[i] = new ServletContextResource(servletContext, path);
			i++;
		}
		return resources;
	}

	/**
	 * Anything not listable, including a path that does not exist, is reported as a file.
	 */
	public boolean isFile() {
		return !this.isDirectory();
	}

}
