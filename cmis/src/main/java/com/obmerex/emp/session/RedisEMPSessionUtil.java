/*
 * Wraps single Jedis calls on one Redis hash per session, covering creation, expiry, existence,
 * time to live and field access. Each method borrows a connection from CacheClient and closes it
 * in finally. Failures are logged rather than thrown, and a fallback value is returned instead.
 */
package com.obmerex.emp.session;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.lanrovio.cmis.cache.CacheClient;

import java.util.HashMap;
import java.util.Map;

import redis.clients.jedis.Jedis;

/**
 * 封装jedis库的基本操作
 *
 */

public class RedisEMPSessionUtil {
    /**
     * Prefix of every session key; id abc becomes SID_abc.
     */
    public static final String KEY_PREX = "SID_";
    /**
     * Stores the id in the hash's _SID_ field. Returns 1 when the field is new, 0 when it was
     * overwritten, and null if the call failed.
     */
    public static Long setSession(String sessionId) {
        Long hset = null;
        Jedis cli = null;
        try {
            cli = getConnection();
            hset = cli.hset(getSessionKey(sessionId), "_SID_", sessionId);
        } catch (Exception e) {
            EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.ERROR, 0, "redis操作异常",e);
        } finally {
            if (cli != null) {
                cli.close();
            }
        }
        return hset;
    }

    /**
     * The timeout is in milliseconds; a value of 0 deletes the key at once, which is how the
     * manager removes sessions.
     */
    public static void setTimeOut(String sessionId, long timeOut) {
        Jedis cli = null;
        try {
            cli = getConnection();
            cli.pexpire(getSessionKey(sessionId), timeOut);
        } catch (Exception e) {
            EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.ERROR, 0, "redis操作异常",e);
        } finally {
            if (cli != null) {
                cli.close();
            }
        }
    }
    /**
     * Returns false both for an absent key and for a failed call, so a Redis outage looks like an
     * expired session.
     */
    public static boolean existsSession(String sessionId) {
        boolean success = false;
        Jedis cli = null;
        try {
            cli = getConnection();
            Boolean exists = cli.exists(getSessionKey(sessionId));
            if (exists != null && exists) {
                success = true;
            }
        } catch (Exception e) {
            EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.ERROR, 0, "redis操作异常",e);
        } finally {
            if (cli != null) {
                cli.close();
            }
        }
        return success;
    }
    /**
     * Returns the remaining life in seconds, or -1 for a key with no expiry. A failed call returns
     * -2, the same code Redis gives for a missing key, so the two cannot be told apart.
     */
    public static long ttlSession(String sessionId) {
        Long ttl = null;
        Jedis cli = null;
        try {
            cli = getConnection();
            ttl = cli.ttl(getSessionKey(sessionId));
        } catch (Exception e) {
            EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.ERROR, 0, "redis操作异常",e);
        } finally {
            if (cli != null) {
                cli.close();
            }
        }
        return ttl != null ? ttl : -2L;
    }
    public static void setSessionAttr(String sessionId, String subKey, String val) {
        Jedis cli = null;
        try {
            cli = getConnection();
            cli.hset(getSessionKey(sessionId), subKey, val);
        } catch (Exception e) {
            EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.ERROR, 0, "redis操作异常",e);
        } finally {
            if (cli != null) {
                cli.close();
            }
        }
    }
    /**
     * Null means the field or the key is missing, or the call failed.
     */
    public static String getSessionAttr(String sessionId, String subKey) {
        Jedis cli = null;
        String attr = null;
        try {
            cli = getConnection();
            attr = cli.hget(getSessionKey(sessionId), subKey);
        } catch (Exception e) {
            EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.ERROR, 0, "redis操作异常",e);
        } finally {
            if (cli != null) {
                cli.close();
            }
        }
        return attr;
    }
    public static void removeSessionAttr(String sessionId, String subKey) {
        Jedis cli = null;
        try {
            cli = getConnection();
            cli.hdel(getSessionKey(sessionId), subKey);
        } catch (Exception e) {
            EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.ERROR, 0, "redis操作异常",e);
        } finally {
            if (cli != null) {
                cli.close();
            }
        }
    }
    /**
     * The empty map is kept only when the call fails; a missing key also gives an empty map from
     * hgetAll.
     */
    public static Map<String, String> getSessionAttrs(String sessionId) {
        Jedis cli = null;
        Map<String, String> attrs = new HashMap<>();
        try {
            cli = getConnection();
            attrs=cli.hgetAll(getSessionKey(sessionId));
        } catch (Exception e) {
            EMPLog.log(EMPConstance.EMP_SESSION_MGR, EMPLog.ERROR, 0, "redis操作异常",e);
        } finally {
            if (cli != null) {
                cli.close();
            }
        }
        return attrs;
    }
    private static String getSessionKey(String sessionId) {
        return KEY_PREX + sessionId;
    }
    /**
     * The cast throws if CacheClient returns something other than a Jedis, and callers catch that
     * as a Redis failure.
     */
    private static Jedis getConnection() {
        Jedis jedis = (Jedis) CacheClient.getConnection();
        return jedis;
    }
}
