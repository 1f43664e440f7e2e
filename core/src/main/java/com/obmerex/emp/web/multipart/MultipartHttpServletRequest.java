package com.obmerex.emp.web.multipart;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This interface defines the multipart request access operations that are
 * exposed for actual multipart requests.
 * 
 * <p>
 * Multipart请求接口封装
 * 
 *
 */

public interface MultipartHttpServletRequest extends HttpServletRequest {
    /**
     * Return a Map with the multipart files, with parameter name as key
     * 
     * <p>
     * Map存储文件，键是参数名<code>Map&lt;String, MultipartFile&gt;
     */
    Map getFiles();

    /**
     * Return an Iterator of String objects containing the parameter names of
     * the multipart files contained in this request.
     * 
     */
    Iterator getFileNames();
}
