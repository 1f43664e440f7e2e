/*
 * Encodes and decodes column values as Base64 for character-typed SQL columns (VARCHAR, CHAR and
 * LONGVARCHAR), while values of any other column type pass through unchanged. For those types
 * encrypt and decrypt are inverses, and both convert between text and bytes with the platform
 * default charset.
 */
package com.obmerex.emp.dbmodel.service;

import com.obmerex.emp.service.EMPService;
import com.obmerex.util.crypt.Base64;

/**
 * 功能：为保密敏感数据提供 Encrypt 和 Decrypt 功能。
 * 实现：本服务在 TableModelDAO 中使用。
 */
public class EncryptService extends EMPService {
    /**
     * 功能：对所传入的字符串进行加密处理
     * @param srcObj  加密数据
     *         columnType 待加密字段类型
     */
    public Object encrypt(Object srcObj , int columnType){
        if(srcObj == null) return null;

        if(columnType == java.sql.Types.VARCHAR ||
           columnType == java.sql.Types.CHAR || 
           columnType == java.sql.Types.LONGVARCHAR)
        {
            String src = srcObj.toString();
            // Encoding uses String.getBytes and new String with the default charset, so decrypt
            // must run under the same charset to restore the text.
            byte[] encryptBuf = Base64.encode(src.getBytes());
            String dest = new String(encryptBuf);
            return dest;
        }else{
            return srcObj;
        }
    }

    /**
     * 功能：对已加密的字符串进行解密处理，还原成明文密码
     * @param srcObj  加密数据
     *         columnType 待解密字段类型
     */
    public String decrypt(String srcObj, int columnType) {
        // Null, empty or blank input is returned as given, without decoding.
        if(srcObj == null || srcObj.trim().length() < 1)
            return srcObj;

        if(columnType == java.sql.Types.VARCHAR ||
           columnType == java.sql.Types.CHAR ||
           columnType == java.sql.Types.LONGVARCHAR) {
            String src = srcObj.toString();
            byte[] encryptBuf = Base64.decode(src.getBytes());
            String dest = new String(encryptBuf);
            return dest;
        } else {
            return srcObj;
        }
    }

}
