/*
 * Fills the root context and static holders with startup data over one connection supplied by the
 * caller. It loads data dictionaries, tree dictionaries, messages and log resources, then reloads
 * properties and loads two optional files. The steps run in order and any exception propagates, so
 * the steps after a failure do not run.
 */
package com.lanrovio.cmis.base;

import com.lanrovio.cmis.log.LogLoader;
import com.lanrovio.cmis.message.CMISMessageManager;
import com.lanrovio.cmis.pub.dic.CMISDataDicService;
import com.lanrovio.cmis.pub.dic.CMISTreeDicService;
import com.lanrovio.cmis.pub.digester.DDict;
import com.lanrovio.cmis.pub.msg.CMISMessageLoader;
import com.lanrovio.cmis.pub.util.CMISPropertyManager;
import com.lanrovio.cmis.pub.util.ResourceUtils;
import com.obmerex.emp.core.Context;

import java.sql.Connection;

/**
 * 加载CMIS业务数据：根上下文服务dicService的数据字典、treeDicService的树形字典、提示信息、
 * 资源(S_RESC)、配置中心数据，以及cmis.properties中message.file所指的异常信息XML和
 * digester.dict.file所指的分词词典(两者可不配)。
 */
public class CMISDataInitializer implements BusinessInitializer {

	public void initialize(Context context, Connection conn) throws Exception {
		// A null service is skipped rather than failing startup, and the same holds for
		// treeDicService below.
		CMISDataDicService dicService = (CMISDataDicService) context.getService("dicService");
		if (dicService != null)
			dicService.loadDicData(context, conn);
		CMISTreeDicService treeDicService = (CMISTreeDicService) context.getService("treeDicService");
		if (treeDicService != null)
			treeDicService.loadDicData(context, conn);
		CMISMessageLoader.init(conn);
		LogLoader.getResource(conn);

		CMISPropertyManager propertyManager = CMISPropertyManager.getInstance();
		propertyManager.loadData();
		// A null property skips its file. Otherwise ResourceUtils resolves the configured value to
		// a File, and that file's path is passed on.
		String messageFile = propertyManager.getPropertyValue("message.file");
		if (messageFile != null)
			CMISMessageManager.initiateMessage(ResourceUtils.getFile(messageFile).getPath());
		String dictFile = propertyManager.getPropertyValue("digester.dict.file");
		if (dictFile != null)
			DDict.init(ResourceUtils.getFile(dictFile).getPath());
	}
}
