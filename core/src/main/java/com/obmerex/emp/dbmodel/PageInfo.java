/*
 * Holds paging numbers in public fields, defaulting to page 1, size 10 and record count -1.
 */
package com.obmerex.emp.dbmodel;

/**
 * 分页信息：页码(从1开始)、每页记录数、记录总数(小于0时由查询统计)、本页的起止序号(从1开始)
 */
public class PageInfo {

	public int pageIdx = 1;

	public int pageSize = 10;

	public int recordSize = -1;

	public int beginIdx;

	public int endIdx;

	public void setPageIdx(String pageIdx) {
		// Parses the trimmed text; null or unparsable input is swallowed and the previous value
		// stays, so setPageIdx("x") leaves 1.
		try {
			this.pageIdx = Integer.parseInt(pageIdx.trim());
		} catch (Exception e) {
		}
	}

	public void setPageSize(String pageSize) {
		try {
			this.pageSize = Integer.parseInt(pageSize.trim());
		} catch (Exception e) {
		}
	}

	public void setRecordSize(String recordSize) {
		try {
			this.recordSize = Integer.parseInt(recordSize.trim());
		} catch (Exception e) {
		}
	}
}
