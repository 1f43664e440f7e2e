package com.lanrovio.pub.utils.excel.model;

/**
 * Stand-in (with ExcelReader) for the product's Excel library, which is not to be had.
 * 工作表：名称和单元格[行][列]，空单元格为null
 */
public class SheetVO {

	public String name;

	public CellVO[][] cells;
}
