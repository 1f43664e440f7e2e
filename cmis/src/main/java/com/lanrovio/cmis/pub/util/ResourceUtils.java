/*
 * Turns a location string into a File. A classpath: location is found through a class loader and
 * must resolve to a file: URL. A file: location drops the prefix, and any other text is used as
 * the path.
 */
package com.lanrovio.cmis.pub.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * 资源路径转文件：classpath:xxx、file:xxx 或普通路径
 */
public class ResourceUtils {

	public static File getFile(String location) throws FileNotFoundException {
		if (location.startsWith("classpath:")) {
			String path = location.substring("classpath:".length());
			if (path.startsWith("/"))
				path = path.substring(1);
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			URL url = (cl != null ? cl : ResourceUtils.class.getClassLoader()).getResource(path);
			// A resource that is missing, or that resolves to a URL with another protocol such as
			// jar:, cannot be returned as a File.
			if (url == null || !"file".equals(url.getProtocol()))
				throw new FileNotFoundException(location + " cannot be resolved to a file in the file system");
			try {
				return new File(url.toURI());
			} catch (URISyntaxException e) {
				// If the URL is not a valid URI, its raw path text is used instead.
				return new File(url.getFile());
			}
		}
		if (location.startsWith("file:"))
			return new File(location.substring("file:".length()));
		return new File(location);
	}
}
