package com.obmerex.emp.web.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * A multipart file to be provided by the multipart resolver.
 * 
 * 文件上传接口
 *
 */
public interface MultipartFile {

    /**
     * Return the name of the parameter of the multipart file.
     * 
     */
    String getName();

    /**
     * Return the original client-side file name, if any.
     */
    String getOriginalFileName();

    /**
     * Return the size of the file in bytes.
     */
    long getSize();

    /**
     * Return an InputStream to read the contents of the file from.
     * 
     * <p>
     * InputStream的方式，调用Close方法关闭InputStream<code>is.close();</code>
     * 
     * @throws IOException
     */
    InputStream getInputStream() throws IOException;

    /**
     * Return the content of the file as an byte array.
     * 
     * <p>
     * 取得文件内容byte[]的方式
     * 
     * @throws IOException
     */
    byte[] getContent() throws IOException;

    /**
     * Transfer the received file to the given destination file.
     * 
     * <p>
     * 拷贝用，目标文件的路径
     * 
     * @param dstFileName
     *            the destination file
     */
    void copyTo(String dstFileName);

    /**
     * Delete the temporary file
     * 
     */
    void delete();
}
