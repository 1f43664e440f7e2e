/*
 * Holds one column's export settings as public fields: title, data name, dictionary name, cell
 * type and default value.
 */
package com.lanrovio.cmis.view.excel;

/**
 * 列：标题、数据名、字典名、单元格类型(numeric/formula/其它为字符串)及缺省值
 */
public class ExcelColumn {

	/**
	 * The fields are public, so callers read them directly; only setters are provided.
	 */
	public String name;

	public String dataName;

	public String dictName;

	public String cellType;

	public String defalutValue;

	public void setName(String name) {
		this.name = name;
	}

	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	public void setDictName(String dictName) {
		this.dictName = dictName;
	}

	public void setCellType(String cellType) {
		this.cellType = cellType;
	}

	public void setDefalutValue(String defalutValue) {
		this.defalutValue = defalutValue;
	}
}
