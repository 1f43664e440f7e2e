/*
 * A Notification subclass that adds no state; each constructor passes its arguments straight to
 * the matching Notification constructor. sendLogNotification uses the constructor that takes a
 * message and attaches a Throwable as user data, so listeners can tell log events from plain
 * notifications by their class.
 */
package com.obmerex.emp.jmx.support;

import javax.management.Notification;

public class EMPLogNotification extends Notification {

	public EMPLogNotification(String type, Object source, long sequenceNumber) {
		super(type, source, sequenceNumber);
	}

	public EMPLogNotification(String type, Object source,
			long sequenceNumber, String message) {
		super(type, source, sequenceNumber, message);
	}

	public EMPLogNotification(String type, Object source,
			long sequenceNumber, long timeStamp) {
		super(type, source, sequenceNumber, timeStamp);
	}

	public EMPLogNotification(String type, Object source,
			long sequenceNumber, long timeStamp, String message) {
		super(type, source, sequenceNumber, timeStamp, message);
	}

}
