package com.obmerex.emp.web.multipart;

import com.obmerex.emp.core.EMPException;

/**
 * 文件上传相关的异常
 *
 */
public class MultipartException extends EMPException {
}
