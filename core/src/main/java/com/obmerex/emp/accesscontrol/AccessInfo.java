/*
 * Keeps running access statistics for one accessed item, with updates and the average taken under
 * the object's own lock. newAccess and endAccess are called in pairs, and the getters derive the
 * average and the formatted peak time from the counters.
 */
package com.obmerex.emp.accesscontrol;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 访问统计信息：当前并发数、历史最大并发数及其发生时间、响应时间等。
 * 由流程、服务、控制器在访问开始时调用newAccess，结束时调用endAccess。
 */
public class AccessInfo {

	/** getAccessValueOf的统计类型 */
	public static final int CONCURRENT_COUNT = 0;
	public static final int MAX_CONCURRENT_COUNT = 1;
	public static final int LATEST_RESPONSE_TIME = 2;
	public static final int ACCESS_COUNT = 3;
	public static final int AVERAGE_RESPONSE_TIME = 4;
	public static final int MAX_RESPONSE_TIME = 5;

	public int concurrentCount = 0;

	public int maxConcurrentCount = 0;

	/** 最后一次访问的响应时间(毫秒) */
	public int latestResponseTime = 0;

	/** 达到历史最大并发数的时间，0表示尚无访问 */
	public long maxConcurrentTimeStamp = 0;

	/**
	 * Counts every started access, including those still running.
	 */
	private long accessCount = 0;

	/**
	 * Sum of the times of ended accesses only, which getAverageResponseTime divides by their
	 * count.
	 */
	private long totalResponseTime = 0;

	private int maxResponseTime = 0;

	public AccessInfo() {
	}

	public synchronized void newAccess() {
		concurrentCount++;
		accessCount++;
		// The peak and its time move only on a strictly higher count, so a later equal peak keeps
		// the first time.
		if (concurrentCount > maxConcurrentCount) {
			maxConcurrentCount = concurrentCount;
			maxConcurrentTimeStamp = System.currentTimeMillis();
		}
	}

	/**
	 * @param timeUsed 本次访问所用时间(毫秒)
	 */
	public synchronized void endAccess(long timeUsed) {
		// Guarded so that an unpaired call cannot make the count negative.
		if (concurrentCount > 0)
			concurrentCount--;
		latestResponseTime = (int) timeUsed;
		totalResponseTime += timeUsed;
		if (latestResponseTime > maxResponseTime)
			maxResponseTime = latestResponseTime;
	}

	public int getConcurrentCount() {
		return concurrentCount;
	}

	public int getMaxConcurrentCount() {
		return maxConcurrentCount;
	}

	public int getLatestResponseTime() {
		return latestResponseTime;
	}

	public long getAccessCount() {
		return accessCount;
	}

	public int getMaxResponseTime() {
		return maxResponseTime;
	}

	public synchronized int getAverageResponseTime() {
		// Ended accesses are the started ones minus those still running. For example, 5 started, 1
		// running and 800 ms in total give 800 / 4 = 200 ms.
		long ended = accessCount - concurrentCount;
		if (ended <= 0)
			return 0;
		return (int) (totalResponseTime / ended);
	}

	/**
	 * 历史最大并发数发生的时间，格式yyyy-MM-dd HH:mm:ss；尚无访问时为空串
	 */
	public String getMaxConcurrentTimeStamp() {
		if (maxConcurrentTimeStamp == 0)
			return "";
		// Formatted in the default time zone, with a new formatter made on each call.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(maxConcurrentTimeStamp));
	}

	/**
	 * 按统计类型取值，用于排序(如访问最多、响应最慢的流程)
	 * @param accessType 本类中的统计类型常量
	 */
	public int getAccessValueOf(int accessType) {
		switch (accessType) {
		case CONCURRENT_COUNT:
			return concurrentCount;
		case MAX_CONCURRENT_COUNT:
			return maxConcurrentCount;
		case LATEST_RESPONSE_TIME:
			return latestResponseTime;
		case ACCESS_COUNT:
			// The long count is capped at Integer.MAX_VALUE to fit the int result.
			return (int) Math.min(accessCount, Integer.MAX_VALUE);
		case AVERAGE_RESPONSE_TIME:
			return getAverageResponseTime();
		case MAX_RESPONSE_TIME:
			return maxResponseTime;
		// Any other type code gives 0.
		default:
			return 0;
		}
	}
}
