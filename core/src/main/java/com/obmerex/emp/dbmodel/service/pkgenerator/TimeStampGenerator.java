package com.obmerex.emp.dbmodel.service.pkgenerator;

public class TimeStampGenerator extends AbstractPkGenerator {

	/** the last value given; a key asked for in the same millisecond gets the next number */
	private static long lastValue = 0;

	public String generatePkValue(Object id) {
		synchronized (TimeStampGenerator.class) {
			lastValue = Math.max(System.currentTimeMillis(), lastValue + 1);
			return (new Long(lastValue).toString());
		}
	}

}
