package com.obmerex.emp.schedule;

/**
 * A simple time schedule: first run after delay ms, then every period ms (0 = run once),
 * repeatCount runs in all (-1 = unlimited).
 */
public class EMPSimpleTimerSchedule {

	private long delay;

	private long period;

	private long repeatCount = -1;

	public long getDelay() {
		return this.delay;
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}

	public long getPeriod() {
		return this.period;
	}

	public void setPeriod(long period) {
		this.period = period;
	}

	public long getRepeatCount() {
		return this.repeatCount;
	}

	public void setRepeatCount(long repeatCount) {
		this.repeatCount = repeatCount;
	}

	public String toString() {
		return "<SimpleTimeSchedule delay=\"" + this.delay + "\" period=\"" + this.period
				+ "\" repeatCount=\"" + this.repeatCount + "\"/>";
	}
}
