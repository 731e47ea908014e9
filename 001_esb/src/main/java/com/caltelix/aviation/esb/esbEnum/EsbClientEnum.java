package com.caltelix.aviation.esb.esbEnum;

/**
 * The P constants are the two send modes, and CQUEUE is the receive mode.
 */
public enum  EsbClientEnum {

    /**
     * 消息发送类型Topic类型
     */
    PTOPIC,

    /**
     * 消息发送类型Point to Point
     */
    PQUEUE,

    /**
     * 消息接收类型
     */
    CQUEUE;
}
