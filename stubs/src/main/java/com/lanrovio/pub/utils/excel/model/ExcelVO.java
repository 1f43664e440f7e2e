package com.lanrovio.pub.utils.excel.model;

/**
 * Stand-in (with ExcelReader) for the product's Excel library, which is not to be had.
 * 读入的Excel文件：各工作表
 */
public class ExcelVO {

	public SheetVO[] sheets;
}
