/*
 * Wraps one java.io.File made from the given path and answers every FileResource call by
 * delegating to it; listing a directory turns each child into a new FileSystemResource.
 */
package com.obmerex.emp.component.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * FileResource over a plain file system path (java.io.File).
 */
public class FileSystemResource implements FileResource {

	private final File file;

	public FileSystemResource(String path) {
		// The path is not checked, so the file need not exist yet.
		this.file = new File(path);
	}

	public boolean exists() {
		return file.exists();
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public boolean isFile() {
		return file.isFile();
	}

	public File getFile() throws IOException {
		return file;
	}

	public String getPath() {
		// Backslashes become forward slashes, e.g. conf\a.xml gives conf/a.xml.
		return file.getPath().replace('\\', '/');
	}

	public String getName() {
		return file.getName();
	}

	public URL getURL() throws IOException {
		return file.toURI().toURL();
	}

	/**
	 * @return null if this resource is not a directory
	 */
	public FileResource[] listResource() {
		// listFiles also gives null on an I/O error, so null does not always mean "not a
		// directory".
		File[] files = file.listFiles();
		if (files == null) {
			return null;
		}
		FileResource[] resources = new FileResource[files.length];
		for (int i = 0; i < files.length; i++) {
			resources[i] = new FileSystemResource(files[i].getPath());
		}
		return resources;
	}

}
