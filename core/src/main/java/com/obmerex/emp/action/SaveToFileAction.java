/*
 * Formats the context with a named format element and writes the text to a new file whose name
 * carries a serial suffix shared by all instances. The chosen file name is put into the context
 * before formatting, so the format can include it. Returns "0" on success, "1" when formatting
 * fails and "-1" for other failures.
 */
package com.obmerex.emp.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPAction;
import com.obmerex.emp.format.FormatElement;

import java.io.FileWriter;

public class SaveToFileAction extends EMPAction {
	/**
	 * Changed only inside the synchronized getSerial, so concurrent runs receive distinct
	 * suffixes.
	 */
	private static int serial = 0;
	String fileName = null;
	String fileNameField = "fileName";
	String formatName = "fileFormat";
	public SaveToFileAction() {
		super();
	}

	public String execute(Context context) throws EMPException {
		FileWriter fw = null;
		try {
			// With fileName "out/data" and serial 5 this gives "out/data.$5". Both kinds of slash
			// then become the platform separator.
			String saveName = fileName + ".$" + getSerial();
			// normalize path separators
			String separator = System.getProperty("file.separator");
			saveName = saveName.replace('/', separator.charAt(0));
			saveName = saveName.replace('\\', separator.charAt(0));

			context.setDataValue(fileNameField, saveName);
			FormatElement packer = context.getFormat(formatName);
			String content = "";
			try {
				content = (String) packer.format(context);
			} catch (Exception e) {
				return "1";
			}
			fw = new FileWriter(saveName);
			fw.write(content);
		} catch (Exception e) {
			return "-1";
		}
		finally {
			if (fw != null) {
				try{
					fw.close();
				}
				catch (Exception e) {}
			}
		}
		return "0";
	}

	private static synchronized int getSerial()
	{
		try
		{
			return serial++;
		}
		catch(Exception e)
		{
			serial = 0;
			return 0;
		}
	}

	public void setFileName(String name) {
		fileName = name;
	}

	public void setFileNameField(String field) {
		fileNameField = field;
	}

	public void setFormatName(String format) {
		formatName = format;
	}
}
