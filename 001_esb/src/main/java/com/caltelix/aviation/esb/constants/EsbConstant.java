/*
 * Holds shared constants for the ESB client: heartbeat timing, message property names,
 * configuration keys, token and configuration service paths, statistics formatting, and reconnect
 * timing. Most fields are public static but not final, so code anywhere may reassign one at
 * runtime and every later reader sees the new value. ISenderImpl reads its reconnect timings and
 * topic prefix from here.
 */
package com.caltelix.aviation.esb.constants;

public class EsbConstant {

    /**
     * 心跳参数相关
     */
    public static String monitorAppID = "monitorID";

    public static String heartMessage = "心跳消息";

    public static int returnSeconds = 60;

    public static int initDealy = 0;

    public static int period = 1;

    public static int sleepTime = 1000;

    /**
     * 数据包格式相关
     */
    public static String svc_AppId = "Svc_AppID";

    public static String svc_AppName = "Svc_AppName";

    public static String svc_MsgSeq = "Svc_MsgSeq";

    public static String svc_TimeStamp = "Svc_TimeStamp";

    public static String svc_ServiceCode = "Svc_ServiceCode";

    public static String svc_ServiceType = "Svc_ServiceType";

    public static String svc_MsgType = "Svc_MsgType";

    public static String svc_TopicName = "Svc_TopicName";

    public static String svc_QName = "Svc_QName";

    public static String svc_MsgSize = "Svc_MsgSize";

    /**
     * 配置参数KEY
     */
    public static String appName = "appName";
    public static String channel = "channel";
    public static String qMgr = "qMgr";
    public static String seqSend = "seqSend";
    public static String nonSeqSend = "nonSeqSend";
    public static String receiveConfig = "receiveConfig";
    public static String businessQueue = "businessQueue";
    public static String heartQueue = "heartQueue";
    public static String synQueue = "synQueue";
    /**
     * Field names and key strings differ here: userName holds the key mqUser and password holds
     * mqPwd.
     */
    public static String userName = "mqUser";
    public static String password = "mqPwd";
    public static String contentSize = "contentSize";
    public static String paramType = "paramType";

    public static String paramTypeValue = "01";

    public static int limitConn = 18;

    public static int brokenInitDealy = 0;

    public static int brokenPeriod = 10;

    /**
     * 令牌、数据权限和拓扑主题相关
     */
    public static String code = "code";

    public static String msg = "msg";

    public static String count = "count";

    public static String data = "data";

    public static String token = "token";

    public static String appId = "appId";

    public static String appKey = "appKey";

    /**
     * The field topicName holds the key string atiName.
     */
    public static String topicName = "atiName";

    /**
     * The service paths below are relative and start with a slash.
     */
    public static String tokenService = "/autapi/token/getToken";

    public static String tokenValidService = "/autapi/validate/validateToken";

    public static String configureService = "/autapi/configInfo/getConfigInfo";

    public static String validAuthService = "/autapi/auz/getAuz";

    public static String systemTopicService = "/autapi/topticInfo/findTopticByAppId";

    public static String synDataService = "/autapi/reissue";
    /**
     * 统计相关参数
     */
    public static String doubleFormat = "0.000";

    public static int defaultMessageSize = 5;

    public static String messageSizeUnit = "KB";

    /**
     * 其它
     */
    public static final String algorithm = "DESede";

    public static final String secreStr = "pwds";

    public static final String DEFAULT_URL_ENCODING = "UTF-8";

    public static final String startRQueue = "qStart";

    public static final String endWQueue = "qEnd";


    /**
     * 补发数据ESB客户端补发使用
     */
    public static int outSynTime = 10;

    /**
     * ISenderImpl's reconnect task first runs after synbrokenInitDealy seconds and then every
     * synbrokenPeriod seconds: with 0 and 10, that is at once and then every 10 seconds.
     */
    public static int synbrokenInitDealy = 0;

    public static int synbrokenPeriod=10;

    /**
     * ISenderImpl waits upMain × brokenPeriod seconds for a reconnect: 6 × 10 = 60 seconds.
     */
    public static int upMain=6;

    /**
     * 查询业务数据时使用
     */
    public  static String operateType="operateType";
    /**
     * Same string as data above.
     */
    public  static String resultData="data";



    //TOPIC广播主题
    public static String topicPrefix = "AirportToptic/";
}
