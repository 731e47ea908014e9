/*
 * Stand-in for IBM MQ classes for JMS (com.ibm.msg.client.wmq.WMQConstants): the constants the
 * SDKs use, carrying the property names that the JmsConnectionFactory stand-in reads.
 */
package com.ibm.msg.client.wmq;

public interface WMQConstants {
    String WMQ_PROVIDER = "com.ibm.msg.client.wmq";
    String WMQ_HOST_NAME = "XMSC_WMQ_HOST_NAME";
    String WMQ_PORT = "XMSC_WMQ_PORT";
    String WMQ_CHANNEL = "XMSC_WMQ_CHANNEL";
    String WMQ_QUEUE_MANAGER = "XMSC_WMQ_QUEUE_MANAGER";
    String WMQ_CONNECTION_MODE = "XMSC_WMQ_CONNECTION_MODE";
    String WMQ_CCSID = "CCSID";
    int WMQ_CM_CLIENT = 1;
}
