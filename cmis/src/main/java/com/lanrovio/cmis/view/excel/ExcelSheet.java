/*
 * Defines one sheet of a workbook: its name, the iColl its rows come from, whether a title row is
 * written, and its columns in the order added.
 */
package com.lanrovio.cmis.view.excel;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作表：名称、数据来源的iColl、是否输出标题行及各列
 */
public class ExcelSheet {

	private String name;

	private String iCollName;

	private boolean title;

	/**
	 * getExcelColumns returns this list itself, so changes made through it change the sheet.
	 */
	private List excelColumns = new ArrayList();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getICollName() {
		return iCollName;
	}

	public void setICollName(String iCollName) {
		this.iCollName = iCollName;
	}

	public boolean isTitle() {
		return title;
	}

	public void setTitle(boolean title) {
		this.title = title;
	}

	public List getExcelColumns() {
		return excelColumns;
	}

	public void addExcelColumn(ExcelColumn excelColumn) {
		excelColumns.add(excelColumn);
	}
}
