/*
 * Parses multipart/form-data bodies by hand, without Commons FileUpload. It reads the request
 * stream in lines of at most 1024 bytes, takes the first line as the part delimiter, reads each
 * part's headers for name and filename, then collects the body until the next delimiter. Text
 * parts become String[] parameter values. File parts are streamed into uniquely named files under
 * tempFileRootPath, optionally inside a dated subfolder, and registered as EMPMultipartFile, with
 * the stored path added as the parameter value. The optional UploadStatusListener receives start,
 * running byte totals and done.
 */
package com.obmerex.emp.web.multipart.implement;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.web.multipart.EMPMultipartHttpServletRequest;
import com.obmerex.emp.web.multipart.MultipartHttpServletRequest;
import com.obmerex.emp.web.multipart.MultipartResolver;
import com.obmerex.emp.web.multipart.UploadStatusListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * OpenEMP自带的文件上传解析器<br>
 * 
 * <p>
 * OpenEMP自带的文件上传解析器
 * 
 *
 */
public class EMPMultipartResolver implements MultipartResolver {

	/**
	 * getFileName joins paths with "/", and only dated subfolders are created on demand, so this
	 * root directory itself must already exist.
	 */
	private String tempFileRootPath = "C:/Temp";

	/**
	 * Compared with the whole request's Content-Length, not with each file; 0 or below turns the
	 * check off.
	 */
	private long maxFileSize = -1;

	private boolean seperateViaDate = false;

	private String dateDirFormat = "yy-MM-dd";

	private boolean reserveUploadFile = false;

	public void EMPMultiPartResolver() {
	}

	public boolean isMultipart(HttpServletRequest request) {
		String contentType = request.getContentType();
		if (contentType == null)
			return false;
		// Only the presence of "boundary=" in the Content-Type is checked.
		int i = contentType.indexOf("boundary=");
		if (i != -1)
			return true;

		return false;
	}

	public MultipartHttpServletRequest resolverMultipart(HttpServletRequest request, UploadStatusListener listener)
			throws Exception {

		Map hParams = new HashMap();
		Map fileMap = new HashMap();
		FileOutputStream fo = null;

		String enc = request.getCharacterEncoding();
		if (enc == null) {
			enc = "utf-8";
		}

		String endBoundary = "";

		String contentType = request.getContentType();
		// 获取分割串
		int i = contentType.indexOf("boundary=");
		if (i != -1)
			// 分割边界
			endBoundary = "--" + contentType.substring(i + 9) + "--";

		String boundary = "";

		// An empty body returns null instead of a wrapped request; an unknown length (-1) passes
		// the size check below.
		int length = request.getContentLength();
		if (length == 0)
			return null;
		if (this.maxFileSize > 0 && length > this.maxFileSize) {
			throw new EMPException("File size over the setting max size of [" + this.maxFileSize + "]!");
		}
		if (listener != null) {
			listener.start(length);
		}
		InputStream is = request.getInputStream();
		int bufferSizeInt = 1024;
		byte[] buffer = new byte[bufferSizeInt];

		int readLen = 0, totalLen = 0;
		int bytesReaded = 0;
		// Sized 1024 + 2 so that after a flush the two held-back bytes plus one full 1024-byte
		// chunk fit exactly.
		byte[] contentBuffer = new byte[bufferSizeInt + 2];
		int contentLen = 0; // 内容的长度，contenBuffer数组里从第0个元素开始

		try {
			String readLine = "";
			// 取boundary
			LineInfo lInfo = readLine(buffer, is);
			readLen = lInfo.len;

			bytesReaded += readLen;
			if (listener != null) {
				listener.bytesRead(bytesReaded);
			}

			// buffer此时是boundary行的内容
			if (enc == null) {
				boundary = new String(buffer, 0, readLen);
			} else {

				boundary = new String(buffer, 0, readLen, enc);
			}

			boolean isEnd = false;
			while (isEnd == false) {
				boolean isFile = false;
				// 获取一行内容
				lInfo = readLine(buffer, is);
				readLen = lInfo.len;
				// A zero-length read means the stream ended.
				if (readLen == 0)
					break;

				bytesReaded += readLen;

				String descript = new String(buffer, 0, readLen, enc);
				String parameterName = "";
				String fileName = "";
				int nb = descript.indexOf("name=");
				if (nb != -1) {
					int ne = descript.indexOf("\"", nb + 6);
					// 参数名不带""(双引号)，所以这里要＋6（6 = "name=".length + 1）
					parameterName = descript.substring(nb + 6, ne);

				}
				int fb = descript.indexOf("filename=");
				// The character at fb + 10 follows filename=", so an empty filename="" (a file
				// input left blank) is treated as a plain text field.
				if (fb != -1 && descript.charAt(fb + 10) != '"') {
					int fe = descript.indexOf("\"", fb + 10);
					// 10 = filename=".length
					fileName = descript.substring(fb + 10, fe);
					isFile = true;
					EMPLog.log(EMPConstance.EMP_MULTIPART, EMPLog.INFO, 0, "Receive upload file:" + fileName);
					// 生成上传文件存储名
					String file = getFileName(fileName);
					EMPMultipartFile empMultiPartFile = new EMPMultipartFile(parameterName, file, fileName);

					// For a repeated file field the later part replaces the earlier in fileMap,
					// while the earlier part's file and its path in the parameter values remain.
					if (fileMap.get(parameterName) != null) {
						EMPLog.log(EMPConstance.EMP_MULTIPART, EMPLog.WARNING, 0, "duplicate mulpart fileName of "
								+ parameterName + " for request: " + request.getRequestURI());
					}
					fileMap.put(parameterName, empMultiPartFile);
					addParameter(parameterName, file, hParams);
					// The stream opened here stays open through the body loop and is closed when
					// the delimiter is reached.
					fo = openFileForWrite(file);

				}

				// 跳过其余的头部行，直到空行
				while (true) {
					lInfo = readLine(buffer, is);
					readLen = lInfo.len;
					bytesReaded += readLen;
					String tmp = new String(buffer, 0, readLen, enc);
					if (tmp.trim().length() == 0)
						break;
				}

				if (listener != null) {
					listener.bytesRead(bytesReaded);
				}

				contentLen = 0;
				// 初始化
				while (true) {
					lInfo = readLine(buffer, is);
					readLen = lInfo.len;

					bytesReaded += readLen;
					if (listener != null) {
						listener.bytesRead(bytesReaded);
					}

					if (readLen <= 0) {
						// 已经到了尽头
						if (contentLen > 0 && isFile) {
							this.writeToFile(fo, contentBuffer, contentLen);
							contentLen = 0;
						}
						break;
					} else if (lInfo.isLine) {
						// 该行是一行文字，非文件内容,有可能是小段内容

						readLine = new String(buffer, 0, readLen, enc);

						// The opening delimiter is matched with its CRLF, and the closing one
						// after trimming; either one ends the current part.
						if (readLine.equals(boundary) || readLine.trim().equals(endBoundary)) {
							// 已经走到了例行分隔行，该行没有任何缓冲内容，直接退出循环进行下一个文件或内容的读取
							if (isFile) {
								// 是一个文件，需要将该文件内容写入到文件中去
								if (contentLen > 2) {
									// 末尾的回车换行(2字节)不属于文件内容
									this.writeToFile(fo, contentBuffer, contentLen - 2);
								}
								try {
									EMPLog.log(EMPConstance.EMP_MULTIPART, EMPLog.INFO, 0, "Receive upload file:"
											+ fileName + " finished!");
									fo.close();
								} catch (Exception ee) {
									EMPLog.log(EMPConstance.EMP_MULTIPART, EMPLog.ERROR, 0, "Receive upload file:"
											+ fileName + " failed to close!", ee);
								}

								break;
							}
							// 普通文本行，末尾两个字符为回车换行(13,10)，不计入内容
							String content = new String(contentBuffer, 0, contentLen - 2, enc);
							addParameter(parameterName, content, hParams);
							break;
						}
					}

					// 要么是文件，要么是例行分隔行的缓冲区
					// 下面把数据往contentbuffer追
					if (contentLen + readLen > contentBuffer.length) {
						// 超出缓冲区：文件内容直接写出，文本内容则扩大缓冲区
						if (isFile) {
							// the last two bytes stay: they may be the CRLF before the boundary
							writeToFile(fo, contentBuffer, contentLen - 2);
							System.arraycopy(contentBuffer, contentLen - 2, contentBuffer, 0, 2);
							System.arraycopy(buffer, 0, contentBuffer, 2, readLen);
							contentLen = 2 + readLen;
						} else {
							// 如果是普通的文本域内容，有可能增长contentBuffer长度，有风险
							byte[] tmp = new byte[contentBuffer.length + bufferSizeInt];
							System.arraycopy(contentBuffer, 0, tmp, 0, contentLen);
							contentBuffer = tmp;
							System.arraycopy(buffer, 0, contentBuffer, contentLen, readLen);
							contentLen = contentLen + readLen;
							totalLen += readLen;
						}
					} else {
						System.arraycopy(buffer, 0, contentBuffer, contentLen, readLen);
						contentLen = contentLen + readLen;
						totalLen += readLen;
					}
				}// end of while get content
			}// end of read client stream
			try {
				fo.close();
			} catch (Exception ee) {
			}
		} catch (Exception e) {
			// On any failure the open file stream is closed best-effort and the original exception
			// propagates, and files already created stay on disk.
			try {
				fo.close();
			} catch (Exception ee) {
			}
			throw e;
		}// end of try
		if (listener != null) {
			listener.done();
		}

		EMPMultipartHttpServletRequest multiRequest = new EMPMultipartHttpServletRequest(request, hParams, fileMap);
		return multiRequest;
	}

	/**
	 * Reads one byte at a time until a '\n' (kept in the buffer), end of stream, or a full buffer.
	 * isLine is true only when the newline was read, which lets the caller tell complete lines,
	 * including possible delimiters, from mid-file 1024-byte chunks. len 0 means the stream has
	 * ended.
	 */
	public LineInfo readLine(byte[] buf, InputStream is) throws IOException {
		boolean isString = false;
		int maxLen = buf.length; // 当前行的Buffer分配的空间
		int lineLength = 0, off = 0;

		while (true) {
			int chr = 0;
			try {
				chr = is.read();
			} catch (IOException e) {
				throw e;
			}

			if (chr == '\n') {
				buf[off++] = (byte) chr;
				isString = true;
				break;
			}
			if (chr == -1)
				break;
			buf[off++] = (byte) chr;
			if (off >= maxLen) {
				break;
			}
		}
		LineInfo lInfo = new LineInfo();
		lInfo.isLine = isString; // 是一正常行，读到了\n字符
		lInfo.len = off;
		lInfo.lineBuf = buf;
		return lInfo;
	}

	private void writeToFile(FileOutputStream fo, byte[] content, int len) throws Exception {
		try {
			fo.write(content, 0, len);
			fo.flush();
		} catch (Exception e) {
			throw e;
		}
	}

	private FileOutputStream openFileForWrite(String fileName) throws Exception {
		try {
			FileOutputStream fo = new FileOutputStream(fileName);
			return fo;
		} catch (Exception e) {
			throw e;
		}
	}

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

	/**
	 * Drops any client directory part after turning backslashes into slashes, so "C:\dir\a.txt"
	 * gives "a.txt". If that name is taken it tries "0-a.txt", "1-a.txt" and so on, then creates
	 * the empty file so later calls see the name as used. It is synchronized so two concurrent
	 * uploads cannot pick the same name between the existence check and the creation.
	 */
	private synchronized String getFileName(String uploadFileName) {
		String tmp = uploadFileName.replace('\\', '/');
		int idx = tmp.lastIndexOf('/');
		if (idx != -1) {
			tmp = tmp.substring(idx + 1);
		}

		String fileName = null;
		if (!this.seperateViaDate) {
			fileName = this.tempFileRootPath + "/" + tmp;
		} else {
			fileName = this.tempFileRootPath + "/" + this.getFolderByDate() + "/" + tmp;
		}
		File file = new File(fileName);
		idx = 0;
		while (file.exists()) {
			if (!this.seperateViaDate) {
				fileName = this.tempFileRootPath + "/" + idx + "-" + tmp;
			} else {
				fileName = this.tempFileRootPath + "/" + this.getFolderByDate() + "/" + idx + "-" + tmp;
			}
			idx++;
			file = new File(fileName);
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
		}

		return fileName;

	}

	/**
	 * Formats today's date with dateDirFormat, for example "yy-MM-dd", and creates that folder
	 * under the root when absent; an invalid pattern yields an empty folder name.
	 */
	private String getFolderByDate() {

		try {
			SimpleDateFormat dataFmt = new SimpleDateFormat(this.dateDirFormat);
			String date = dataFmt.format(new Date());
			File rootPath = new File(tempFileRootPath + "/" + date);
			if (!rootPath.exists()) {
				rootPath.mkdir();
			}
			return date;
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * lineBuf is the caller's own buffer, not a copy, so the next read overwrites it.
	 */
	private class LineInfo {
		byte[] lineBuf;

		int len;

		boolean isLine = false;
	}

	/**
	 * Removes nothing; each EMPMultipartFile's delete or copyTo deals with its own temporary file.
	 */
	public void cleanup(MultipartHttpServletRequest request) {

	}

	// Public accessing interfaces
	public String getTempFileRootPath() {
		return tempFileRootPath;
	}

	/**
	 * 设置临时文件的路径
	 * 
	 */
	public void setTempFileRootPath(String tempFileRootPath) {
		this.tempFileRootPath = tempFileRootPath;
	}

	public void setDateDirFormat(String dateDirFormat) {
		this.dateDirFormat = dateDirFormat;
	}

	public void setSeperateViaDate(boolean seperateViaDate) {
		this.seperateViaDate = seperateViaDate;
	}

}
