package com.lanrovio.cmis.sequence;

/**
 * 序列号服务基类(s_autocode配置的序列)，同pub.sequence的基类
 */
public abstract class CMISSequenceService extends com.lanrovio.cmis.pub.sequence.CMISSequenceService {
}
