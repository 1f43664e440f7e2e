/*
 * Base for primary key generators, each carrying an id, whose subclasses turn an argument into a
 * key string.
 */
package com.obmerex.emp.dbmodel.service.pkgenerator;

/**
 * 主键生成器，按id登记在PkGeneratorSet中，由表模型字段的pkGenerator引用
 */
public abstract class AbstractPkGenerator {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public abstract String generatePkValue(Object id);
}
