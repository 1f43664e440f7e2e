package com.obmerex.emp.web.multipart;

import javax.servlet.http.HttpServletRequest;

/**
 * A strategy for parsing multi-part requests, including file upload. Provides
 * an abstraction for real file upload strategies, like Apache Commons
 * FileUpload.
 * 
 * <p>
 * <b>IMPORTANT NOTE: There is no file access in the core framework itself, you
 * have to use an implementation of this interface to parse file upload
 * requests, or write one yourself.</b>
 * 
 * <p>
 * 文件上传策略及抽象<br>
 * <p>
 * 文件请求解析(Parsing)<br>
 * <p>
 * 用MultipartResolver同时封装请求解析和清理以方便资源管理，
 * 新的解析器必须实现清理方法来清理文件上传相关的临时文件、内存等资源
 * 
 *
 */

public interface MultipartResolver {

    /**
     * Determine if the given request contains multipart content.
     * 
     * <p>
     * Shall return always "false" for other than multipart requests, i.e.
     * general HttpServletRequests
     * 
     *
     */
    boolean isMultipart(HttpServletRequest request);

    /**
     * Parse the given HTTP request into multipart files and parameters, and
     * build a corresponding multipart file repository.
     * 
     *
     * @param request
     *            the request to parse
     * @param listener
     *            listener notified of the upload progress, may be null
     * 
     * @throws Exception
     *                if the parsing failed
     */
    MultipartHttpServletRequest resolverMultipart(HttpServletRequest request, UploadStatusListener listener) throws Exception;

    /**
     * Cleanup any resources used for multipart handling (like a storage for
     * uploaded files).
     * 
     *
     * @param request
     *            the request to cleanup resources for
     */
    void cleanup(MultipartHttpServletRequest request);

}
