/*
 * Exercises three ways of getting sequence numbers against the test database. They are a named
 * service that creates missing sequences, a service that names its sequence through an autocode
 * table, and the inventor that runs a named SQL statement on a caller's connection.
 */
package com.lanrovio.cmis.pub.sequence;

import static org.junit.Assert.assertEquals;

import com.lanrovio.cmis.base.CMISTestSupport;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.jdbc.ConnectionManager;

import java.sql.Connection;

import javax.sql.DataSource;

import org.junit.Test;

/**
 * The three sequence mechanisms on H2 in Oracle mode.
 */
public class CMISSequenceServiceTest {

	@Test
	public void missingSequenceIsCreatedAndIncrements() throws Exception {
		Context root = CMISTestSupport.root();
		CMISSequenceService service = (CMISSequenceService) root.getService("sequenceService");
		// The first call for an unknown type and organisation creates the sequence, so it starts
		// at "1", and the next call gives "2".
		assertEquals("1", service.getSequence("CONTRACT", "9001", root));
		assertEquals("2", service.getSequence("CONTRACT", "9001", root));
		// A null organisation gets its own sequence, separate from the one for "9001", so it also
		// starts at "1".
		assertEquals("1", service.getSequence("CONTRACT", null, root));
	}

	/**
	 * A type containing ';' is refused with an EMPException instead of being used as a sequence
	 * name.
	 */
	@Test(expected = EMPException.class)
	public void sequenceNameMustBeAnIdentifier() throws Exception {
		Context root = CMISTestSupport.root();
		((CMISSequenceService) root.getService("sequenceService")).getSequence("X;drop", null, root);
	}

	@Test
	public void autocodeTableNamesTheSequenceWithOwnerAllAsFallBack() throws Exception {
		Context root = CMISTestSupport.root();
		CMISSequenceService service = (CMISSequenceService) root.getService("autocodeSequenceService");
		// The starting value depends on what the autocode table and its sequence already hold, so
		// only the step of one between two calls is checked.
		long first = Long.parseLong(service.getSequence("LOAN", "9001", root));
		assertEquals(first + 1, Long.parseLong(service.getSequence("LOAN", "9001", root)));
		// A type with no row in the autocode table gives null rather than an exception.
		assertEquals(null, service.getSequence("UNKNOWN", "9001", root));
	}

	@Test
	public void inventorRunsTheNamedSequenceSql() throws Exception {
		DataSource ds = (DataSource) CMISTestSupport.root().getService("dataSource");
		Connection conn = ConnectionManager.getConnection(ds);
		try {
			CMISSequenceInventor inventor = CMISSequenceInventor.getInstance();
			// Two calls on the same connection must differ by exactly one. The connection is
			// released in the finally block even when the assertion fails.
			assertEquals(inventor.getNextSeq("querySerno", conn).longValue() + 1,
					inventor.getNextSeq("querySerno", conn).longValue());
		} finally {
			ConnectionManager.releaseConnection(ds, conn);
		}
	}
}
