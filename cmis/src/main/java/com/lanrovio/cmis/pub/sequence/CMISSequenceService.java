/*
 * Supplies sequence numbers. getSequence takes the dataSource service from the context, borrows a
 * connection through ConnectionManager and passes it to the subclass's querySequenceFromDB. The
 * finally block releases the connection whether the query returns or throws.
 */
package com.lanrovio.cmis.pub.sequence;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.jdbc.ConnectionManager;
import com.obmerex.emp.service.EMPService;

import java.sql.Connection;

import javax.sql.DataSource;

/**
 * 序列号服务基类：从上下文的dataSource取连接，由子类从数据库取下一个序号
 */
public abstract class CMISSequenceService extends EMPService {

	/**
	 * 取类型aType、主管者owner的下一个序号
	 */
	public String getSequence(String aType, String owner, Context context) throws EMPException {
		DataSource ds = (DataSource) context.getService("dataSource");
		Connection connection = ConnectionManager.getConnection(ds);
		try {
			return querySequenceFromDB(aType, owner, connection);
		} finally {
			ConnectionManager.releaseConnection(ds, connection);
		}
	}

	/**
	 * Implementations read the next value for aType and owner on a connection that getSequence
	 * owns and releases.
	 */
	protected abstract String querySequenceFromDB(String aType, String owner, Connection connection)
			throws EMPException;
}
