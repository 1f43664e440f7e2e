/*
 * Compresses the file whose path is held in a context data field into a one-entry zip written next
 * to it as that path plus ".zip", then points the field at the zip. setFileNameField must name the
 * field before execute runs; execute returns "0" when the zip is written and "1" when any
 * exception is thrown along the way.
 */
package com.obmerex.emp.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 将指定数据域中的文件压缩为同名的 zip 文件，并把数据域的值改为压缩后的文件名
 * 
 */
public class ZipFileAction extends EMPAction {

	String fileNameField = null;

	public String execute(Context context) throws EMPException {

		try {

			String fileName = (String) context.getDataValue(fileNameField);
			String zipFileName = fileName + ".zip";

			FileOutputStream output = null;
			ZipOutputStream zipOutput = null;
			try {
				output = new FileOutputStream(zipFileName);
				zipOutput = new ZipOutputStream(output);
			}
			catch (Exception ex) {
				throw ex;
			}

			String entryName = fileName;
			// The entry name drops the directory part, split at the last backslash or else at the
			// last slash. For example "C:\tmp\a.txt" is stored as entry "a.txt" inside
			// "C:\tmp\a.txt.zip".
			int idx = fileName.lastIndexOf("\\");
			if (idx == -1)
				idx = fileName.lastIndexOf("/");
			if (idx != -1) {
				entryName = fileName.substring(idx + 1);
			}
			ZipEntry entry = new ZipEntry(entryName);
			File ff = new File(fileName);
			entry.setSize(ff.length());
			entry.setTime(ff.lastModified());
			entry.setCrc(0);
			CRC32 crc = new java.util.zip.CRC32();
			crc.reset();
			try {
				zipOutput.putNextEntry(entry);
				FileInputStream input = new FileInputStream(fileName);
				try {
					int len = 0;
					byte[] buffer = new byte[2 * 1024]; // 2k
					int bufferLen = 2 * 1024;
					// Each 2 KB chunk read goes both to the zip stream and into the running CRC.
					while ((len = input.read(buffer, 0, bufferLen)) != -1) {
						zipOutput.write(buffer, 0, len);
						crc.update(buffer, 0, len);
					}

					entry.setCrc(crc.getValue());
				} finally {
					input.close();
				}
			} finally {
				zipOutput.close();
			}
			// The field is changed only after the zip stream has closed without error, so a failed
			// run leaves the original file name in place.
			context.setDataValue(fileNameField, zipFileName);

			return "0";
		} catch (Exception e) {
		}
		// Reached only through the empty catch above.
		return "1";
	}

	public void setFileNameField(String field) {
		fileNameField = field;
	}

}
