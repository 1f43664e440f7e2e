/*
 * Runs the table-model flows once per dialect: add, detail, child list order, paged listing,
 * delete with children, key generation and BLOB access. The JUnit Parameterized runner builds one
 * test instance per dialect, and each instance picks its own flow, context clone and data source.
 * A single static factory is built from the webapp settings and is shared by every instance and by
 * the other table-model test, which calls build() too.
 */
package com.obmerex.emp.dbmodel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.dbmodel.service.TableBlobOpService;
import com.obmerex.emp.dbmodel.service.pkgenerator.TimeStampGenerator;
import com.obmerex.emp.flow.EMPFlow;
import com.obmerex.emp.jdbc.EMPJDBCException;

/**
 * The table-model flows of biz/jdbcModel.xml through the factory built from the webapp's settings, once per
 * dialect: DB2 DAO on H2 (MODE=DB2), Oracle DAO on H2 (MODE=Oracle), Derby DAO on Derby embedded, MySQL DAO on
 * MariaDB at 127.0.0.1:3306 (database test, user emp/emp), on the tables that the settings and the MariaDB schema file make.
 */
@RunWith(Parameterized.class)
public class TableModelFlowTest {

	/**
	 * The path is relative to the working directory, so the tests must run from a directory next
	 * to webapp.
	 */
	static final String SETTINGS = "../webapp/src/main/webapp/WEB-INF/conf/emp/EMPFlowComponent.xml";

	static EMPFlowComponentFactory factory;

	@Parameters(name = "{0}")
	public static List<Object[]> dialects() {
		// Each test method runs four times, and the dialect name appears in the test name.
		return Arrays.asList(new Object[][] { { "DB2" }, { "Oracle" }, { "Derby" }, { "MySQL" } });
	}

	final String dialect;

	EMPFlow flow;

	Context ctx;

	DataSource ds;

	public TableModelFlowTest(String dialect) {
		this.dialect = dialect;
	}

	@BeforeClass
	public static void build() throws Exception {
		// The factory is static, and build() is also called from the other test class, so the
		// guard keeps the factory and the Derby DDL to one run.
		if (factory != null)
			return; // one factory, and one run of the Derby DDL, per test run
		factory = new EMPFlowComponentFactory();
		factory.setName("modelTestFactory");
		factory.setRootContextName("rootCtx");
		factory.initializeComponentFactory("modelTestFactory", SETTINGS);
		EMPFlow schema = factory.getEMPFlow("jdbcModelSchema");
		// The flow must return "0" for the Derby tables to exist before any Derby test runs.
		assertEquals("the settings make the Derby tables", "0", schema.execute((Context) schema.getContext().clone(), "derbyModel"));
	}

	@Before
	public void tables() throws Exception {
		flow = factory.getEMPFlow("jdbcModel" + dialect);
		// Each test works on a clone, so data set by one test does not reach the next.
		ctx = (Context) flow.getContext().clone();
		ds = (DataSource) ctx.getService("dataSource");
		// All four tables are emptied before each test, so counts and ordered results do not
		// depend on earlier tests or dialect runs.
		try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
			for (String table : new String[] { "M_USER", "M_USERROLE", "M_NOTE", "M_FILE" })
				s.execute("delete from " + table);
		}
	}

	/**
	 * Joins the first column of every row with commas. No rows gives an empty string.
	 */
	String query(String sql) throws Exception {
		try (Connection c = ds.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			StringBuilder b = new StringBuilder();
			while (rs.next())
				b.append(b.length() == 0 ? "" : ",").append(rs.getString(1));
			return b.toString();
		}
	}

	KeyedCollection user() throws Exception {
		return (KeyedCollection) ctx.getDataElement("SUser");
	}

	/**
	 * Fills the SUser kColl and its SUserRole rows, then runs addUser, which must return "0".
	 */
	void addUser(String id, String name, String... roles) throws Exception {
		KeyedCollection u = user();
		u.setDataValue("userId", id);
		u.setDataValue("userName", name);
		u.setDataValue("age", "30");
		u.setDataValue("pwd", "secret");
		IndexedCollection rows = (IndexedCollection) u.getDataElement("SUserRole");
		// Clearing the rows keeps roles from a previous addUser in the same test out of this user.
		rows.clear();
		for (String role : roles) {
			// Each role row is cloned from the collection's element prototype, so every row has
			// the model's fields.
			KeyedCollection row = (KeyedCollection) rows.getDataElement().clone();
			row.setDataValue("roleId", role);
			row.setDataValue("roleName", "name of " + role);
			rows.addDataElement(row);
		}
		assertEquals("0", flow.execute(ctx, "addUser"));
	}

	String column(String iCollName, String field) throws Exception {
		IndexedCollection iColl = (IndexedCollection) ctx.getDataElement(iCollName);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < iColl.size(); i++)
			b.append(i == 0 ? "" : ",").append(((KeyedCollection) iColl.getElementAt(i)).getDataValue(field));
		return b.toString();
	}

	@Test
	public void addQueryListOrderAndDeleteWithChildren() throws Exception {
		addUser("u1", "Cid", "r1", "r2");
		addUser("u2", "Ann");
		addUser("u3", "Bob");
		// Both roles of u1 are stored with the parent's USERID.
		assertEquals("u1,u1", query("select USERID from M_USERROLE order by ROLEID"));
		// The stored password differs from the plain value, yet userDetail below reads back
		// "secret".
		assertEquals("c2VjcmV0", query("select PWD from M_USER where USERID = 'u1'"));

		ctx.setDataValue("userId", "u1");
		assertEquals("0", flow.execute(ctx, "userDetail"));
		assertEquals("Cid", user().getDataValue("userName"));
		assertEquals("secret", user().getDataValue("pwd"));
		assertEquals(2, ((IndexedCollection) user().getDataElement("SUserRole")).size());

		assertEquals("0", flow.execute(ctx, "userRoles"));
		// The child list comes back as r2,r1, since the order field has no [asc] marker.
		assertEquals("a field without [asc] sorts descending", "r2,r1", column("SUserRoleList", "roleId"));

		// With every SUser field cleared, listUsers applies no condition and lists all three
		// users.
		for (String f : new String[] { "userId", "userName", "age", "pwd" })
			user().setDataValue(f, null);
		ctx.setDataValue("pageInfo.targetPage", "1");
		try {
			flow.execute(ctx, "listUsers");
			// On DB2 execute throws before this line. On any other dialect, reaching it is
			// required.
			assertTrue("only DB2 paging fails", !"DB2".equals(dialect));
			// The first page holds Ann and Bob, the total is three, and page 2 then holds only
			// Cid.
			assertEquals("Ann,Bob", column("SUserList", "userName"));
			assertEquals("3", ctx.getDataValue("pageInfo.recordSize"));
			ctx.setDataValue("pageInfo.targetPage", "2");
			flow.execute(ctx, "listUsers");
			assertEquals("Cid", column("SUserList", "userName"));
			assertEquals("2", ctx.getDataValue("pageInfo.currentPage"));
		} catch (EMPJDBCException e) {
			assertEquals("the DB2 page query's alias 'table' is rejected here", "DB2", dialect);
		}

		// userId is still u1 from above, so deleteUser removes u1 and its role rows, leaving the
		// role table empty.
		assertEquals("0", flow.execute(ctx, "deleteUser"));
		assertEquals("u2,u3", query("select USERID from M_USER order by USERID"));
		assertEquals("", query("select ROLEID from M_USERROLE"));
	}

	@Test
	public void missingKeyIsRefusedAndGeneratedKeysAreWrittenBack() throws Exception {
		try {
			// An empty key with no generator must fail, and the check after the catch shows that
			// neither the user nor its role was written.
			addUser("", "Nobody", "r9");
			fail("no key and no generator");
		} catch (EMPJDBCException expected) {
		}
		assertEquals("", query("select USERID from M_USER") + query("select ROLEID from M_USERROLE"));

		ctx.setDataValue("SNote.text", "hello");
		// addNote generates the key and writes it back into SNote.noteId as a 13-digit string.
		assertEquals("0", flow.execute(ctx, "addNote"));
		String key = (String) ctx.getDataValue("SNote.noteId");
		assertTrue(key, key.matches("\\d{13}"));
		assertEquals("hello", query("select TEXT from M_NOTE where NOTEID = '" + key + "'"));

		// keys asked for within one millisecond differ
		TimeStampGenerator generator = new TimeStampGenerator();
		// Two keys asked for back to back must still differ.
		assertFalse(generator.generatePkValue(null).equals(generator.generatePkValue(null)));
	}

	@Test
	public void blobIsWrittenAndReadByTableColumnAndCondition() throws Exception {
		TableBlobOpService blobs = (TableBlobOpService) ctx.getService("tableBlobOpService");
		// 3000 bytes cycling through every byte value, more than one 256-byte cycle, so order and
		// length errors show.
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		try (Connection c = ds.getConnection()) {
			c.setAutoCommit(false); // as in an EMP transaction: a Blob read stays valid until the commit
			c.createStatement().execute("insert into M_FILE (ID) values ('f1')");
			// updateBlob reports one row for the where clause, and queryBlob must return exactly
			// the written bytes before the commit.
			assertEquals(1, blobs.updateBlob("M_FILE", "DATA", "where ID = 'f1'", new ByteArrayInputStream(data), data.length, c));
			assertArrayEquals(data, blobs.queryBlob("M_FILE", "DATA", "where ID = 'f1'", c).readAllBytes());
			c.commit();
		}
	}
}
