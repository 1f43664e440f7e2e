/*
 * Shared string keys for the framework. They include module identifiers passed to EMPLog.log, XML
 * tag and attribute names that parsers compare element names against, names of well-known services
 * and context attributes, and JMX domain names. Every field is public static and not final, so
 * assigning a new value at runtime changes every later comparison that reads it. TAG_ICOLL and
 * TAG_FMT_ICOLL both hold "iColl", so a parser matching on the tag name alone cannot tell them
 * apart.
 */
package com.obmerex.emp.core;

/**
 * EMP中定义的常量列表
 */
public class EMPConstance {


    /**
     * 日志常量，EMP核心功能模块的标识，在使用EMPLog.log方法记录日志时作为参数传递
     */
    public static String EMP_CORE = "Core";

    /**
     * 日志常量，EMP数据模块的标识，在使用EMPLog.log方法记录日志时作为参数传递
     */
    public static String EMP_DATA = "Data";

    /**
     * 日志常量，EMP格式化模块的标识，在使用EMPLog.log方法记录日志时作为参数传递
     */
    public static String EMP_FORMAT = "Format";

    /**
     * 日志常量，EMP组件工厂模块的标识，在使用EMPLog.log方法记录日志时作为参数传递
     */
    public static String EMP_COMP_FACTORY = "Factory";

    /**
     * 日志常量，EMP MVC处理的模块标识，在使用EMPLog.log方法记录日志时作为参数传递
     */
    public static String EMP_MVC = "MVC";
    /**
     * A module identifier distinct from EMP_MVC, so lookups keyed on "MVC" do not match it.
     */
    public static String EMP_PORTAL_MVC = "PORTAL_MVC";
    /**
     * 日志常量，EMP 向客户端传送文件处理的模块标识，在使用EMPLog.log方法记录日志时作为参数传递
     */
    public static String EMP_MULTIPART = "MultiPart";

    /**
     * 日志常量，EMP FLOW处理的模块标识，在使用EMPLog.log方法记录日志时作为参数传递
     */
    public static String EMP_FLOW = "FLOW";

    /**
     * 日志常量，EMP DataSource处理的模块标识，在使用EMPLog.log方法记录日志时作为参数传递
     */
    public static String EMP_DATA_SOURCE = "DataSource";

    /**
     * 日志常量，EMP 调度使用的模块标识，在使用EMPLog.log方法记录日志时作为参数传递
     */
    public static String EMP_TASKINFO = "TaskInfo";

    /**
     * Holds the same text as JMX_DOMAIN_COMM. Because keys are compared by content, either field
     * matches the other.
     */
    public static String EMP_COMM = "EMPComm";

    public static String EMP_TAGLIB = "TagLib";

    public static String EMP_ACTION = "empAction";
    /**
     * 冲正处理
     */
    public static String EMP_REVERSAL = "reversal";

    public static String EMP_TCPIP = "TCPIP";

    /**
     * 搜索
     */
    public static String EMP_SEARCH = "search";

    /**
     * Same value as JMX_COMPONENT; code comparing against either constant treats them as one key.
     */
    public static String EMP_JMX = "JMX";

    /**
     * 公式表达式调用
     */
    public static String EMP_FORMULA = "Formula";

    /**
     * Web Service处理模块名称
     */
    public static String EMP_WEBSERVICE = "EMPWebService";

    /**
     * 动态密码模块名称
     */
    public static String EMP_DYN_PASSWORD = "DYNPASS";
    /**
     * 任务调度标识
     */
    public static String EMP_SCHEDULE = "empSchedule";

    public static String EMP_TRANSACTION = "Transaction";
    
    public static String EMP_JDBC = "EMPJDBC";
    
    public static String EMP_PROXY = "PROXY";

    public static String EMP_HTTPACCESS = "httpAccess";
    
    public static String EMP_TCPIPACCESS = "TCPIPAccess";
    
    /**
     * Differs from ATTR_SESSION_MGR ("SessionMgr"), so the two cannot be used interchangeably as
     * lookup keys.
     */
    public static String EMP_SESSION_MGR = "empSessionMgr";
    /**
     * Session 标识
     */
    public static String EMP_SESSION = "_emp_Session";
    /**
     * 交易耗时 标识
     */
    public static String EMP_TIME_CONSUMING="EMP_TIME_CONSUMING";
    /**
     * XML中 Class属性名称标识
     */
    public static String ATTR_CLASS = "class";

    public static String ATTR_IMPL_CLASS = "implClass";
    
    /**
     * 初始化方法名称
     */
    public static String INIT_METHOD = "initialize";

    public static String SET_ATTR_METHOD = "setAttributes";
    /**
     * XML中 处理结果属性名称标识
     */
    public static String ATTR_EXE_RESULT = "result";
    /**
     * Map中数据类型定义的属性名称标识
     */
    public static String ATTR_DATA_TYPE = "DataTypeDef";
    public static String ATTR_CONTENT_DIVID = "ContentDIVID";
    
    public static String ATTR_SESSION_MGR = "SessionMgr";
    public static String ATTR_SESSION = "SessionObj";

    public static String ATTR_QUERY_HITS = "queryHits";

    public static String ATTR_PORTLET_REQUEST = "PORTLET_REQUEST";
    public static String ATTR_PORTLET_RESPONSE = "PORTLET_RESPONSE";
    public static String ATTR_ACTIONID = "_actionId";
    /**
     * Any code matching this key by literal must use the exact text of this value.
     */
    public static String ATTR_VERIFY_PIN = "verfyPin";
    public static String ATTR_DYN_PASS_ORDER = "DYN_PASS_TABLE";
    /**
     * A separate key from ATTR_DPID below, although the two values differ only by the "MAP"
     * suffix.
     */
    public static String ATTR_DPID_MAP = "_DPIDMAP";
    //动态密码生成器唯一标识符的指定
    public static String ATTR_DPID = "_DPID";
    /**
     * 事务管理器服务名称
     */
    public static String TRX_SVC_NAME = "transactionManager";
    /**
     * 交易冲正服务
     */
    public static String REVERSAL_CONTROLLER = "reversalController";
    /**
     * 访问控制管理函数
     */
    public static String ACCESS_MANAGER = "accessManager";
	/**
	 * 有名数据容器的XML标签名
	 */
    public static String TAG_KCOLL = "kColl";
	/**
	 * 无名数据容器的XML标签名
	 */
    public static String TAG_ICOLL = "iColl";
	/**
	 * 基本数据元素的XML标签名
	 */
    public static String TAG_FIELD = "field";
	/**
	 * 格式化集合的XML标签名
	 */    
    public static String TAG_FMT_DEF = "fmtDef"; 
	/**
	 * 格式化记录的XML标签名
	 */    
    public static String TAG_FMT_RECORD = "record";
	/**
	 * 格式化数组的XML标签名
	 */ 
    public static String TAG_FMT_ICOLL = "iColl"; 
	/**
	 * Action的XML标签名
	 */
    public static String TAG_SERVLET_ACTION = "action"; 
	/**
	 * JSPView的XML标签名
	 */    
    public static String TAG_SERVLET_JSP_VIEW = "jspView";
    
    /**
     * ServletContextParser maps this tag to JSPWizzardView, alongside TAG_SERVLET_JSP_VIEW for
     * JSPView.
     */
    public static String TAG_WIZZARD_JSP_VIEW = "jspWizzardView";
	/**
	 * ModelUpdator的XML标签名
	 */    
    public static String TAG_SERVLET_MODEL_UPDATOR = "modelUpdator";
	/**
	 * 引用Flow的XML标签名
	 */    
    public static String TAG_SERVLET_REFFLOW = "refFlow";
	/**
	 * Flow中节点转换关系的XML标签名
	 */    
    public static String TAG_TRANSITION = "transition";
	/**
	 * 引用格式化定义的XML标签名
	 */    
    public static String TAG_REF_FMT = "refFormat";
	/**
	 * 引用服务定义的XML标签名
	 */    
    public static String TAG_REF_SVC = "refService"; 
	/**
	 * 引用数据定义的XML标签名
	 */    
    public static String TAG_REF_DATA = "refKColl"; 
	/**
	 * 引用组件定义的XML标签名
	 */    
    public static String TAG_REF_BEAN = "refBean";
    
    public static String ATTR_LOCALE = "locale";
    public static String ATTR_RESOURCE = "resource";
    public static String ATTR_CONTEXT = "context";
    public static String ATTR_SESSION_CONTEXT = "sessionContext";
    public static String ATTR_OPCONTEXT = "opContext";
    
    public static String ATTR_EXCEPTION = "exception";
    public static String ATTR_ROOTPATH = "rootPath";
    /**
     * 上传处理状态 
     */
    public static String ATTR_UPLOAD_STATUS = "UploadStatus";
    
    public static String ATTR_JOB_OBJ = "jobObj";
    
    public static String HOST_ACCESS_LIST="_HostAccessList";

    public static String SERVLET_REQUEST = "_ServletRequest";
    public static String ERROR_MSG_KCOLL = "_InputErrorMsg";

	public static String ATTR_FINAL_FLAG = "_isFinal";

	public static String EMP_SESSION_ID_LABEL = "EMP_SID";
	/**
	 * Flow返回值对应的变量名称
	 */
	public static String ATTR_FLOW_RETVALUE = "flowRetValue";
	
    //与JMX相关的
	/**
     * JMX组件名称
     */
    public static String JMX_COMPONENT     = "JMX";
    public static String SESSION_ID        = "sessionId";

    /**
     * Settings根路径对应的变量名称
     */
    public static String SETTINGS_ROOT="settingsRootPath";
    /**
     * JMX domain names. The communication domain shares its text with EMP_COMM and JMX_COMPONENT
     * shares "JMX" with EMP_JMX.
     */
    public static String JMX_DOMAIN_SYS="EMPSystem";
    public static String JMX_DOMAIN_DB="EMPDB";
    public static String JMX_DOMAIN_COMM="EMPComm";
    public static String JMX_DOMAIN_MBEAN="EMPMBean";
    public static String JMX_DOMAIN_MCI="EMPMCI";
}
