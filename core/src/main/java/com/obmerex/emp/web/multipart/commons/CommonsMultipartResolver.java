/*
 * Parses multipart requests with Apache Commons FileUpload, backed by a disk item factory whose
 * temp directory and total size limit are set through the setters. resolverMultipart splits the
 * parsed items into form fields, which are decoded with the request charset, and file parts, which
 * are wrapped as CommonsMultipartFile. Both kinds go into a name-to-String[] parameter map, and
 * file parts also go into a field-name-to-file map. The two maps are handed to
 * EMPMultipartHttpServletRequest. cleanup does nothing here.
 */
package com.obmerex.emp.web.multipart.commons;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.web.multipart.EMPMultipartHttpServletRequest;
import com.obmerex.emp.web.multipart.MultipartHttpServletRequest;
import com.obmerex.emp.web.multipart.MultipartResolver;
import com.obmerex.emp.web.multipart.UploadStatusListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

/**
 * Multipart resolver implementation using Apache Commons FileUpload.
 * 
 * <p>
 * 采用Apache commons FileUpload处理
 * 
 *
 */
public class CommonsMultipartResolver implements MultipartResolver {

	/**
	 * The factory and the parser hold the real settings: setTempFileRootPath changes the factory's
	 * repository and setMaxFileSize changes the parser's size limit, so a change applies to later
	 * parses.
	 */
	private final DiskFileItemFactory fileItemFactory;

	private final FileUpload fileUpload;

	private String tempFileRootPath = "C:/Temp";

	/**
	 * Only setMaxFileSize pushes this value into the parser; in Commons FileUpload a limit of -1
	 * means no limit.
	 */
	private long maxFileSize = -1;

	private boolean seperateViaDate = false;

	private String dateDirFormat = "yy-MM-dd";

	private boolean reserveUploadFile = false;

	public CommonsMultipartResolver() {
		this.fileItemFactory = new DiskFileItemFactory();
		this.fileUpload = new ServletFileUpload(this.fileItemFactory);
	}

	public void cleanup(MultipartHttpServletRequest request) {
	}

	public boolean isMultipart(HttpServletRequest request) {
		return ServletFileUpload.isMultipartContent(new ServletRequestContext(request));
	}

	public MultipartHttpServletRequest resolverMultipart(HttpServletRequest request, UploadStatusListener listener)
			throws Exception {
		// When the request names no charset, form fields are decoded as UTF-8, so enc is non-null
		// from here on.
		String enc = request.getCharacterEncoding();
		if (enc == null) {
			enc = "utf-8";
		}
		Map hParams = new HashMap();
		Map fileMap = new HashMap();

		try {
			// The cast is needed because parseRequest(HttpServletRequest) is declared on
			// ServletFileUpload; the constructor always builds one.
			List fileItems = ((ServletFileUpload) this.fileUpload).parseRequest(request);

			// Convert the file items into our own item formats.
			Iterator it = fileItems.iterator();
			while (it.hasNext()) {
				FileItem fileItem = (FileItem) it.next();
				if (fileItem.isFormField()) {
					// fileItem是普通属性
					String value;
					if (enc != null) {
						try {
							value = fileItem.getString(enc);
						} catch (UnsupportedEncodingException ex) {
							EMPLog.log(EMPConstance.EMP_MULTIPART, EMPLog.WARNING, 0, "Could not decode multipart item '"
									+ fileItem.getFieldName() + "' with encoding '" + enc + "': using platform default");
							value = fileItem.getString();
						}
					} else {
						value = fileItem.getString();
					}

					addParameter(fileItem.getFieldName(), value, hParams);
				} else {
					// fileItem是上传文件
					CommonsMultipartFile file = new CommonsMultipartFile(fileItem);
					// When two file parts share a field name, the later one replaces the earlier
					// in fileMap, while both client file names are appended to the parameter
					// values.
					fileMap.put(fileItem.getFieldName(), file);
					// The client-side file name is also stored as the field's parameter value, so
					// a parameter lookup on a file field yields the uploaded file name.
					addParameter(fileItem.getFieldName(), fileItem.getName(), hParams);
					EMPLog.log(EMPConstance.EMP_MULTIPART, EMPLog.INFO, 0, "Found multipart file [" + file.getName()
							+ "] of size " + file.getSize() + " bytes with original filename [" + file.getOriginalFileName()
							+ "]. ");
				}
			}

		} catch (Exception e) {
			// Any parse failure, for example exceeding the size limit, is logged with the request
			// URI and rethrown unchanged, and no partial request is built.
			EMPLog.log(EMPConstance.EMP_MULTIPART, EMPLog.ERROR, 0, "failed to resolve multipart for " + request.getRequestURI()
					+ " :exception: ", e);
			throw e;
		}
		EMPMultipartHttpServletRequest multiRequest = new EMPMultipartHttpServletRequest(request, hParams, fileMap);

		return multiRequest;
	}

	/**
	 * Accumulates repeated keys into a growing String[] in arrival order: adding a=1 and then a=2
	 * leaves {"1","2"} under "a", the shape the servlet parameter-values API uses.
	 */
	protected void addParameter(String key, String value, Map hParams) {
		EMPLog.log(EMPConstance.EMP_MULTIPART, EMPLog.DEBUG, 0, "Add new parameter " + key + "=" + value);
		Object preValueObj = hParams.get(key);
		if (preValueObj == null) {
			hParams.put(key, new String[] { value });
		} else {
			// key已经存在了，拼到后面去
			int len = ((String[]) preValueObj).length;
			String[] sArr = new String[len + 1];
			System.arraycopy((String[]) preValueObj, 0, sArr, 0, len);
			sArr[sArr.length - 1] = value;
			hParams.put(key, sArr);
		}
	}

	// Public accessing interfaces

	public String getDateDirFormat() {
		return dateDirFormat;
	}

	public void setDateDirFormat(String dateDirFormat) {
		this.dateDirFormat = dateDirFormat;
	}

	public long getMaxFileSize() {
		return maxFileSize;
	}

	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
		// FileUpload.setSizeMax limits the whole request, not each single file.
		fileUpload.setSizeMax(maxFileSize);
	}

	public boolean isReserveUploadFile() {
		return reserveUploadFile;
	}

	public void setReserveUploadFile(boolean reserveUploadFile) {
		this.reserveUploadFile = reserveUploadFile;
	}

	public boolean isSeperateViaDate() {
		return seperateViaDate;
	}

	public void setSeperateViaDate(boolean seperateViaDate) {
		this.seperateViaDate = seperateViaDate;
	}

	public String getTempFileRootPath() {
		return tempFileRootPath;
	}

	public void setTempFileRootPath(String tempFileRootPath) {
		this.tempFileRootPath = tempFileRootPath;
		try {
			// A failure to set the repository is logged and swallowed, and the field keeps the new
			// path either way.
			fileItemFactory.setRepository(new File(tempFileRootPath));
		} catch (Exception ex) {
			EMPLog.log(EMPConstance.EMP_MULTIPART, EMPLog.ERROR, 0, "failed to set tempfile root path: ", ex);
		}
	}

}
