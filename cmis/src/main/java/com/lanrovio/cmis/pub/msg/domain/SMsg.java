/*
 * Wraps one message configuration row and exposes its code, description, status, type and level
 * through getters over the inherited data map. Each getter casts the stored value to String, so a
 * value of another type fails the cast.
 */
package com.lanrovio.cmis.pub.msg.domain;

import com.lanrovio.cmis.pub.CMISDomain;

/**
 * 提示信息配置(loadMessage的行)：msg_cde, msg_desc, msg_sts, msg_typ, msg_level
 */
public class SMsg extends CMISDomain {

	private static final long serialVersionUID = 1L;

	public String getMsgCde() {
		return (String) getDataMap().get("msg_cde");
	}

	public String getMsgDesc() {
		return (String) getDataMap().get("msg_desc");
	}

	public String getMsgSts() {
		return (String) getDataMap().get("msg_sts");
	}

	public String getMsgTyp() {
		return (String) getDataMap().get("msg_typ");
	}

	public String getMsgLevel() {
		return (String) getDataMap().get("msg_level");
	}
}
