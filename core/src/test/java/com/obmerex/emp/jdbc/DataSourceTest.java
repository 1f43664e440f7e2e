/*
 * Tests three data sources beyond the plain driver one, each against an in-memory H2 database. The
 * first is a proxy that converts text to and from a database charset. The second is a data source
 * configured through a named factory. The third is a JNDI data source whose connections join JTA
 * transactions started by a transaction manager. The helper one reads a single value through the
 * connection manager.
 */
package com.obmerex.emp.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.junit.Test;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.dbmodel.service.CMISDataSource;
import com.obmerex.emp.transaction.EMPJTATransaction;
import com.obmerex.emp.transaction.EMPJTATransactionManager;
import com.obmerex.emp.transaction.EMPTransactionDef;

import bitronix.tm.TransactionManagerServices;
import bitronix.tm.resource.jdbc.PoolingDataSource;

/**
 * The data sources other than the plain driver one: the transcoding proxy, the settings file of CMISDataSource,
 * and a JNDI data source under JTA transactions (Bitronix serves JNDI, the UserTransaction and an H2 XA pool).
 */
public class DataSourceTest {

	/**
	 * Returns the first column of the first row, or null when there are no rows. The connection
	 * goes back through ConnectionManager in finally, even when the query fails.
	 */
	static String one(DataSource ds, String sql) throws Exception {
		Connection c = ConnectionManager.getConnection(ds);
		try {
			ResultSet rs = c.createStatement().executeQuery(sql);
			return rs.next() ? rs.getString(1) : null;
		} finally {
			ConnectionManager.releaseConnection(ds, c);
		}
	}

	/**
	 * Both sources open the same named in-memory database, which DB_CLOSE_DELAY=-1 keeps alive
	 * between connections. The proxy with coding GBK stores 中文 as its GBK bytes, each read as one
	 * ISO-8859-1 char, which is exactly what the plain source returns. The proxy turns those bytes
	 * back into 中文, for literals in the SQL text as well as bound parameters.
	 */
	@Test
	public void proxyTranscodesTextBetweenTheProgramAndTheDatabase() throws Exception {
		com.obmerex.emp.jdbc.proxy.JDBCDriverDataSource proxy = new com.obmerex.emp.jdbc.proxy.JDBCDriverDataSource();
		proxy.setDriverName("org.h2.Driver");
		proxy.setDbURL("jdbc:h2:mem:coding;DB_CLOSE_DELAY=-1");
		proxy.setUserName("sa");
		proxy.setPassword("");
		proxy.setCoding("GBK");
		proxy.initialize();
		JDBCDriverDataSource plain = new JDBCDriverDataSource();
		plain.setDbURL("jdbc:h2:mem:coding;DB_CLOSE_DELAY=-1");
		plain.setUserName("sa");
		plain.setPassword("");

		try (Connection c = proxy.getConnection()) {
			c.createStatement().execute("create table T (ID INTEGER, TXT VARCHAR(20))");
			PreparedStatement ps = c.prepareStatement("insert into T values (?, ?)");
			ps.setInt(1, 1);
			ps.setString(2, "中文");
			ps.executeUpdate();
			c.createStatement().executeUpdate("insert into T values (2, '汉字')");
		}
		assertEquals(new String("中文".getBytes("GBK"), "ISO-8859-1"), one(plain, "select TXT from T where ID = 1"));
		assertEquals("中文", one(proxy, "select TXT from T where ID = 1"));
		assertEquals("汉字", one(proxy, "select TXT from T where ID = 2"));
	}

	/**
	 * The factory gets an absolute settings path. The data source is then configured only by the
	 * factory name and must connect as the user that CURRENT_USER names.
	 */
	@Test
	public void cmisDataSourceReadsTheProjectFileBesideTheFactorySettings() throws Exception {
		EMPFlowComponentFactory factory = new EMPFlowComponentFactory();
		factory.setName("dsTestFactory");
		factory.setRootContextName("rootCtx");
		factory.initializeComponentFactory("dsTestFactory", new File(JDBCFlowTest.SETTINGS).getAbsolutePath());
		CMISDataSource ds = new CMISDataSource();
		ds.setFactoryName("dsTestFactory");
		ds.initialize();
		assertEquals("EMP", one(ds, "select CURRENT_USER"));
	}

	@Test
	public void jtaTransactionsCommitAndRollBackTheJndiDataSource() throws Exception {
		// The previous value of the JNDI property is kept so that finally can restore it. A
		// journal of "null" keeps Bitronix from writing journal files.
		String jndi = System.setProperty("java.naming.factory.initial", "bitronix.tm.jndi.BitronixInitialContextFactory");
		TransactionManagerServices.getConfiguration().setJournal("null").setServerId("emp-test");
		PoolingDataSource pool = new PoolingDataSource();
		pool.setClassName("org.h2.jdbcx.JdbcDataSource");
		// The pool is registered under jdbc/empDS, the name the JNDI data source looks up below.
		// allowLocalTransactions lets the table be created on a connection outside any
		// transaction.
		pool.setUniqueName("jdbc/empDS");
		pool.setMaxPoolSize(2);
		pool.setAllowLocalTransactions(true);
		pool.getDriverProperties().setProperty("URL", "jdbc:h2:mem:jta;DB_CLOSE_DELAY=-1");
		pool.init();
		try {
			JNDIDataSource ds = new JNDIDataSource();
			ds.setJndiName("jdbc/empDS");
			EMPJTATransactionManager tm = new EMPJTATransactionManager();
			tm.setInitialContextFactory("bitronix.tm.jndi.BitronixInitialContextFactory");
			tm.initialize();
			try (Connection c = ds.getConnection()) {
				c.createStatement().execute("create table T (ID INTEGER)");
			}

			// The first transaction commits the insert of 1 after its connection is released. The
			// second inserts 2 and is rolled back, so the count read afterwards must be 1.
			assertTrue(tm.getTransaction(new EMPTransactionDef(EMPTransactionDef.TRX_REQUIRED)) instanceof EMPJTATransaction);
			Connection c = ConnectionManager.getConnection(ds);
			c.createStatement().executeUpdate("insert into T values (1)");
			ConnectionManager.releaseConnection(ds, c);
			tm.commit();

			tm.getTransaction(new EMPTransactionDef(EMPTransactionDef.TRX_REQUIRED));
			c = ConnectionManager.getConnection(ds);
			c.createStatement().executeUpdate("insert into T values (2)");
			tm.rollback();

			assertEquals("1", one(ds, "select count(*) from T"));
		} finally {
			pool.close();
			TransactionManagerServices.getTransactionManager().shutdown();
			// the build's JNDI (the server's CommonJ managers) again for the tests after this one
			if (jndi == null) System.clearProperty("java.naming.factory.initial"); else System.setProperty("java.naming.factory.initial", jndi);
		}
	}
}
