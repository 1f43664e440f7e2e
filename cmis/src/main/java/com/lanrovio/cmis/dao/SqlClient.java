/*
 * Runs named SELECT statements read from XML files. The first call parses every file into a map
 * from id to SQL and result class. queryList binds #name# parameters by position, executes the
 * query, and turns each row into a Map or CMISDomain keyed by lower-case column labels. queryFirst
 * returns the first of those rows.
 */
package com.lanrovio.cmis.dao;

import com.lanrovio.cmis.pub.CMISDomain;
import com.lanrovio.cmis.pub.util.CMISPropertyManager;
import com.lanrovio.cmis.pub.util.ResourceUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 命名SQL客户端。SQL定义在dao.config.file.dir目录的XML文件中：
 * &lt;sqlMap&gt;&lt;select id="loadMessage" resultClass="com.lanrovio.cmis.pub.msg.domain.SMsg"&gt;select ...&lt;/select&gt;&lt;/sqlMap&gt;
 * resultClass为CMISDomain子类或Map(缺省HashMap)，列名取小写；SQL中的#name#按参数Map的name绑定。
 */
public class SqlClient {

	private static final Pattern PARAM = Pattern.compile("#(\\w+)#");

	/**
	 * Each value is {SQL text, result class name}. The map stays null until the first load
	 * succeeds.
	 */
	private static Map<String, String[]> statements = null;

	private static synchronized Map<String, String[]> getStatements() throws SQLException {
		if (statements == null) {
			Map<String, String[]> stmts = new HashMap<String, String[]>();
			try {
				File dir = ResourceUtils.getFile(CMISPropertyManager.getInstance().getDaoConfigFileDir());
				File[] files = dir.listFiles();
				for (int i = 0; files != null && i < files.length; i++) {
					if (!files[i].getName().endsWith(".xml"))
						continue;
					NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(files[i])
							.getElementsByTagName("select");
					for (int n = 0; n < nodes.getLength(); n++) {
						Element e = (Element) nodes.item(n);
						String resultClass = e.getAttribute("resultClass");
						// A later select with the same id, in this file or another, replaces the
						// earlier one.
						stmts.put(e.getAttribute("id"), new String[] { e.getTextContent().trim(),
								resultClass.length() == 0 ? HashMap.class.getName() : resultClass });
					}
				}
			} catch (Exception e) {
				// On failure statements stays null, so the next call retries the whole load.
				throw new SQLException("Failed to load the SQL maps: " + e.getMessage(), e);
			}
			statements = stmts;
		}
		return statements;
	}

	public static Collection queryList(String sqlId, Object param, Connection conn) throws SQLException {
		String[] stmt = getStatements().get(sqlId);
		if (stmt == null)
			throw new SQLException("SQL [" + sqlId + "] not defined!");
		List<Object> names = new ArrayList<Object>();
		Matcher m = PARAM.matcher(stmt[0]);
		while (m.find())
			names.add(m.group(1));
		// replaceAll rewrites the whole SQL after the find loop, turning each #name# into ?. names
		// keeps the order of occurrence, so "a=#id# or b=#id#" binds id twice, at positions 1 and
		// 2.
		PreparedStatement ps = conn.prepareStatement(m.replaceAll("?"));
		try {
			for (int i = 0; i < names.size(); i++)
				ps.setObject(i + 1, param instanceof Map ? ((Map) param).get(names.get(i)) : param);
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			List<Object> result = new ArrayList<Object>();
			Class<?> resultClass = Class.forName(stmt[1]);
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				for (int c = 1; c <= md.getColumnCount(); c++)
					row.put(md.getColumnLabel(c).toLowerCase(), rs.getObject(c));
				Object obj = resultClass.newInstance();
				if (obj instanceof CMISDomain)
					((CMISDomain) obj).putData(row);
				else
					((Map) obj).putAll(row);
				result.add(obj);
			}
			rs.close();
			return result;
		} catch (ReflectiveOperationException e) {
			throw new SQLException("Bad resultClass of SQL [" + sqlId + "]: " + e.getMessage(), e);
		} finally {
			ps.close();
		}
	}

	/**
	 * 第一行，无结果时返回null
	 */
	public static Object queryFirst(String sqlId, Object param, Connection conn) throws SQLException {
		Collection result = queryList(sqlId, param, conn);
		return result.isEmpty() ? null : result.iterator().next();
	}
}
