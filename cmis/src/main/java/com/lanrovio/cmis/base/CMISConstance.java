package com.lanrovio.cmis.base;

/**
 * CMIS常量
 */
public class CMISConstance {

	/**
	 * 权限文件目录(client/&lt;instuCde&gt;/&lt;userId&gt;.json)，启动时由CMISPropertyManager的permission.file.path设置
	 */
	public static String PERMISSIONFILE_PATH = null;
}
