/*
 * Turns a parsed spreadsheet into a list of domain objects of the same class as a template object.
 * In each sheet, row 0 holds a hidden header per column, which string2Json parses into a field
 * name, a display name and an optional dictionary name. Row 1 must repeat each display name
 * exactly, or reading stops with ExcelReadException. Every later row becomes a new instance,
 * filled through putData with a map from field name to cell value. Columns that name a dictionary
 * go through getDisplayName, which swaps a cached dictionary label for its code.
 */
package com.lanrovio.cmis.util;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.log.EMPLog;
import com.lanrovio.cmis.cache.CacheClient;
import com.lanrovio.cmis.pub.CMISDomain;
import com.lanrovio.cmis.pub.exception.ExcelReadException;
import com.lanrovio.pub.utils.excel.model.CellVO;
import com.lanrovio.pub.utils.excel.model.ExcelVO;
import com.lanrovio.pub.utils.excel.model.SheetVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 * 导入Excel 转换 实体类工具类
 */
public class ExcelUtil {

	public static List<? extends CMISDomain> getPojoFromExcelVo(
			Context context, ExcelVO excelVO, CMISDomain popojo) throws ExcelReadException, Exception {
		List<CMISDomain> pojoList = new ArrayList<CMISDomain>();
		SheetVO[] sheets = null;
		if (excelVO.sheets != null) {
			sheets = excelVO.sheets;
			for (SheetVO sheetVO : sheets) {
				if (sheetVO.cells != null) {
					// One entry per column of row 0, each holding field name, display name and
					// dictionary name in that order.
					String[][] title = new String[sheetVO.cells[0].length][3];
					for (int i = 0; i < sheetVO.cells.length; i++) {
						if (i == 0) { // 取得数据库字段信息
							for (int x = 0; x < sheetVO.cells[i].length; x++) {
								CellVO cellVO = sheetVO.cells[i][x];
								if (cellVO != null) {
									Object cellvalue = cellVO.cellvalue;
									JSONObject o = string2Json(String
											.valueOf(cellvalue));
									title[x][0] = (String) o.get("dataName"); // 数据库字段
									title[x][1] = (String) o.get("name"); // 中文名称
									title[x][2] = (String) o.get("dictName");// 字典项名称
								}

							}
						} else if (i == 1) { // 验证顺序
							for (int x = 0; x < sheetVO.cells[i].length; x++) {
								CellVO cellVO = sheetVO.cells[i][x];
								if (cellVO != null) {
									Object cellvalue = cellVO.cellvalue;
									String values = String.valueOf(cellvalue);
									// A missing header name, a blank cell or any mismatch throws
									// REP0000021 with the cell text, e.g. header name '主键' with
									// cell '编号'.
									if (title[x][1] == null
											|| StringUtils.isBlank(values)
											|| !String.valueOf(values).equals(
													title[x][1].toString())) {
										throw new ExcelReadException("REP0000021",values,"");
									}
								}
							}
						} else {
							Class<?> popojoClass = popojo.getClass();
							// The template's class needs a no-argument constructor; each data row
							// gets its own fresh instance.
							CMISDomain pojo = (CMISDomain) popojoClass.newInstance();// 实列化
							Map<String, Object> map = new HashMap<String, Object>(); // 用于存储数据库映射值

							for (int x = 0; x < sheetVO.cells[i].length; x++) {
								CellVO cellVO = sheetVO.cells[i][x];
								// Columns whose header gives no field name are skipped, so
								// unlabelled extra columns are ignored.
								if (cellVO != null && title[x][0] != null) {
									Object cellvalue = cellVO.cellvalue;
									String dataName = title[x][0]; // 数据库字段名称
									String dictName = title[x][2];// 字典项名称
									if (StringUtils.isNotBlank(dictName)) {
										cellvalue = getDisplayName(String
												.valueOf(cellvalue), dictName,
												context);
									}
									// A null value is still stored, so the field name is always
									// present as a key.
									if (cellvalue != null) {
										map.put(dataName, cellvalue);
									} else {
										map.put(dataName, null);
									}
								}
							}
							pojo.putData(map);
							pojoList.add(pojo);
						}

					}
				}

			}
			// A sheet with null cells adds nothing, and a null sheet array gives an empty list.
			return pojoList;
		} else {
			return pojoList;
		}
	}

	/**
	 * 数据字典数据转换：按中文名称查找字典项，返回对应的英文名称
	 */
	private static String getDisplayName(String value, String dictName,
			Context context) throws ExcelReadException, Exception {
		// With a null value or dictionary name, the value comes back unchanged.
		if (value != null && dictName != null) {
			IndexedCollection iColl = null;
			String decoratedValue = value;
			try {
				iColl = CacheClient.getDictByType(context, dictName);
				if (iColl == null) {
					EMPLog.log("CMIS", EMPLog.WARNING, 0, "使用字典修饰数据时出错！不存在名为"
							+ dictName + "的字典项！");
					// This is caught by the ExcelReadException handler below and rethrown as
					// DIC0000011 carrying its message.
					throw new ExcelReadException("DIC0000010", dictName, "");
				}
				for (int i = 0; i < iColl.size(); i++) {
					KeyedCollection kColl = (KeyedCollection) iColl.get(i);

					String cnname = (String) kColl.getDataValue("cnname"); // 中文名称
					// The first entry whose cnname equals the value wins; with no match the
					// original text is kept.
					if (value.equals(cnname)) {
						String enname = (String) kColl.getDataValue("enname"); // 英文名称
						decoratedValue = enname;
						break;
					}

				}

				return decoratedValue;
			} catch (ExcelReadException e) {
				EMPLog.log("CMIS-PLAT-ExcelUtil", EMPLog.WARNING, 0,
						"使用字典修饰数据时出错！", e);
				throw new ExcelReadException("DIC0000011", "", e.getMessage());
			} catch (Exception e) {
				// Other failures are only printed, and the value as it stood is returned.
				e.printStackTrace();
			}
			return decoratedValue;
		} else {
			return value;
		}
	}

	public static JSONObject string2Json(String str)
			throws ExcelReadException {
		try {
			// Header text {dataName='id';name='主键';dictName=''} becomes
			// {dataName:'id',name:'主键',dictName:''}. Every ';' and '=' is replaced, including any
			// inside values.
			str = str.replaceAll("\\;", "\\,");
			str = str.replaceAll("\\=", "\\:");
			String ss = "[" + str + "]";
			JSONArray args = JSONArray.fromObject(ss);
			// The text is wrapped as a one-element array and its first element is returned; any
			// parse error is logged and rethrown as REP0000022.
			JSONObject json = JSONObject.fromObject(args.get(0));
			return json;
		} catch (Exception e) {
			EMPLog.log("CMIS-PLAT-ExcelUtil", EMPLog.WARNING, 0,
					"隐藏表头信息["+str+"]解析错误，请使用模版定义的隐藏表头！",e);
			throw new ExcelReadException("REP0000022", str, e.getMessage());
		}
	}

	public static JSONObject string2JsonTwo(String str)
			throws ExcelReadException {
		try {
			// Quotes flat keys and values: {celltype=1;cellvalue=a} becomes
			// {'celltype':'1','cellvalue':'a'}. Nested braces would gain stray quotes too.
			str = str.replaceAll("\\{", "\\{'");
			str = str.replaceAll("\\}", "\\'}");
			str = str.replaceAll("\\=", "\\':'");
			str = str.replaceAll("\\;", "\\','");
			String ss = "[" + str + "]";
			JSONArray args = JSONArray.fromObject(ss);
			JSONObject json = JSONObject.fromObject(args.get(0));
			return json;
		} catch (Exception e) {
			EMPLog.log("CMIS-PLAT-ExcelUtil", EMPLog.WARNING, 0,
					"表格数据["+str+"]解析错误，请联系管理员确定合规的数据要求！",e);
			throw new ExcelReadException("REP0000023", str, e.getMessage());
		}
	}

	/**
	 * Manual check that prints the converted header string and the two values parsed from the
	 * quoted form.
	 */
	public static void main(String[] args) {
		String s = "[{celltype=1;cellvalue={dataName='id', name='主键', dictName=''}}]";
		s = s.replaceAll("\\;", "\\,");
		s = s.replaceAll("\\=", "\\:");
		System.out.println("--------:" + s);
		s = "[{celltype=1;cellvalue=a}]";
		s = s.replaceAll("\\{", "\\{'");
		s = s.replaceAll("\\}", "\\'}");
		s = s.replaceAll("\\=", "\\':'");
		s = s.replaceAll("\\;", "\\','");
		JSONArray array = JSONArray.fromObject(s);
		JSONObject json = JSONObject.fromObject(array.get(0));
		System.out.println("::" + json.get("celltype"));
		System.out.println("::" + json.get("cellvalue"));
	}
}
