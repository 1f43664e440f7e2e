package com.lanrovio.pub.utils.excel.model;

/**
 * Stand-in (with ExcelReader) for the product's Excel library, which is not to be had.
 * 单元格：类型(POI的CELL_TYPE_*)和值(字符串、Double、Boolean或公式文本)
 */
public class CellVO {

	public int celltype;

	public Object cellvalue;
}
