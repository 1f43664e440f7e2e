/*
 * Checks that a map saved by the properties file service is loaded back equal, including a value
 * in Chinese.
 */
package com.lanrovio.cmis.service;

import static org.junit.Assert.assertEquals;

import com.lanrovio.cmis.base.CMISTestSupport;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PropertiesFileServiceTest {

	@Test
	public void propertyFileIsWrittenAndReadBack() throws Exception {
		PropertiesFileService service = (PropertiesFileService) CMISTestSupport.root().getService("propertiesFileService");
		File file = File.createTempFile("cmis", ".properties");
		// The temporary file is removed when the JVM exits, so repeated runs leave no files
		// behind.
		file.deleteOnExit();
		Map map = new HashMap();
		map.put("sys.name", "信贷管理系统");
		service.savePropertyFile(map, file.getPath());
		assertEquals(map, service.loadPropertyFile(file.getPath()));
	}
}
