/*
 * Holds one controlled access item: its id, its concurrency settings (defaults: maxConcurrent 10,
 * slope 0, extra 0) and an AccessInfo of its own.
 */
package com.obmerex.emp.accesscontrol;

/**
 * 可访问项条目：一个受控的访问项(如流程操作bizId.opId)及其并发限制。
 * 属于组的条目只用extra(组并发上限对本条目的追加值)。
 */
public class AccessItem {

	private String id;

	private int maxConcurrent = 10;

	private int slope = 0;

	private int extra = 0;

	/**
	 * Created with the item and never replaced, because there is no setter, so every caller of
	 * getAccessInfo sees the same instance.
	 */
	private AccessInfo accessInfo = new AccessInfo();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getMaxConcurrent() {
		return maxConcurrent;
	}

	public void setMaxConcurrent(int maxConcurrent) {
		this.maxConcurrent = maxConcurrent;
	}

	public int getSlope() {
		return slope;
	}

	public void setSlope(int slope) {
		this.slope = slope;
	}

	public int getExtra() {
		return extra;
	}

	public void setExtra(int extra) {
		this.extra = extra;
	}

	public AccessInfo getAccessInfo() {
		return accessInfo;
	}
}
