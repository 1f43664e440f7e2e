/*
 * Fetches the next sequence number by running a mapped query chosen to match the configured
 * database type.
 */
package com.lanrovio.cmis.pub.sequence;

import com.lanrovio.cmis.dao.SqlClient;
import com.lanrovio.cmis.pub.util.CMISPropertyManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

public class CMISSequenceInventor {
	private static CMISSequenceInventor cmisSequenceInventor = null;

	/**
	 * Created lazily on first call and shared afterwards.
	 */
	public static CMISSequenceInventor getInstance() {
		if (cmisSequenceInventor == null)
			cmisSequenceInventor = new CMISSequenceInventor();
		return cmisSequenceInventor;
	}

	@SuppressWarnings("unchecked")
	public BigDecimal getNextSeq(String seqSqlId, Connection conn)
			throws SQLException {
		HashMap hs = new HashMap();
		String databaseType = CMISPropertyManager.getInstance().getPropertyValue("DatabaseType");
		// The SQL id gets a "db2_" or "mysql_" prefix to match DatabaseType; e.g. "seqA" on db2
		// runs "db2_seqA", and other types run it unprefixed.
		if(databaseType.equalsIgnoreCase("db2")){
			hs = (HashMap)SqlClient.queryFirst("db2_"+seqSqlId,null,conn);
		}else if(databaseType.equalsIgnoreCase("mysql")){
			hs = (HashMap)SqlClient.queryFirst("mysql_"+seqSqlId,null,conn);
		}else{
			hs = (HashMap)SqlClient.queryFirst(seqSqlId,null,conn);
		}
		
		

		// The query's first row must hold a BigDecimal under the key "nextval".
		return (BigDecimal) hs.get("nextval");

	}
}
