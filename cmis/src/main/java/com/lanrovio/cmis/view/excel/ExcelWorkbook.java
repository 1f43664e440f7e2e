/*
 * Holds an Excel export or template definition: the file name and its sheets, kept in the order
 * addExcelSheet receives them.
 */
package com.lanrovio.cmis.view.excel;

import java.util.ArrayList;
import java.util.List;

/**
 * Excel导出/模板定义：文件名和工作表
 */
public class ExcelWorkbook {

	private String fileName;

	private List excelSheets = new ArrayList();

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public List getExcelSheets() {
		return excelSheets;
	}

	public void addExcelSheet(ExcelSheet excelSheet) {
		excelSheets.add(excelSheet);
	}
}
