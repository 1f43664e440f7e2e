/*
 * Extracts one entry of a zip archive, whose path a context field names, into a new file beside
 * it. A ZipInputStream finds the first entry with a non-empty name, the streams are closed, and
 * ZipFile then reads that entry again to copy it out. An archive with no such entry writes nothing
 * and still returns "0"; any failure returns "1".
 */
package com.obmerex.emp.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPAction;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UnzipFileAction extends EMPAction {
	String fileNameField = null;

	public String execute(Context context) throws EMPException {
		try {

			String fileName = (String)context.getDataValue(fileNameField);
			InputStream in;
			try{
				in = new FileInputStream(fileName);
			}catch(Exception e){
				throw e;
			}
			ZipInputStream zin;
			try{
				zin = new ZipInputStream(in);

				ZipEntry zipEnt;
				String entryName;

				while ( (zipEnt = zin.getNextEntry()) != null) {
					entryName = zipEnt.getName();

					if (entryName.length() == 0) {
						continue;
					}
					zin.close();
					in.close();
					this.extractZipEntry(fileName, entryName);
					// the streams are closed now, so only the first named entry is extracted
					break;
				}
			}catch(Exception e){
				throw e;
			}
			zin.close();
			in.close();
			return "0";

		} catch (Exception e) {
			return "1";
		}

	}

	private void extractZipEntry(String zipFileName,
			String entryName) throws Exception {
		// The save name drops the archive's last extension and puts the current milliseconds
		// before the next one: at time T, "rpt.txt.zip" becomes "rptT.txt" and "rpt.zip" becomes
		// "rptT".
		int idx = zipFileName.lastIndexOf(".");
		String saveFileName = zipFileName;
		if(idx!=-1){
			saveFileName = saveFileName.substring(0,idx);
			idx = saveFileName.lastIndexOf(".");
			if(idx!=-1){
				saveFileName = saveFileName.substring(0,idx) + System.currentTimeMillis() + saveFileName.substring(idx);
			}else{
				saveFileName = saveFileName + System.currentTimeMillis();
			}
		}
		FileOutputStream fo = new FileOutputStream(saveFileName);
		InputStream zis = null;

		ZipFile zipFile = null;
		try {
		zipFile = new ZipFile(zipFileName);
		zis = zipFile.getInputStream(zipFile.getEntry(entryName));

		byte[] buffer = new byte[2048];
		int len = 0;
		// Copies in chunks of up to 2048 bytes until read returns -1 at the end of the entry.
		while ( (len = zis.read(buffer, 0, 2048)) != -1) {
			fo.write(buffer, 0, len);
			fo.flush();
		}

		zis.close();
		} finally {
			try {
				if (zipFile != null) {
					zipFile.close();
				}
			} finally {
				fo.close();
			}
		}
	}

	public void setFileNameField(String name){
		fileNameField = name;
	}

}
