package com.lanrovio.pub.utils.excel.model;

/**
 * 工作表：名称和单元格[行][列]，空单元格为null
 */
public class SheetVO {

	public String name;

	public CellVO[][] cells;
}
