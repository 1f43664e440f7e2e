package com.obmerex.emp.accesscontrol;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;

/**
 * EMP提供的按照并发数进行访问控制的访问控制类。
 * <p>
 * 只有达到并发访问上限时才会阻止访问。并发访问上限的计算公式为：<br/>
 * 最大并发数 = （最大配置并发值 - 最近响应时间 * 递减系数 / 1000），最小为1。<br/>
 * 响应时间单位为毫秒。
 * 
 */
public class EMPConcurrentAccessController extends EMPAccessController {

	/**
	 * 整个机器上配置的最大的可访问并发数。
	 * <p>
	 * 默认值为10。
	 */
	private int maxConcurrent = 10;

	/**
	 * 响应时间对并发的递减系数。<br/>
	 * 为正值时递减。默认值为5。
	 * 
	 */
	private int slope = 5;

	/**
	 * controller的id
	 */
	private String id;

	/**
	 * 构造方法，默认最大并发数为10，并发降低系数为5。
	 */
	public EMPConcurrentAccessController() {
	}

	/**
	 * 检查对应条目或组的访问是否可用，可用则返回对应的条目或组。<br/>
	 * 不可用（超过了并发上限）则抛出异常。
	 * 
	 * @param context
	 *            Context 请求的上下文对象
	 * @param accessItemId
	 *            String 标识请求服务的字符串
	 * @return Object 找到的可访问项条目或组，未受控时为null
	 * @throws EMPException
	 *             超过并发时的异常
	 */
	public Object checkAccess(Context context, Object requestObj, String accessItemId) throws EMPException {
		// Group control takes precedence: an id found in a group uses the group's counters, even
		// if a standalone item with the same id exists.
		AccessItemGroup group = getAccessItemGroup(accessItemId);
		AccessInfo accessInfo = null;
		Object retObj = null;

		if (group != null) { // access control by group
			accessInfo = group.getAccessInfo();
			retObj = group;
		} else { // access control by item
			AccessItem item = getAccessItem(accessItemId);
			if (item != null) {
				retObj = item;
				accessInfo = item.getAccessInfo();
			}
		}

		if (accessInfo == null) {
			// don't control this item
			return null;
		}

		int timeElapsed = accessInfo.latestResponseTime;
		// 根据单位递减系数和响应时间，决定最大可接受的并发数
		int allowedConcurrent = maxConcurrent - timeElapsed * slope / 1000;
		// For example, 2500 ms with the defaults gives 10 - 12 = -2, which becomes 1.
		if (allowedConcurrent <= 0) {
			allowedConcurrent = 1; // 最小为1，保证服务的可用性
		}

		// This check does not count the request. The caller must pass the returned object to
		// beginAccess, and later to endAccess.
		if (accessInfo.concurrentCount >= allowedConcurrent) {
			// over concurrent limit, refuse request
			throw new EMPConcurrentAccessException(new StringBuffer().append("Access over allowed concurrent, when access [").append(accessItemId)
					.append("].").toString());
		}
		return retObj;
	}

	/*
	 * (non-Jsdoc)
	 * @see com.obmerex.emp.accesscontrol.AccessController#beginAccess(java.lang.Object)
	 */
	public void beginAccess(Object obj) {
		AccessInfo accessInfo = null;
		// Anything that is not an AccessItem is cast to AccessItemGroup, so only objects returned
		// by checkAccess should be passed.
		if (obj instanceof AccessItem) {
			accessInfo = ((AccessItem) obj).getAccessInfo();
		} else {
			accessInfo = ((AccessItemGroup) obj).getAccessInfo();
		}

		accessInfo.newAccess();
	}

	/*
	 * (non-Jsdoc)
	 * @see com.obmerex.emp.accesscontrol.AccessController#endAccess(java.lang.Object,
	 *      long)
	 */
	public void endAccess(Object obj, long beginTimeStamp) {
		AccessInfo accessInfo = null;
		if (obj instanceof AccessItem) {
			accessInfo = ((AccessItem) obj).getAccessInfo();
		} else {
			accessInfo = ((AccessItemGroup) obj).getAccessInfo();
		}

		// The elapsed time is in milliseconds, so beginTimeStamp must come from
		// System.currentTimeMillis().
		accessInfo.endAccess((System.currentTimeMillis() - beginTimeStamp));
	}

	/**
	 * 取最大并发值
	 * 
	 * @return int 最大并发值
	 */
	public int getMaxConcurrent() {
		return maxConcurrent;
	}

	/**
	 * 设置最大并发值
	 * 
	 * @param maxConcurrent
	 *            int 最大并发值
	 */
	public void setMaxConcurrent(int maxConcurrent) {
		this.maxConcurrent = maxConcurrent;
	}

	/**
	 * 取并发递减系数
	 * 
	 * @return int 并发递减系数
	 */
	public int getSlope() {
		return slope;
	}

	/**
	 * 设置并发递减系数
	 * 
	 * @param slope
	 *            int 并发递减系数
	 */
	public void setSlope(int slope) {
		this.slope = slope;
	}

	/**
	 * 取标识
	 * 
	 * @return String
	 */
	public String getId() {
		return id;
	}

	/**
	 * 设置标识
	 * 
	 * @param id
	 *            标识
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 取可访问项的访问信息
	 * 
	 * @param itemId
	 *            可访问项的标识
	 * @return AccessInfo 访问信息，找不到时为null
	 */
	public AccessInfo getAccessInfo(String itemId) {
		// This uses the same group-first lookup as checkAccess, so it returns the counters that
		// checkAccess would use.
		AccessItemGroup group = getAccessItemGroup(itemId);
		if (group != null) {
			return group.getAccessInfo();
		} else {
			AccessItem item = getAccessItem(itemId);
			if (item != null) {
				return item.getAccessInfo();
			}
		}
		return null;
	}

}
