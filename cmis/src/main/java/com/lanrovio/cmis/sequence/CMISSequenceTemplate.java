package com.lanrovio.cmis.sequence;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;

/**
 * 
 * <p>Title: 信贷管理系统</p>
 * <p>Description: 信贷管理系统序列生成器接口</p>
 */
public interface CMISSequenceTemplate {
	/**
	 * 获得新的序列值
	 * @param aType 序号类型
	 * @param owner 主管者
	 * @param context 上下文.
	 * @return 返回获得的新值
	 * @throws EMPException 如果计算过程中出现异常,则抛出
	 */
	public String format(String aType, String owner, Context context)
			throws EMPException;

	/**
	 * 取得当前序列生成器类型.
	 * @return 返回当前序列生成器类型.
	 */
	public String getAType();
}
