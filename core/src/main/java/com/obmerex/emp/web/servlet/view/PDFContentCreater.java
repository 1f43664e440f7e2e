package com.obmerex.emp.web.servlet.view;

import com.obmerex.emp.core.Context;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * A content item of PDFView: gives the part of the PDF it stands for as a map that PDFCreater
 * writes (key "type" is "text" or "table"); null skips the item.
 */
public interface PDFContentCreater {

	public HashMap getContent(Context context, HttpServletRequest request) throws Exception;
}
