package com.obmerex.emp.dbmodel.service.pkgenerator;

public class TimeStampGenerator extends AbstractPkGenerator {

	public String generatePkValue(Object id) {

		return (new Long(System.currentTimeMillis()).toString());
	}

}
