/*
 * Adapts one Apache Commons FileUpload FileItem to the MultipartFile interface, so each method
 * forwards to the wrapped item; CommonsMultipartResolver creates one for each uploaded file part.
 */
package com.obmerex.emp.web.multipart.commons;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.web.multipart.MultipartFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItem;

/**
 * An Adapter of Apache Commons FileUpload classes under org.apache.commons.fileupload
 * EMP下的FileItem 接口
 * 
 *
 */
public class CommonsMultipartFile implements MultipartFile {

	private FileItem fileItem;

	public CommonsMultipartFile(FileItem fileItem) {
		this.fileItem = fileItem;
	}

	/**
	 * Writes the item's content to the given path with FileItem.write; any failure is logged and
	 * rethrown unchecked with the destination name, so callers need no checked handling.
	 */
	public void copyTo(String descFileName) {
		try {
			fileItem.write(new File(descFileName));
		} catch (Exception ex) {
			EMPLog.log(EMPConstance.EMP_MULTIPART, EMPLog.ERROR, 0, "Failed to copy multipart file: ", ex);
			throw new RuntimeException("Failed to copy multipart file: " + descFileName, ex);
		}
	}

	public void delete() {
		fileItem.delete();
	}

	public byte[] getContent() throws IOException {
		return fileItem.get();
	}

	public InputStream getInputStream() throws IOException {
		return fileItem.getInputStream();
	}

	public String getName() {
		return fileItem.getFieldName();
	}

	/**
	 * FileItem.getName holds the client-side file name, while the form field name comes from
	 * getFieldName in getName above.
	 */
	public String getOriginalFileName() {
		return fileItem.getName();

	}

	public long getSize() {
		return fileItem.getSize();
	}

}
