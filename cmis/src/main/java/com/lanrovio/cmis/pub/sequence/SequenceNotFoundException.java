/*
 * Checked EMPException that reports that no sequence value could be obtained; it carries only a
 * message.
 */
package com.lanrovio.cmis.pub.sequence;

import com.obmerex.emp.core.EMPException;

/**
 * 取不到序号
 */
public class SequenceNotFoundException extends EMPException {

	private static final long serialVersionUID = 1L;

	public SequenceNotFoundException(String message) {
		super(message);
	}
}
