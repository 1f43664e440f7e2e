/*
 * Represents an uploaded part that EMPMultipartResolver has already written to a temporary file on
 * disk. Every data method reopens that file by path, so size and content show its current state.
 * copyTo moves the file instead of copying it, and after a successful move the stored temp path no
 * longer holds the data.
 */
package com.obmerex.emp.web.multipart.implement;

import com.obmerex.emp.web.multipart.MultipartFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * EMP下实现MultipartFile接口，上传内容保存在临时文件中
 * 
 *
 */
public class EMPMultipartFile implements MultipartFile {

	private String name;

	private String originalFileName;

	private String tempFileName; // 上传已经到了一个临时文件里了

	public EMPMultipartFile() {
	}

	public EMPMultipartFile(String name, String tmpFileName, String srcFileName) {
		this.name = name;
		this.tempFileName = tmpFileName;
		this.originalFileName = srcFileName;
	}

	/**
	 * 获取上传文件对应的参数名
	 **/
	public String getName() {
		return this.name;
	}

	/**
	 * 获取上传文件原始文件名
	 */
	public String getOriginalFileName() {
		return this.originalFileName;
	}

	/**
	 * 获取文件大小
	 */
	public long getSize() {
		// File.length returns 0 when the file is missing, so a temp file that was moved or deleted
		// reports size 0.
		File file = new File(this.tempFileName);
		return file.length();
	}

	/**
	 * 以流的形式获取上传文件的数据 注意使用完成后一定要关闭流
	 */
	public InputStream getInputStream() throws IOException {
		// Each call opens a fresh stream at the start of the file, and the caller owns it and must
		// close it.
		FileInputStream fi = new FileInputStream(this.tempFileName);
		return fi;
	}

	/**
	 * 以字节的形式获取文件数据
	 */
	public byte[] getContent() throws IOException {
		File file = new File(this.tempFileName);
		long len = file.length();

		// The array is sized from the file's current length. The loop repeats read because a
		// single call may return fewer bytes, and it stops early at end of stream.
		byte[] results = new byte[(int) len];
		FileInputStream fi = new FileInputStream(this.tempFileName);
		int thisLen, totLen = 0;
		while (totLen < len) {
			thisLen = fi.read(results, totLen, (int) len - totLen);
			if (thisLen <= 0)
				break;
			totLen += thisLen;
		}
		fi.close();
		return results;
	}

	/**
	 * 将临时文件移动(重命名)到目标路径
	 */
	public void copyTo(String dstFileName) {
		File file = new File(this.tempFileName);

		File dst = new File(dstFileName);
		// A plain rename is tried first; if it fails, for example across file systems, Files.move
		// replaces any existing target, and its I/O errors are rethrown unchecked.
		if (!file.renameTo(dst)) {
			try {
				Files.move(file.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/**
	 * 删除缓存的文件
	 * 
	 */
	public void delete() {
		File file = new File(this.tempFileName);
		// Deleting a file that is already gone just has no effect.
		file.delete();
	}

	public String getTempFileName() {
		return tempFileName;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("EMPMultipartFile: name=").append(this.name).append(" tmpFileName=").append(this.tempFileName)
				.append(" srcFileName=").append(this.originalFileName);
		return buf.toString();
	}

}
