/*
 * Builds EMP_SRVPARAMS in an in-memory H2 database and points the factory's parameter provider at
 * it before initializing the factory from the webapp settings. It checks that a parameter resolves
 * during that initialization and that reads and updates go to the table. A second test points the
 * provider at the settings file itself and reads it through both factory types.
 */
package com.obmerex.emp.param.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.Context;

/**
 * "@name" attribute values from the DB provider (EMP_SRVPARAMS on H2), read as StartupListener starts the factory.
 */
public class ParamProviderTest {

	static final String SETTINGS = "../webapp/src/main/webapp/WEB-INF/conf/emp/EMPFlowComponent.xml";

	@Test
	public void dbProviderServesAttributeValues() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, and
		// NON_KEYWORDS=VALUE lets VALUE serve as a column name.
		Connection con = DriverManager.getConnection("jdbc:h2:mem:params;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE", "sa", "");
		Statement st = con.createStatement();
		st.execute("create table EMP_SRVPARAMS(PARAM_ID varchar(40), PARAM_NAME varchar(80), DEFAULT_VALUE varchar(200), VALUE varchar(200))");
		// The stored value has spaces around it; the context is then checked for the service under
		// the name without them.
		st.execute("insert into EMP_SRVPARAMS values('flowsServiceAlias', 'service name', 'flowsService', ' dbService ')");
		// A null VALUE makes getValue fall back to DEFAULT_VALUE.
		st.execute("insert into EMP_SRVPARAMS values('onlyDefault', 'no value', 'fallback', null)");

		EMPFlowComponentFactory factory = new EMPFlowComponentFactory();
		factory.setName("paramFactory");
		factory.setRootContextName("rootCtx");
		// The provider is set up before initializeComponentFactory, since the settings' "@name"
		// attribute values are resolved while they are read.
		factory.initializeParamProvider(getClass().getResource("dbParams.xml").getPath());
		factory.initializeComponentFactory("paramFactory", SETTINGS);

		Context ctx = factory.getEMPFlow("flowsDemo").getContext();
		assertTrue(ctx.getService("dbService") != null);

		EMPParamProvider provider = factory.getParamProvider();
		assertEquals("DB", provider.getParamProvider().getResourceType());
		assertEquals("fallback", provider.getValue("onlyDefault"));
		assertNull(provider.getValue("unknown"));
		provider.updateValue("onlyDefault", "stored");
		assertEquals("stored", provider.getValue("onlyDefault"));
		// The update is checked in the table itself, not only through the provider.
		java.sql.ResultSet rs = st.executeQuery("select VALUE from EMP_SRVPARAMS where PARAM_ID='onlyDefault'");
		rs.next();
		assertEquals("stored", rs.getString(1));
		con.close();
	}

	@Test
	public void fileProviderReadsTheIniFile() throws Exception {
		EMPFlowComponentFactory factory = new EMPFlowComponentFactory();
		factory.initializeParamProvider(SETTINGS);
		EMPParamProvider provider = factory.getParamProvider();
		assertEquals("FILE", provider.getParamProvider().getResourceType());
		assertEquals("fileService", provider.getValue("flowsServiceAlias"));
		provider.updateValue("flowsServiceAlias", "changed");
		assertEquals("changed", provider.getValue("flowsServiceAlias"));

		// the same file through the plain component factory
		ComponentFactory plain = new ComponentFactory();
		plain.initializeParamProvider(SETTINGS);
		assertEquals("fileService", plain.getParamProvider().getValue("flowsServiceAlias"));
	}
}
