/*
 * Holds the message encoding, the keys used to read queue connection values from the map that
 * EsbConfig selects, and the IMF route prefix.
 */
package com.caltelix.aviation.esb.client.commons;

/**
 * 该类是存放常量的类
 * 属性是消息编码，MQ连接配置的键等参数
 */
public class ImfConstants {

    public static final String MESSAGE_ENCODING = "UTF-8";
    public static final String APPID="appId";
    public static final String APPKEY="appKey";
    public static final String RECEIVECONFIG = "receiveConfig";
    public static final String HOST = "seqSend";
    public static final String HOSTLIST = "receiveConfig";
    public static final String CHANNEL = "channel";
    public static final String QMGR= "qMgr";
    public static final String UERID = "mqUser";
    /**
     * SENDER and OWNER share one key, so getSenderCode and getOwner return the same value.
     */
    public static final String SENDER = "appCode";
    public static final String OWNER = "appCode";
    public static final String BASEROUTE = "IMF";

}
