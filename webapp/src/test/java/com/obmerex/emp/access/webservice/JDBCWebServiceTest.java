package com.obmerex.emp.access.webservice;

import static com.obmerex.emp.access.webservice.EMPWebServiceServletTest.call;
import static com.obmerex.emp.access.webservice.EMPWebServiceServletTest.value;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The JDBC flows (biz/jdbc.xml) in the webapp in Jetty, called as web service "jdbc": the servlet commits the
 * transaction of the data source in service.xml after the flow, or rolls it back when the flow fails.
 */
public class JDBCWebServiceTest {

	static String[] op(String op, String input) throws Exception {
		return call("POST", "jdbc", "<q0:" + op + "><" + op + "Input>" + input + "</" + op + "Input></q0:" + op + ">");
	}

	@Test
	public void insertQueryAndRollBackAFailedFlow() throws Exception {
		assertEquals("200", op("addDept", "<deptId>W1</deptId><deptName>Web</deptName>")[0]);
		assertEquals("200", op("addUser", "<userId>w1</userId><userName>Wes</userName><deptId>W1</deptId>")[0]);
		String[] reply = op("getUser", "<userId>w1</userId>");
		assertEquals("Wes", value(reply[1], "userName"));
		assertEquals("W1", value(reply[1], "deptId"));

		// the department row is rolled back with the failing duplicate user; the log row has its own transaction
		assertEquals("500", op("logAndAddUser", "<logMsg>again</logMsg><deptId>W2</deptId><deptName>Two</deptName>"
				+ "<userId>w1</userId><userName>Dup</userName>")[0]);
		reply = op("countUsers", "<deptId>W2</deptId><deptName>Renamed</deptName>");
		assertEquals("0", value(reply[1], "userCount"));
		reply = op("countUsers", "<deptId>W1</deptId><deptName>Renamed</deptName>");
		assertEquals("1", value(reply[1], "userCount"));
		assertEquals("Wes", value(reply[1], "userName"));

		assertEquals("2", value(op("getUser", "<userId>nobody</userId>")[1], "retValue"));
	}
}
