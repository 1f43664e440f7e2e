/*
 * Carries paging state into a table query and back: requested and current page, first row index,
 * total count and direction.
 */
package com.obmerex.emp.jdbc.table;

public class TableEnquiryInfo {

	public String firstKey = null;

	public String lastKey = null;

	public int pageMode = 0;

	public int recordSize = -1;

	public int maxRecords; // max record size

	public int currentIdx = 1;

	public int currentPage = 0;

	public int targetPage = 1;

	public int seqColumnType = 0;
	
	public static int PAGEDOWN = 0;
	
	public static int PAGEUP = 1;
}
