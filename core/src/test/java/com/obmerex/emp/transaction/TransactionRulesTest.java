/*
 * Each test starts with a fresh empty table T in a named in-memory H2 database and drives
 * DataSourceTransactionManager. insert takes and releases its connection through
 * ConnectionManager, so it joins whatever transaction is current. ids reads through a plain
 * connection from the data source, which shows only committed rows. After each test
 * TransactionSynchronizer must report no open transaction, so every test has to end what it starts
 * with a commit or a rollback.
 */
package com.obmerex.emp.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.obmerex.emp.jdbc.ConnectionManager;
import com.obmerex.emp.jdbc.JDBCDriverDataSource;

/**
 * The rules of DataSourceTransactionManager with connections from ConnectionManager.
 */
public class TransactionRulesTest {

	JDBCDriverDataSource ds = new JDBCDriverDataSource();

	DataSourceTransactionManager tm = new DataSourceTransactionManager();

	@Before
	public void table() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// so the table survives between the setup connection and the later ones.
		ds.setDbURL("jdbc:h2:mem:trx;DB_CLOSE_DELAY=-1");
		ds.setUserName("sa");
		ds.setPassword("");
		try (Connection c = ds.getConnection()) {
			// Dropping and creating the table gives every test an empty T.
			c.createStatement().execute("drop table if exists T");
			c.createStatement().execute("create table T (ID INTEGER)");
		}
	}

	@After
	public void noTransactionLeft() {
		assertFalse(TransactionSynchronizer.isHaveTransaction());
	}

	void insert(int id) throws Exception {
		// Inside a transaction, the tests expect this to be the transaction's connection, and
		// release not to end its work, since rollback can still undo the insert.
		Connection c = ConnectionManager.getConnection(ds);
		c.createStatement().executeUpdate("insert into T values (" + id + ")");
		ConnectionManager.releaseConnection(ds, c);
	}

	String ids() throws Exception {
		// Goes to the data source directly rather than through ConnectionManager, so only
		// committed rows are seen.
		try (Connection c = ds.getConnection(); ResultSet rs = c.createStatement().executeQuery("select ID from T order by ID")) {
			StringBuilder b = new StringBuilder();
			// Ids are joined without a separator, e.g. rows 1 and 2 give "12".
			while (rs.next())
				b.append(rs.getString(1));
			return b.toString();
		}
	}

	static EMPTransactionDef def(int type) {
		return new EMPTransactionDef(type);
	}

	@Test
	public void requiredJoinsOneConnectionAndCommitsOrRollsBack() throws Exception {
		EMPTransaction trx = tm.getTransaction(def(EMPTransactionDef.TRX_REQUIRED));
		// A second REQUIRED joins the transaction already open and returns the same object.
		assertSame(trx, tm.getTransaction(def(EMPTransactionDef.TRX_REQUIRED)));
		Connection c = ConnectionManager.getConnection(ds);
		assertSame(c, ConnectionManager.getConnection(ds));
		// The transaction's connection has auto-commit off, so its inserts wait for commit or
		// rollback.
		assertFalse(c.getAutoCommit());
		insert(1);
		tm.commit();
		// Commit also closes the transaction's connection.
		assertTrue(c.isClosed());

		tm.getTransaction(def(EMPTransactionDef.TRX_REQUIRED));
		insert(2);
		// Rolling back discards row 2, so only "1" remains.
		tm.rollback();
		assertEquals("1", ids());
	}

	@Test
	public void rollbackOnlyTurnsCommitIntoRollback() throws Exception {
		tm.getTransaction(def(EMPTransactionDef.TRX_REQUIRED));
		insert(1);
		// Once marked rollback-only, the commit below rolls back, and the table stays empty.
		tm.setRollBackOnly();
		tm.commit();
		assertEquals("", ids());
	}

	@Test
	public void requireNewSuspendsTheOuterConnectionAndResumesIt() throws Exception {
		EMPTransaction outer = tm.getTransaction(def(EMPTransactionDef.TRX_REQUIRED));
		insert(1);
		Connection outerConnection = ConnectionManager.getConnection(ds);
		// REQUIRE_NEW suspends the outer transaction and opens one of its own with a different
		// connection.
		EMPTransaction inner = tm.getTransaction(def(EMPTransactionDef.TRX_REQUIRE_NEW));
		assertNotSame(outer, inner);
		assertNotSame(outerConnection, ConnectionManager.getConnection(ds));
		insert(2);
		// Committing the inner transaction resumes the outer one with its original connection.
		tm.commit(inner);
		assertSame(outer, TransactionSynchronizer.getTransaction());
		assertSame(outerConnection, ConnectionManager.getConnection(ds));
		// The outer rollback discards row 1, while row 2 was already committed by the inner
		// transaction, so ids gives "2".
		tm.rollback();
		assertEquals("2", ids());
	}

	@Test
	public void withoutTransactionConnectionsAreAutoCommitAndClosedOnRelease() throws Exception {
		// Outside any transaction, connections have auto-commit on and are closed when released.
		Connection c = ConnectionManager.getConnection(ds);
		assertTrue(c.getAutoCommit());
		ConnectionManager.releaseConnection(ds, c);
		assertTrue(c.isClosed());
	}
}
