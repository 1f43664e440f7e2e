/*
 * Collects messages under their ids; the group also has its own id and a needDefault flag.
 */
package com.lanrovio.cmis.message;

import java.util.HashMap;
import java.util.Map;

/**
 * 一组提示信息(按异常类名或组ID)，以信息ID为键
 */
public class CMISMessageGroup {

	private String id;

	private boolean needDefault;

	private Map<String, CMISMessage> messages = new HashMap<String, CMISMessage>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isNeedDefault() {
		return needDefault;
	}

	public void setNeedDefault(boolean needDefault) {
		this.needDefault = needDefault;
	}

	public void addCMISMessage(CMISMessage message) {
		// A message whose id is already present replaces the earlier one, and getMessage returns
		// null for an unknown key.
		messages.put(message.getId(), message);
	}

	public CMISMessage getMessage(String key) {
		return messages.get(key);
	}
}
