/*
 * Verifies that CMISLog lines carry the institution code from S_distno, the component, the level
 * name and the user in brackets. It catches the lines with a LogInterceptor registered on EMPLog.
 */
package com.lanrovio.cmis.log;

import static org.junit.Assert.assertEquals;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.log.LogInterceptor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CMISLogTest {

	@Test
	public void linesCarryInstitutionCategoryAndUser() throws Exception {
		final List<String> lines = new ArrayList<String>();
		final Thread self = Thread.currentThread();
		LogInterceptor capture = new LogInterceptor() {
			public boolean log(String component, int type, int level, String message, Throwable te) {
				if (Thread.currentThread() == self) // other tests' schedules log on their own threads
					lines.add(component + " " + EMPLog.typeInfo[type] + " " + message);
				return true;
			}
		};
		Context ctx = new Context();
		ctx.addDataField("S_distno", "0101");
		ctx.addDataField("currentUserId", "admin");
		EMPLog.registLogInterceptor(capture);
		try {
			CMISLog.log(ctx, "loan", EMPLog.ERROR, 0, "saved");
			// A context without S_distno or currentUserId is expected to log under 0000 and show
			// the user as null.
			CMISLog.log(new Context(), "loan", EMPLog.INFO, 0, "saved");
		} finally {
			// Unregistering in finally keeps the interceptor from catching later tests' lines.
			EMPLog.unregistLogInterceptor(capture);
		}
		assertEquals("[0101.loan ERROR [admin] saved, 0000.loan INFO [null] saved]", lines.toString());
	}
}
