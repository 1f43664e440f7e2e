/*
 * Describes one MBean attribute: its name, access mode (default "R"), display and default values,
 * description, numeric bounds and allowed values. The two legal-value setters split their input on
 * ';' into lists. Because the fields are package-private, classes in this package can read them
 * directly.
 */
package com.obmerex.emp.jmx.support;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * MBean属性说明。access为"R"、"W"或"RW"；legalValues、legalValueDescs在XML中以';'分隔。
 */
public class AttrInfo {

	String name;

	String access = "R";

	String displayName;

	String displayFile;

	String defaultValue;

	String description;

	/**
	 * Stays null until setLegalValues is called, so getLegalValues returns null before then.
	 * legalValueDescs behaves the same way.
	 */
	List legalValues;

	List legalValueDescs;

	/**
	 * maxValue and minValue both start at 0, and nothing in this class compares one with the
	 * other.
	 */
	int maxValue;

	int minValue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAccess() {
		return access;
	}

	public void setAccess(String access) {
		this.access = access;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayFile() {
		return displayFile;
	}

	public void setDisplayFile(String displayFile) {
		this.displayFile = displayFile;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List getLegalValues() {
		return legalValues;
	}

	public void setLegalValues(String values) {
		// Each call replaces the earlier list instead of adding to it.
		this.legalValues = split(values);
	}

	public List getLegalValueDescs() {
		return legalValueDescs;
	}

	public void setLegalValueDescs(String descs) {
		this.legalValueDescs = split(descs);
	}

	public int getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	public int getMinValue() {
		return minValue;
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	/**
	 * StringTokenizer skips empty tokens, so "a;;b;" gives [a, b] and an empty string gives an
	 * empty list. A null input throws NullPointerException when the tokenizer is built.
	 */
	private static List split(String str) {
		List list = new ArrayList();
		StringTokenizer token = new StringTokenizer(str, ";");
		while (token.hasMoreTokens()) {
			list.add(token.nextToken());
		}
		return list;
	}
}
