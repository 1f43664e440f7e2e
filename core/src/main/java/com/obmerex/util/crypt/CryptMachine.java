package com.obmerex.util.crypt;

import java.security.SecureRandom;
import java.util.Hashtable;

public class CryptMachine {

    class SystemInfo {
        public String sysId;
        public byte[] primaryKey;
        public byte[] workingKey; //primary key 加密的, 真正使用时用primary key 解密
        public byte[] macKey;      //primary key 加密的, 真正使用时用primary key 解密
        Hashtable terminalInfos = new Hashtable();

        public SystemInfo(String sysId) {
            this.sysId = sysId;
        }
    }

    class TerminalInfo {
        public String terminalId;
        public byte[] workingKey; //primary key 加密的, 真正使用时用primary key 解密
        public byte[] macKey;      //primary key 加密的, 真正使用时用primary key 解密

        public TerminalInfo(String tid) {
            terminalId = tid;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    Hashtable systemInfos = new Hashtable();

    public CryptMachine() {
    }

    public void setPrimaryKey(String sysId, byte[] key) {
        SystemInfo sysInfo = (SystemInfo) systemInfos.get(sysId);
        if (sysInfo == null) {
            sysInfo = new SystemInfo(sysId);
            systemInfos.put(sysId, sysInfo);
        }

        sysInfo.primaryKey = key;
    }

    public void setWorkingKey(String sysId, byte[] key) throws Exception
    {
        SystemInfo sysInfo = (SystemInfo)systemInfos.get(sysId);
        if (sysInfo == null) {
            sysInfo = new SystemInfo(sysId);
            systemInfos.put(sysId, sysInfo);
        }

        sysInfo.workingKey= key;
    }

    public void setMACKey(String sysId, byte[] key) throws Exception
    {
        SystemInfo sysInfo = (SystemInfo)systemInfos.get(sysId);
        if (sysInfo == null) {
            sysInfo = new SystemInfo(sysId);
            systemInfos.put(sysId, sysInfo);
        }

        sysInfo.macKey= key;
    }

    public byte[] getWorkingKey(String sysId, String terminalId) throws Exception
    {
        SystemInfo sysInfo = (SystemInfo) systemInfos.get(sysId);
        if (sysInfo == null) {
            throw new Exception("System ["+sysId+"] not initialized !");
        }

        TerminalInfo terminalInfo = (TerminalInfo) sysInfo.terminalInfos.
            get(terminalId);
        if (terminalInfo == null) {
            terminalInfo = new TerminalInfo(terminalId);
            sysInfo.terminalInfos.put(terminalId, terminalInfo);
        }

        //生成, 并记录
        byte[] rawKey = generateKey();
        byte[] encKey = this.encrypt(sysInfo.primaryKey, rawKey);
        terminalInfo.workingKey = encKey;

        return encKey;
    }

    /**
     * 设置终端的working key, 直接设置, 而不是问终端要
     * @param sysId String
     * @param terminalId String
     * @param key byte[]
     * @throws Exception
     */
    public void setWorkingKey(String sysId, String terminalId, byte[] key) throws Exception
    {
        SystemInfo sysInfo = (SystemInfo) systemInfos.get(sysId);
        if (sysInfo == null) {
            throw new Exception("System ["+sysId+"] not initialized !");
        }

        TerminalInfo terminalInfo = (TerminalInfo) sysInfo.terminalInfos.
            get(terminalId);
        if (terminalInfo == null) {
            terminalInfo = new TerminalInfo(terminalId);
            sysInfo.terminalInfos.put(terminalId, terminalInfo);
        }

        terminalInfo.workingKey = key;
    }


    public byte[] getMACKey(String sysId, String terminalId) throws Exception
    {
        SystemInfo sysInfo = (SystemInfo) systemInfos.get(sysId);
        if (sysInfo == null) {
            throw new Exception("System ["+sysId+"] not initialized !");
        }

        TerminalInfo terminalInfo = (TerminalInfo) sysInfo.terminalInfos.
            get(terminalId);
        if (terminalInfo == null) {
            terminalInfo = new TerminalInfo(terminalId);
            sysInfo.terminalInfos.put(terminalId, terminalInfo);
        }

        //生成, 并记录
        byte[] rawKey = generateKey();
        byte[] encKey = this.encrypt(sysInfo.primaryKey, rawKey);
        terminalInfo.macKey = encKey;

        return encKey;
    }

    /**
     * 设置终端的MAC key, 直接设置, 而不是问终端要
     * @param sysId String
     * @param terminalId String
     * @param key byte[]
     * @throws Exception
     */
    public void setMACKey(String sysId, String terminalId, byte[] key) throws Exception
    {
        SystemInfo sysInfo = (SystemInfo) systemInfos.get(sysId);
        if (sysInfo == null) {
            throw new Exception("System ["+sysId+"] not initialized !");
        }

        TerminalInfo terminalInfo = (TerminalInfo) sysInfo.terminalInfos.
            get(terminalId);
        if (terminalInfo == null) {
            terminalInfo = new TerminalInfo(terminalId);
            sysInfo.terminalInfos.put(terminalId, terminalInfo);
        }

        terminalInfo.macKey= key;
    }


    /**
     * 使用working key 解密数据
     * @param sysId String
     * @param src byte[]
     * @return byte[]
     * @throws Exception
     */
    public byte[] decrypt(String sysId, byte[] src) throws Exception
    {
        SystemInfo sysInfo = (SystemInfo) systemInfos.get(sysId);
        if (sysInfo == null) {
            throw new Exception("System ["+sysId+"] not initialized !");
        }

        //WorkingKey 是使用primaryKey加密的, 使用前先解密
        byte[] encKey = sysInfo.workingKey;
        byte[] key = this.decrypt(sysInfo.primaryKey, encKey);
        byte[] decValue = this.decrypt(key, src);
        return decValue;
    }

    /**
     * 使用working key 解密数据
     * @param sysId String
     * @param terminalId String
     * @param src byte[]
     * @return byte[]
     * @throws Exception
     */
    public byte[] decrypt(String sysId, String terminalId, byte[] src) throws Exception
    {
        SystemInfo sysInfo = (SystemInfo) systemInfos.get(sysId);
        if (sysInfo == null) {
            throw new Exception("System ["+sysId+"] not initialized !");
        }

        TerminalInfo terminalInfo = (TerminalInfo) sysInfo.terminalInfos.
            get(terminalId);
        if (terminalInfo == null) {
            throw new Exception("Terminal ["+terminalId+"] not found in System ["
                                +sysId+"]!");
        }

        //WorkingKey 是使用primaryKey加密的, 使用前先解密
        byte[] encKey = terminalInfo.workingKey;
        byte[] key = this.decrypt(sysInfo.primaryKey, encKey);
        byte[] decValue = this.decrypt(key, src);
        return decValue;
    }

    /**
     * 使用working key 加密数据
     */
    public byte[] encrypt(String sysId, byte[] src) throws Exception
    {
        SystemInfo sysInfo = (SystemInfo) systemInfos.get(sysId);
        if (sysInfo == null) {
            throw new Exception("System ["+sysId+"] not initialized !");
        }
        return this.encrypt(this.decrypt(sysInfo.primaryKey, sysInfo.workingKey), src);
    }

    /**
     * 使用working key 解密, 然后使用另一个system的working key 加密
     * data come from a terminal of the source sys, re-encrypt it with the working key of the destination sys
     * @param srcSysId String
     * @param terminalId String
     * @param toSysId String
     * @param src byte[]
     * @return byte[]
     * @throws Exception
     */
    public byte[] reEncrypt(String srcSysId, String terminalId,String toSysId, byte[] src) throws Exception
    {
        //src sys
        SystemInfo sysInfo = (SystemInfo) systemInfos.get(srcSysId);
        if (sysInfo == null) {
            throw new Exception("System ["+srcSysId+"] not initialized !");
        }
        //dst sys
        SystemInfo dstSys = (SystemInfo) systemInfos.get(toSysId);
        if (dstSys == null) {
            throw new Exception("System ["+toSysId+"] not initialized !");
        }

        //src terminal
        TerminalInfo terminalInfo = (TerminalInfo) sysInfo.terminalInfos.
            get(terminalId);
        if (terminalInfo == null) {
            throw new Exception("Terminal ["+terminalId+"] not found in System ["
                                +srcSysId+"]!");
        }

        //WorkingKey 是使用primaryKey加密的, 使用前先解密,解密使用src sys
        byte[] encKey = terminalInfo.workingKey;
        byte[] key = this.decrypt(sysInfo.primaryKey, encKey);
        byte[] decValue = this.decrypt(key, src);

        //加密使用dst sys
        byte[] dstKey = this.decrypt(dstSys.primaryKey, dstSys.workingKey);
        byte[] encValue = this.encrypt(dstKey, decValue);
        return encValue;
      }


    /**
     * 获得MAC
     * @param sysId String
     * @param src byte[]
     * @return byte[]
     * @throws Exception
     */
    public byte[] getMAC(String sysId, byte[] src) throws Exception
    {
        SystemInfo sysInfo = (SystemInfo) systemInfos.get(sysId);
        if (sysInfo == null) {
            throw new Exception("System ["+sysId+"] not initialized !");
        }

        byte[] encKey = sysInfo.macKey;
        byte[] key = this.decrypt(sysInfo.primaryKey, encKey);

        byte[] mac = generateMAC(key, src);
        return mac;
    }

    /**
     * 获得MAC
     * @param sysId String
     * @param terminalId String
     * @param src byte[]
     * @return byte[]
     * @throws Exception
     */
    public byte[] getMAC(String sysId, String terminalId,byte[] src) throws Exception
    {
        SystemInfo sysInfo = (SystemInfo) systemInfos.get(sysId);
        if (sysInfo == null) {
            throw new Exception("System ["+sysId+"] not initialized !");
        }

        TerminalInfo terminalInfo = (TerminalInfo) sysInfo.terminalInfos.
            get(terminalId);
        if (terminalInfo == null) {
            throw new Exception("Terminal ["+terminalId+"] not found in System ["
                                +sysId+"]!");
        }

        byte[] encKey = terminalInfo.macKey;
        byte[] key = this.decrypt(sysInfo.primaryKey, encKey);

        byte[] mac = generateMAC(key, src);
        return mac;
    }

    /**
     *  检查mac
     * @param sysId String
     * @param terminalId String
     * @param src byte[]
     * @param mac byte[]
     * @return int 0 if the mac matches, -1 otherwise
     * @throws Exception
     */
    public int validateMAC(String sysId, String terminalId, byte[] src, byte[] mac) throws
        Exception
    {
        byte[] calMac = getMAC(sysId, terminalId, src);

        if (calMac.length != mac.length) {
            return -1;
        }
        for (int i = 0; i < calMac.length; i++) {
            if (calMac[i] != mac[i]) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * 生成working key
     * @return byte[]
     */
    private byte[] generateKey() {
        //random bytes over the full byte range
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        return key;
    }

    /**
     * DES 加密
     * @param key byte[]
     * @param src byte[]
     * @return byte[]
     */
    private byte[] encrypt(byte[] key, byte[] src){
        Des des = new Des();
        return des.encrypt(key, src);
    }

    /**
     * DES 解密
     * @param key byte[]
     * @param src byte[]
     * @return byte[]
     */
    private byte[] decrypt(byte[] key, byte[] src)  {
        Des des = new Des();
        return des.decrypt(key, src);
    }

    /**
     * 生成MAC
     * @param key byte[]
     * @param src byte[]
     * @return byte[]
     */
    private byte[] generateMAC(byte[] key, byte[] src) {
        SHA1 sha1 = new SHA1();
        sha1.update(src, src.length);
        byte[] mac = sha1.end();
        Des des = new Des();
        byte[] encMac = des.encrypt(key, mac);
        return encMac;
    }


}
