package com.obmerex.emp.web.servlet.mvc;

import com.obmerex.emp.data.DataField;

/**
 * A posted field of a model updater; dstDataName names the context field it goes to (default: its own name).
 */
public class ViewField extends DataField {

	private String dstDataName;

	public String getDstDataName() {
		if (dstDataName == null)
			return getName();
		return dstDataName;
	}

	public void setDstDataName(String dstDataName) {
		this.dstDataName = dstDataName;
	}
}
