/*
 * Runs the jdbc flow of the webapp settings and checks table inserts, paging, updates, deletes,
 * joins, predefined SQL, stored procedures, a failure that keeps one committed row, and journal
 * table switching. Class setup builds the factory once and runs the schema flow. Before each test
 * the context is cloned, and the user, department and log tables and the user sequence are dropped
 * and made again. run ends each operation with a commit or a rollback through the context's
 * transaction manager.
 */
package com.obmerex.emp.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.flow.EMPFlow;
import com.obmerex.emp.jdbc.table.JDBCTableAction;
import com.obmerex.emp.transaction.EMPTransactionManager;

/**
 * The flows of biz/jdbc.xml run through the factory built from the webapp's settings, with the data source
 * (H2 in Oracle mode) and the transactionManager of service.xml, and the Derby procedure that jdbcSchema makes.
 */
public class JDBCFlowTest {

	static final String SETTINGS = "../webapp/src/main/webapp/WEB-INF/conf/emp/EMPFlowComponent.xml";

	static EMPFlowComponentFactory factory;

	/**
	 * The flow is shared by all tests, while each test works on its own clone of the flow's
	 * context in ctx.
	 */
	static EMPFlow flow;

	Context ctx;

	@BeforeClass
	public static void build() throws Exception {
		factory = new EMPFlowComponentFactory();
		factory.setName("jdbcTestFactory");
		factory.setRootContextName("rootCtx");
		factory.initializeComponentFactory("jdbcTestFactory", SETTINGS);
		flow = factory.getEMPFlow("jdbc");
		EMPFlow schema = factory.getEMPFlow("jdbcSchema");
		// The assert message names the step, so a failure here explains why every test of the
		// class fails.
		assertEquals("the settings make the Derby procedure", "0", schema.execute((Context) schema.getContext().clone(), "derbyProcedure"));
	}

	@Before
	public void tables() throws Exception {
		ctx = (Context) flow.getContext().clone();
		// Dropping before creating gives each test empty tables and a fresh SEQ_USER, so SEQNO
		// starts again at 1, which singleTableInsertPageUpdateDelete checks as "1,2,3".
		exec((DataSource) ctx.getService("dataSource"), "drop table if exists T_USER", "drop table if exists T_DEPT",
				"drop table if exists T_LOG", "drop sequence if exists SEQ_USER", "create sequence SEQ_USER",
				"create table T_USER (SEQNO INTEGER, USERID VARCHAR(20) PRIMARY KEY, NAME VARCHAR(40), DEPTID VARCHAR(10))",
				"create table T_DEPT (DEPTID VARCHAR(10) PRIMARY KEY, DNAME VARCHAR(40))",
				"create table T_LOG (MSG VARCHAR(80))");
	}

	/**
	 * Runs the statements in order on one connection and statement and closes both, without the
	 * transaction manager.
	 */
	static void exec(DataSource ds, String... sqls) throws Exception {
		try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
			for (String sql : sqls)
				s.execute(sql);
		}
	}

	/**
	 * Joins the first column of every row with commas; no rows gives "".
	 */
	static String query(DataSource ds, String sql) throws Exception {
		try (Connection c = ds.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			StringBuilder b = new StringBuilder();
			while (rs.next())
				b.append(b.length() == 0 ? "" : ",").append(rs.getString(1));
			return b.toString();
		}
	}

	/** Runs an operation as the request controllers do: commit after it, roll back on an error. */
	String run(String op) throws Exception {
		EMPTransactionManager tm = (EMPTransactionManager) ctx.getService("transactionManager");
		// After a rollback the exception is rethrown, so tests that expect a failure catch it
		// themselves.
		try {
			String ret = flow.execute(ctx, op);
			// Commit depends only on a normal return, not on the code returned, so operations
			// answering "1" or "2" are committed too.
			tm.commit();
			return ret;
		} catch (Exception e) {
			tm.rollback();
			throw e;
		}
	}

	/**
	 * Takes name-value pairs; an odd count throws ArrayIndexOutOfBoundsException on the last name.
	 * A null value is set as null, which the tests use to clear fields.
	 */
	void set(String... nameValues) throws Exception {
		for (int i = 0; i < nameValues.length; i += 2)
			ctx.setDataValue(nameValues[i], nameValues[i + 1]);
	}

	/**
	 * Reads the field from every row of userList in order, joined by commas; an empty list gives
	 * "".
	 */
	String column(String field) throws Exception {
		IndexedCollection iColl = (IndexedCollection) ctx.getDataElement("userList");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < iColl.size(); i++)
			b.append(i == 0 ? "" : ",").append(((KeyedCollection) iColl.getElementAt(i)).getDataValue(field));
		return b.toString();
	}

	/**
	 * Adds u1 Ann, u2 Bob and u3 Cid in department D1, each through its own committed run.
	 */
	void addUsers() throws Exception {
		for (String[] u : new String[][] { { "u1", "Ann" }, { "u2", "Bob" }, { "u3", "Cid" } }) {
			set("userId", u[0], "userName", u[1], "deptId", "D1");
			assertEquals("0", run("addUser"));
		}
	}

	@Test
	public void singleTableInsertPageUpdateDelete() throws Exception {
		// Page 1 gives u1,u2 with recordSize 3 and page 2 gives u3, and going back to page 1 must
		// give the first two again.
		addUsers();
		assertEquals("1,2,3", query((DataSource) ctx.getService("dataSource"), "select SEQNO from T_USER order by SEQNO"));

		set("targetPage", "1");
		assertEquals("0", run("pageUsers"));
		assertEquals("u1,u2", column("userId"));
		assertEquals("3", ctx.getDataValue("recordSize"));
		set("targetPage", "2");
		run("pageUsers");
		assertEquals("u3", column("userId"));
		set("targetPage", "1");
		run("pageUsers");
		assertEquals("u1,u2", column("userId"));

		set("userId", "u2", "userName", "Bea");
		assertEquals("0", run("updateUser"));
		set("userName", null, "deptId", null);
		assertEquals("0", run("getUser"));
		assertEquals("Bea", ctx.getDataValue("userName"));
		assertEquals("D1", ctx.getDataValue("deptId"));

		assertEquals("0", run("deleteUser"));
		assertEquals("2", run("getUser"));
	}

	@Test
	public void referenceOutsideQuotesIsBoundAfterTheSetColumnsAndInTheCount() throws Exception {
		addUsers();
		// The action is built in code: it updates NAME where SEQNO >= $seqNo, so with seqNo 2 only
		// rows 2 and 3 become Bea.
		JDBCTableAction action = new JDBCTableAction();
		action.setDataSource("dataSource");
		action.setTableService("userTable");
		action.setColumns("NAME");
		action.setCondition("SEQNO >= $seqNo");
		set("seqNo", "2", "userName", "Bea");
		assertEquals("0", action.execute(ctx));
		assertEquals("Ann,Bea,Bea", query((DataSource) ctx.getService("dataSource"), "select NAME from T_USER order by SEQNO"));

		// The same action then pages with the same condition, after the paging fields are reset
		// with recordSize -1, so the count is 2 and the page holds u2,u3.
		action.setOp("pageEnquiry");
		action.setColumns("SEQNO;USERID;NAME");
		action.setICollName("userList");
		set("targetPage", "1", "currentPage", "0", "recordSize", "-1", "firstKey", null, "lastKey", null);
		assertEquals("0", action.execute(ctx));
		assertEquals("u2,u3", column("userId"));
		assertEquals("2", ctx.getDataValue("recordSize"));
	}

	@Test
	public void failingFlowRollsBackButKeepsTheRequireNewRow() throws Exception {
		addUsers();
		set("logMsg", "try u1 again", "deptId", "D9", "deptName", "Nine", "userId", "u1", "userName", "Dup");
		try {
			run("logAndAddUser");
			fail("duplicate key");
		} catch (Exception expected) {
		}
		DataSource ds = (DataSource) ctx.getService("dataSource");
		assertEquals("try u1 again", query(ds, "select MSG from T_LOG"));
		assertEquals("", query(ds, "select DEPTID from T_DEPT"));
		assertEquals("Ann", query(ds, "select NAME from T_USER where USERID='u1'"));

		set("userId", "u4");
		assertEquals("0", run("logAndAddUser"));
		assertEquals("D9", query(ds, "select DEPTID from T_DEPT"));
		assertEquals("try u1 again,try u1 again", query(ds, "select MSG from T_LOG"));
	}

	@Test
	public void multiTableJoinAndPaging() throws Exception {
		addUsers();
		set("deptId", "D1", "deptName", "Sales");
		// listUserDept joins each user to D1's name.
		assertEquals("0", run("addDept"));
		assertEquals("0", run("listUserDept"));
		assertEquals("u1,u2,u3", column("userId"));
		assertEquals("Sales,Sales,Sales", column("deptName"));

		for (String op : new String[] { "pageUsersByRowNum", "pageUsersByKey" }) {
			set("maxLine", "2", "targetPage", "1", "currentPage", "0", "recordSize", "-1", "firstKey", null, "lastKey", null);
			assertEquals("0", run(op));
			assertEquals(op, "Ann,Bob", column("userName"));
			set("targetPage", "2");
			run(op);
			assertEquals(op, "Cid", column("userName"));
			set("targetPage", "1");
			run(op);
			assertEquals(op, "Ann,Bob", column("userName"));
		}
	}

	@Test
	public void pagingUpOntoAShortPageKeepsTheRowsInOrder() throws Exception {
		// Six users in pages of four put k5,k6 on page 2. After k1 and k2 are deleted, paging back
		// leaves only two rows before k5, and they must still come in ascending order as k3,k4
		// with their names.
		for (int i = 1; i <= 6; i++) {
			set("userId", "k" + i, "userName", "N" + i, "deptId", "D1");
			run("addUser");
		}
		set("maxLine", "4", "targetPage", "1", "currentPage", "0", "recordSize", "-1", "firstKey", null, "lastKey", null);
		run("pageUsersByKey");
		set("targetPage", "2");
		run("pageUsersByKey");
		assertEquals("k5,k6", column("userId"));
		set("userId", "k1");
		run("deleteUser");
		set("userId", "k2");
		run("deleteUser");
		set("targetPage", "1");
		assertEquals("0", run("pageUsersByKey"));
		assertEquals("k3,k4", column("userId"));
		assertEquals("N3,N4", column("userName"));
	}

	@Test
	public void predefinedSqlUpdatesThenSelectsIntoTheContext() throws Exception {
		addUsers();
		set("deptId", "D1", "deptName", "Sales");
		run("addDept");
		set("deptName", "Support");
		// countUsers runs an update first, renaming the department to the context's deptName, then
		// selects 3 as userCount and "Cid" as userName into the context.
		assertEquals("0", run("countUsers"));
		assertEquals("3", ctx.getDataValue("userCount"));
		assertEquals("Cid", ctx.getDataValue("userName"));
		assertEquals("Support", query((DataSource) ctx.getService("dataSource"), "select DNAME from T_DEPT"));
	}

	@Test
	public void procedureGivesOutParametersAndAResultSet() throws Exception {
		// Both operations call the procedure; userList is cleared before each, so rows from the
		// first do not add to the second.
		for (String op : new String[] { "userInfo", "userInfoInformix" }) {
			((IndexedCollection) ctx.getDataElement("userList")).clear();
			set("userId", "p2");
			assertEquals(op, "0", run(op));
			assertEquals("0", ctx.getDataValue("retCode"));
			assertEquals("Pat", ctx.getDataValue("userName"));
			assertEquals("p1,p2", column("userId"));
			assertEquals("Pam,Pat", column("userName"));

			set("userId", "nobody", "userName", null);
			assertEquals("1", run(op));
			assertNull(ctx.getDataValue("userName"));
		}
	}

	@Test
	public void journalSwitchesWritesAndBacksUp() throws Exception {
		DataSource ds = (DataSource) ctx.getService("dataSource");
		// The control table names EJ_A as working and EJ_B as last, with a zero timestamp, and
		// EJ_A holds two old rows.
		exec(ds, "drop table if exists EJControl", "drop table if exists EJ_A", "drop table if exists EJ_B", "drop table if exists EJ_HIS",
				"create table EJControl (workingTable VARCHAR(20), lastTable VARCHAR(20), isChanging INTEGER, timeStamp BIGINT)",
				"insert into EJControl values ('EJ_A', 'EJ_B', 0, 0)",
				"create table EJ_A (SEQNO INTEGER GENERATED BY DEFAULT AS IDENTITY, MSG VARCHAR(80))",
				"create table EJ_B (SEQNO INTEGER GENERATED BY DEFAULT AS IDENTITY, MSG VARCHAR(80))",
				"create table EJ_HIS (SEQNO INTEGER GENERATED BY DEFAULT AS IDENTITY, MSG VARCHAR(80))",
				"insert into EJ_A (MSG) values ('old1'), ('old2')");
		// ejChange swaps the tables, and ejAdd then writes to the new working table EJ_B.
		assertEquals("0", run("ejChange"));
		assertEquals("EJ_B", ctx.getDataValue("ejWorking"));
		assertEquals("EJ_A", ctx.getDataValue("ejLast"));
		set("logMsg", "new1");
		assertEquals("0", run("ejAdd"));
		assertEquals("new1", query(ds, "select MSG from EJ_B"));

		// ejBackup moves the two rows of the last table, EJ_A, into EJ_HIS in order and empties
		// EJ_A.
		assertEquals("0", run("ejBackup"));
		assertEquals("2", ctx.getDataValue("ejBackupSize"));
		assertEquals("old1,old2", query(ds, "select MSG from EJ_HIS order by SEQNO"));
		assertEquals("", query(ds, "select MSG from EJ_A"));
		try {
			// The rollback in run leaves the control table as it was, and the exception comes
			// through to this catch.
			run("ejChange");
			fail("a switch within five minutes of the last one is refused");
		} catch (EMPJDBCException expected) {
		}
	}
}
