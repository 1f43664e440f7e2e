/*
 * Holds metadata for one managed operation: name, display name, description, optional display
 * file, ordered parameter names and a map of parameter info keyed by id. Names accumulate in
 * paramNames, a growable array in which paramCount tracks the filled slots. setParamNameStr and
 * addParameterInfo both append through addParamName, so calling either one twice, or calling both,
 * adds names again rather than replacing them.
 */
package com.obmerex.emp.jmx.support;

import java.util.HashMap;
import java.util.StringTokenizer;

public class OperationInfo {

	String name;

	String displayName;

	String description;

	public HashMap params = null;

	/**
	 * paramNames can be longer than paramCount; slots past paramCount stay null.
	 */
	private int paramCount = 0;

	public String displayFile = null;

	public String paramNameStr;

	public String[] paramNames;

	public OperationInfo() {
	}

	public OperationInfo(String opName, String displayName, String description) {
		this.name = opName;
		this.description = description;
		this.displayName = displayName;
	}

	public OperationInfo(String opName, String displayName, String[] paramNames, String description) {
		this.name = opName;
		this.description = description;
		this.displayName = displayName;
		this.paramNames = paramNames;
		// The caller's array is used as is and counted as full, so a later append grows a new
		// copy.
		this.paramCount = paramNames == null ? 0 : paramNames.length;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParamNameStr() {
		return paramNameStr;
	}

	public void setParamNameStr(String paramNameStr) {
		this.paramNameStr = paramNameStr;
		// For example "a;b" appends a and b; StringTokenizer skips the empty token between
		// adjacent semicolons.
		StringTokenizer token = new StringTokenizer(paramNameStr, ";");
		while (token.hasMoreTokens()) {
			String tokenStr = token.nextToken();
			addParamName(tokenStr);
		}
	}

	private void addParamName(String value) {
		if (this.paramNames == null) {
			paramNames = new String[5];
		}
		// With 5 of 5 slots filled, appending a sixth name copies the entries into a new array of
		// 10.
		if (paramCount >= paramNames.length) {
			String[] tmp = new String[paramCount + 5];
			System.arraycopy(paramNames, 0, tmp, 0, paramCount);
			this.paramNames = tmp;
		}
		paramNames[paramCount++] = value;
	}

	public String getDisplayFile() {
		return displayFile;
	}

	public void setDisplayFile(String displayFile) {
		this.displayFile = displayFile;
	}

	public HashMap getParams() {
		return params;
	}

	public void addParameterInfo(ParameterInfo param) {
		if (params == null) {
			params = new HashMap();
		}
		// A duplicate id replaces the existing map entry but is still appended to paramNames a
		// second time.
		params.put(param.getId(), param);
		addParamName(param.getId());
	}

}
