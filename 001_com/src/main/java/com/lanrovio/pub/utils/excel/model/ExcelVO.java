package com.lanrovio.pub.utils.excel.model;

/**
 * 读入的Excel文件：各工作表
 */
public class ExcelVO {

	public SheetVO[] sheets;
}
