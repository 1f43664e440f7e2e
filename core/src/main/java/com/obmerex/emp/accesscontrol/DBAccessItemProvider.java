/*
 * Stores access-control groups and items in the EMP_ACCESSITEMGROUP and EMP_ACCESSITEM tables over
 * JDBC. Connections are borrowed from and returned to ConnectionManager for the configured
 * EMPDataSource. Every group id written gets a node-id prefix built from the JMX registry info.
 * Loading reads only rows whose GROUP_ID starts with that prefix and strips it, so several nodes
 * can share one database. An item without a group is stored under the literal group id "null"
 * behind the prefix. Each public method logs and returns when no data source is set, and logs
 * instead of rethrowing any failure, so callers never see an error.
 */
package com.obmerex.emp.accesscontrol;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.jdbc.ConnectionManager;
import com.obmerex.emp.jdbc.EMPDataSource;
import com.obmerex.emp.jdbc.EMPJDBCException;
import com.obmerex.emp.jdbc.GetConnectionFailedException;
import com.obmerex.emp.jmx.support.EMPJMXManager;
import com.obmerex.emp.jmx.support.RegistryInfo;
import com.obmerex.emp.log.EMPLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * 将可访问项数据保存在数据库中的IAccessItemProvider。
 * <p>
 * 本实现中使用JDBC的方式来访问数据库，数据源以EMP中定义的EMPDataSource的形式设置。
 * 
 */
public class DBAccessItemProvider implements IAccessItemProvider {

	/**
	 * 存放可访问项的数据源。
	 * <p>
	 * 本类使用JDBC访问方式，所以此dataSource是一个EMPDataSource
	 * 
	 */
	private EMPDataSource dataSource;

	/**
	 * 空的GroupId时，保存在数据库中的内容。
	 * 
	 */
	public static final String NULL_GROUP_ID = "null";

	/**
	 * 从数据库中加载所有可访问项，设置到controller中去。<br/>
	 * 当数据库中保存的groupId为"null"时，认为此为一个不属于任何group的可访问项。
	 * <p>
	 * 保存在数据库中的groupId前面都会加上本节点Id来区分节点，加载时只读取本节点的数据，并去掉groupId中的节点Id。
	 * 
	 * @param controller
	 *            EMPAccessController 一般情况下，应为EMPConcurrentAccessController
	 * @see IAccessItemProvider#loadAccessItems(EMPAccessController)
	 */
	public void loadAccessItems(EMPAccessController controller) {
		String nodeId = getAppNodeId();
		if (this.dataSource == null) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "Database not set for DBAccessItemProvider!");
			return;
		}

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			connection = getConnection();
			// Maps each stripped group id to the AccessItemGroup object just handed to the
			// controller, so the item pass below can attach items to that same object.
			Map tempGroupMap = new HashMap();
			// 读取所有组定义
			String queryGrouptSql = "SELECT GROUP_ID, GROUP_LABEL, GROUP_DESC, MAX_CONCURRENT"
					+ ", SLOPE FROM EMP_ACCESSITEMGROUP WHERE GROUP_ID LIKE ? ESCAPE '!'";
			statement = connection.prepareStatement(queryGrouptSql);
			// Selects only this node's rows, e.g. node id "[h:8080\my_app]." gives the pattern
			// "[h:8080\my!_app].%", where the underscore matches only itself.
			statement.setString(1, toLikePrefix(nodeId));
			rs = statement.executeQuery();
			while (rs.next()) {
				String groupId = rs.getString(1);
				// Strips the node prefix, so a stored "[h:8080\app].g1" becomes "g1" and the
				// no-group marker row becomes "null".
				groupId = convertGroupIdFromDB(groupId, nodeId);
				String groupLabel = rs.getString(2);
				String groupDesc = rs.getString(3);
				int maxConcurrent = rs.getInt(4);
				int slope = rs.getInt(5);
				// The "null" id marks ungrouped items and is not a real group, so no group object
				// is built for it.
				if (!NULL_GROUP_ID.equals(groupId)) {
					AccessItemGroup group = new AccessItemGroup();
					group.setId(groupId);
					group.setLabel(groupLabel);
					group.setDesc(groupDesc);
					group.setMaxConcurrent(maxConcurrent);
					group.setSlope(slope);

					controller.addAccessItemGroup(group);
					tempGroupMap.put(groupId, group);
				}
			}
			// The first result set and statement are closed here because the variables are reused
			// below, and the finally block only closes the last ones assigned.
			rs.close();
			statement.close();

			// 读取所有条目定义
			String queryItemSql = "SELECT ITEM_ID, GROUP_ID, MAX_CONCURRENT"
					+ ", SLOPE, EXTRA FROM EMP_ACCESSITEM WHERE GROUP_ID LIKE ? ESCAPE '!'";
			statement = connection.prepareStatement(queryItemSql);
			statement.setString(1, toLikePrefix(nodeId));
			rs = statement.executeQuery();
			while (rs.next()) {
				String itemId = rs.getString(1);
				String groupId = rs.getString(2);
				groupId = convertGroupIdFromDB(groupId, nodeId);
				int maxConcurrent = rs.getInt(3);
				int slope = rs.getInt(4);
				int extra = rs.getInt(5);
				AccessItem item = new AccessItem();
				item.setId(itemId);
				item.setMaxConcurrent(maxConcurrent);
				item.setSlope(slope);
				item.setExtra(extra);
				// A null here covers items stored under "null" and items whose group row no longer
				// exists; both are added to the controller as standalone items. Any other item
				// goes into its group object, which the controller already holds.
				AccessItemGroup group = (AccessItemGroup) tempGroupMap.get(groupId);
				if (group == null) {
					controller.addAccessItem(item);
				} else {
					group.addAccessItem(item);
				}
			}
			// Reached only after both passes finish; the success message is not logged after a
			// partial load.
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.INFO, 0, new StringBuffer().append("AccessItems loaded from :").append(
					this.dataSource).toString());
		} catch (Exception e) {
			// Any failure, including a missing connection, is only logged. Groups and items added
			// before the failure stay in the controller, so the load can be partial.
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, new StringBuffer().append("Failed to load accessItems from :").append(
					this.dataSource).toString(), e);
		} finally {
			// The result set is closed separately because closeConnection handles only the
			// statement and the connection.
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
			}
			closeConnection(connection, statement);
		}
	}

	/**
	 * 向Provider中增加可访问项条目。
	 * <p>
	 * 在此，会将可访问项的定义保存在数据库中。<br>
	 * groupId在插入之前，会加上节点Id前缀，以区分不同的节点。
	 * 
	 * @param item
	 *            AccessItem 增加的可访问项条目
	 * @param groupId
	 *            String 可访问项条目所属组的Id
	 * @see IAccessItemProvider#addAccessItem(AccessItem, String)
	 */
	public void addAccessItem(AccessItem item, String groupId) {
		String nodeId = getAppNodeId();
		if (this.dataSource == null) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "Database not set for DBAccessItemProvider!");
			return;
		}
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = getConnection();
			// An ungrouped item is stored as "null" so that loadAccessItems later recognizes it as
			// standalone.
			if (groupId == null) {
				groupId = NULL_GROUP_ID;
			}
			statement = connection.prepareStatement("INSERT INTO EMP_ACCESSITEM(ITEM_ID, GROUP_ID"
					+ ", MAX_CONCURRENT, SLOPE, EXTRA) VALUES(?,?,?,?,?)");
			statement.setString(1, item.getId());
			// The prefix is applied after the null mapping, so an ungrouped row becomes
			// "<nodeId>null" and still matches this node's LIKE pattern on load.
			groupId = convertGroupIdToDB(groupId, nodeId);
			statement.setString(2, groupId);
			statement.setInt(3, item.getMaxConcurrent());
			statement.setInt(4, item.getSlope());
			statement.setInt(5, item.getExtra());
			statement.executeUpdate();
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, new StringBuffer().append("Failed to add accessItem to :").append(this.dataSource)
					.toString(), e);
		} finally {
			closeConnection(connection, statement);
		}
	}

	/**
	 * 向Provider中增加可访问项组。<br/>
	 * 在此，会将可访问项组的定义保存在数据库中。
	 * 
	 * @see com.obmerex.emp.accesscontrol.IAccessItemProvider#addAccessItemGroup(com.obmerex.emp.accesscontrol.AccessItemGroup)
	 * @param group
	 *            AccessItemGroup 可访问项组
	 */
	public void addAccessItemGroup(AccessItemGroup group) {
		if (this.dataSource == null) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "Database not set for DBAccessItemProvider!");
			return;
		}

		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = getConnection();
			statement = connection.prepareStatement("INSERT INTO EMP_ACCESSITEMGROUP(GROUP_ID"
					+ ", GROUP_LABEL, GROUP_DESC, MAX_CONCURRENT, SLOPE) VALUES(?,?,?,?,?)");
			String nodeId = getAppNodeId();
			// The same node prefix as the item rows is applied here, so items saved under this
			// group id find the group on the next load.
			String groupId = convertGroupIdToDB(group.getId(), nodeId);
			statement.setString(1, groupId);
			statement.setString(2, group.getLabel());
			statement.setString(3, group.getDesc());
			statement.setInt(4, group.getMaxConcurrent());
			statement.setInt(5, group.getSlope());
			statement.executeUpdate();
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, new StringBuffer().append("Failed to add accessItemGroup to :").append(
					this.dataSource).toString(), e);
		} finally {
			closeConnection(connection, statement);
		}
	}

	/**
	 * 编辑可访问项。<br/>
	 * 在此，会将可访问项的定义更新到数据库中。
	 * 
	 * @see com.obmerex.emp.accesscontrol.IAccessItemProvider#editAccessItem(com.obmerex.emp.accesscontrol.AccessItem,
	 *      java.lang.String)
	 * @param item
	 *            AccessItem 更新的可访问项
	 * @param groupId
	 *            String 可访问项所属组的ID
	 */
	public void editAccessItem(AccessItem item, String groupId) {
		if (this.dataSource == null) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "Database not set for DBAccessItemProvider!");
			return;
		}
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = getConnection();

			if (groupId == null) {
				groupId = NULL_GROUP_ID;
			}
			// Only the three numeric limits change. The row is matched on item id plus prefixed
			// group id, so the groupId passed must be the one the item was stored under. If no row
			// matches, the update count is ignored and nothing is reported.
			statement = connection.prepareStatement("UPDATE EMP_ACCESSITEM SET MAX_CONCURRENT = ?"
					+ ", SLOPE = ?, EXTRA = ? WHERE ITEM_ID = ? AND " + "GROUP_ID = ?");
			statement.setInt(1, item.getMaxConcurrent());
			statement.setInt(2, item.getSlope());
			statement.setInt(3, item.getExtra());
			statement.setString(4, item.getId());
			String nodeId = getAppNodeId();
			groupId = convertGroupIdToDB(groupId, nodeId);
			statement.setString(5, groupId);
			statement.executeUpdate();
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, new StringBuffer().append("Failed to edit accessItem of :").append(this.dataSource)
					.toString(), e);
		} finally {
			closeConnection(connection, statement);
		}
	}

	/**
	 * 编辑可访问项组。<br/>
	 * 将数据库中可访问项组的信息更新。
	 * 
	 * @param group
	 *            AccessItemGroup 需要编辑的组定义
	 * @see com.obmerex.emp.accesscontrol.IAccessItemProvider#editAccessItemGroup(com.obmerex.emp.accesscontrol.AccessItemGroup)
	 */
	public void editAccessItemGroup(AccessItemGroup group) {
		if (this.dataSource == null) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "Database not set for DBAccessItemProvider!");
			return;
		}

		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = getConnection();

			// Only label, description and limits are updated; the group id itself is the key and
			// cannot be changed this way.
			statement = connection.prepareStatement("UPDATE EMP_ACCESSITEMGROUP SET GROUP_LABEL = ?"
					+ ", GROUP_DESC = ?, MAX_CONCURRENT = ?, SLOPE = ? WHERE GROUP_ID = ?");
			statement.setString(1, group.getLabel());
			statement.setString(2, group.getDesc());
			statement.setInt(3, group.getMaxConcurrent());
			statement.setInt(4, group.getSlope());
			String nodeId = getAppNodeId();
			String groupId = convertGroupIdToDB(group.getId(), nodeId);
			statement.setString(5, groupId);
			statement.executeUpdate();
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, new StringBuffer().append("Failed to edit accessItemGroup of :").append(
					this.dataSource).toString(), e);
		} finally {
			closeConnection(connection, statement);
		}
	}

	/**
	 * 从可访问项表(EMP_ACCESSITEM)中删除可访问项。<br/>
	 * 
	 * @param itemId
	 *            String 删除的可访问项的ID。
	 * @param groupId
	 *            String 可访问项所在组的ID
	 * @see com.obmerex.emp.accesscontrol.IAccessItemProvider#removeAccessItem(java.lang.String,
	 *      java.lang.String)
	 */
	public void removeAccessItem(String itemId, String groupId) {
		if (this.dataSource == null) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "Database not set for DBAccessItemProvider!");
			return;
		}
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = getConnection();

			if (groupId == null) {
				/* 当没有组时，数据库中保存的值为'null' */
				groupId = NULL_GROUP_ID;
			}

			statement = connection.prepareStatement("DELETE FROM EMP_ACCESSITEM WHERE ITEM_ID = ?"
					+ " AND GROUP_ID = ?");
			statement.setString(1, itemId);
			String nodeId = getAppNodeId();
			// Prefixing the same way as the insert makes the delete hit only this node's row,
			// never another node's item with the same ids.
			groupId = convertGroupIdToDB(groupId, nodeId);
			statement.setString(2, groupId);
			statement.executeUpdate();
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, new StringBuffer().append("Failed to remove accessItem from :").append(this.dataSource)
					.toString(), e);
		} finally {
			closeConnection(connection, statement);
		}
	}

	/**
	 * 从可访问项组表(EMP_ACCESSITEMGROUP)中删除可访问项组。
	 * 
	 * @param groupId
	 *            String 被删除的组的ID
	 * @see com.obmerex.emp.accesscontrol.IAccessItemProvider#removeAccessItemGroup(java.lang.String)
	 */
	public void removeAccessItemGroup(String groupId) {
		if (this.dataSource == null) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "Database not set for DBAccessItemProvider!");
			return;
		}

		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = getConnection();
			// Only the group row is deleted, and item rows still naming the group remain. On the
			// next load those items find no group in tempGroupMap and become standalone items.
			statement = connection.prepareStatement("DELETE FROM EMP_ACCESSITEMGROUP WHERE GROUP_ID = ?");
			String nodeId = getAppNodeId();
			groupId = convertGroupIdToDB(groupId, nodeId);
			statement.setString(1, groupId);
			statement.executeUpdate();
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, new StringBuffer().append("Failed to remove accessItemGroup from :").append(
					this.dataSource).toString(), e);
		} finally {
			closeConnection(connection, statement);
		}
	}

	/**
	 * 从dataSource中获取Connection
	 * 
	 * @return Connection
	 * @throws GetConnectionFailedException
	 *             取Connection失败
	 */
	public Connection getConnection() throws GetConnectionFailedException {
		// ConnectionManager can return null; turning that into an exception sends it to the
		// caller's catch block instead of causing a NullPointerException later.
		Connection connection = ConnectionManager.getConnection(this.dataSource);
		if (connection == null) {
			throw new GetConnectionFailedException(new StringBuffer().append("Failed to get connection from :").append(this.dataSource).toString());
		}
		return connection;
	}

	/**
	 * 关闭Connection和Statement
	 * 
	 * @param connection
	 *            Connection 要释放的数据库连接
	 * @param statement
	 *            Statement 要关闭的语句
	 */
	public void closeConnection(Connection connection, Statement statement) {
		// The statement is closed before the connection is released. Both exceptions are swallowed
		// so this cleanup never throws out of a finally block.
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e1) {
			}
		}
		if (connection != null) {
			try {
				ConnectionManager.releaseConnection(this.dataSource, connection);
			} catch (EMPJDBCException e1) {
			}
		}
	}

	/**
	 * 取数据源
	 * 
	 * @return EMPDataSource
	 */
	public EMPDataSource getDataSource() {
		return dataSource;
	}

	/**
	 * 设置可访问项的数据源。
	 * 
	 * @param dataSource
	 *            EMPDataSource
	 */
	public void setDataSource(EMPDataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * 获取应用服务器节点的Id。<br/>
	 * 返回的格式为[host:port\appName].
	 * <p>
	 * 此ID被用来在同一个数据库内区分JMX Cluster中的访问控制项。
	 * 
	 * @return String 节点的Id
	 */
	protected String getAppNodeId() {
		EMPJMXManager jmxManager = EMPJMXManager.getInstance();
		RegistryInfo regInfo = jmxManager.getRegistryInfo();
		// For host "h", port 8080 and app "app" this yields "[h:8080\app]." (the Java literal is a
		// single backslash). The trailing dot separates the node id from the group id appended
		// after it.
		String nodeId = new StringBuffer().append("[").append(regInfo.getHost()).append(":").append(regInfo.getPort()).append("\\").append(
				regInfo.getAppName()).append("].").toString();
		return nodeId;
	}

	/**
	 * LIKE pattern of the ids that start with nodeId: '!' escapes the wildcards and itself, so the
	 * backslash of the node id is an ordinary character.
	 */
	protected String toLikePrefix(String nodeId) {
		// '!' is doubled first so the escapes added afterwards for '%' and '_' are not escaped
		// again, e.g. "a_b!" becomes "a!_b!!%".
		return nodeId.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
	}

	/**
	 * 去掉数据库中GroupId前面的节点Id
	 * 
	 * @param fromDBId
	 *            String
	 * @param nodeId
	 *            String
	 * @return String
	 */
	protected String convertGroupIdFromDB(String fromDBId, String nodeId) {
		// Assumes the id starts with nodeId, which the LIKE filter in loadAccessItems ensures. For
		// example, cutting the 13 characters of "[h:8080\app]." from "[h:8080\app].g1" leaves
		// "g1".
		fromDBId = fromDBId.substring(nodeId.length());
		return fromDBId;
	}

	/**
	 * 在groupId前面加上节点Id
	 * 
	 * @param toDBId
	 *            String
	 * @param nodeId
	 *            String
	 * @return String
	 */
	protected String convertGroupIdToDB(String toDBId, String nodeId) {
		// Inverse of convertGroupIdFromDB: "g1" becomes "[h:8080\app].g1".
		toDBId = new StringBuffer().append(nodeId).append(toDBId).toString();
		return toDBId;
	}

}
