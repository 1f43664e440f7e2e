/*
 * Holds one message: an id, which is its key within a group, and the text to display.
 */
package com.lanrovio.cmis.message;

/**
 * 一条提示信息
 */
public class CMISMessage {

	private String id;

	private String display;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDisplay() {
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}
}
