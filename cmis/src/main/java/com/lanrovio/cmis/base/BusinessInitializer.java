package com.lanrovio.cmis.base;

import com.obmerex.emp.core.Context;

import java.sql.Connection;

/**
 * Implementations set up business parameters and objects using the given database connection.
 */
public interface BusinessInitializer {
	/**
	 * 初始化业务参数和业务对象
	 * @param context 
	 * @param conn 数据库链接
	 * @throws Exception
	 */
	public void initialize(Context context,Connection conn)throws Exception;
}
