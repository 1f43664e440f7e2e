package com.lanrovio.cmis.pub.language;

import javax.servlet.jsp.PageContext;

/**
 * 界面文字的多语言翻译。
 * Stand-in: the translation tables of the product are not in the repository, so a text is
 * returned unchanged (the behaviour the tags need when no translation exists).
 */
public class LanguageManager {

	public static String translation(PageContext pageContext, String text) {
		return text;
	}

	public static String translation(String language, String text) {
		return text;
	}
}
