/*
 * Holds message definitions in a static map keyed by message code. init reads them through the
 * "loadMessage" query on the caller's connection, and CMISMessage reads the map for every lookup.
 */
package com.lanrovio.cmis.pub.msg;

import com.lanrovio.cmis.dao.SqlClient;
import com.lanrovio.cmis.pub.msg.domain.SMsg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class CMISMessageLoader {
	/**
	 * Entries are never removed, so calling init again adds new codes and replaces existing ones.
	 */
	private static final HashMap<String,SMsg> messageCfgPool = new HashMap<String,SMsg>(); 
	@SuppressWarnings("unchecked")
	public static void init(Connection conn){
		try {
			Collection<SMsg> colMsg = SqlClient.queryList("loadMessage", new HashMap<String,String>(), conn);
			for(Iterator it = colMsg.iterator();it.hasNext();){
				SMsg msg = (SMsg)it.next();
				if(msg == null) continue;
				String msgcde = msg.getMsgCde();
				// Rows with no usable code are skipped, since they could never be looked up.
				if(msgcde == null || msgcde.trim().equals("")) continue;
				// Keys are trimmed, so lookups must pass the trimmed code; a duplicate code keeps
				// the row read last.
				messageCfgPool.put(msgcde.trim(), msg);
			}
		} catch (SQLException e) {
			// A failed query leaves the pool as it was and is reported to the caller.
			e.printStackTrace();
			throw new IllegalStateException("Message configuration could not be loaded", e);
		}
	}
	public static HashMap<String,SMsg> getMessageCfgPool() {
		// Returns the live map itself, so changes made by a caller affect all later lookups.
		return messageCfgPool;
	}
	
	
}
