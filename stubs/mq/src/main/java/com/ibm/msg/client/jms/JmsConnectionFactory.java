/*
 * Stand-in for IBM MQ classes for JMS (com.ibm.msg.client.jms.JmsConnectionFactory).
 * Keeps the properties it is given and connects through the ActiveMQ client to
 * tcp://XMSC_WMQ_HOST_NAME:XMSC_WMQ_PORT; channel, queue manager and CCSID are kept but unused.
 */
package com.ibm.msg.client.jms;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;

public class JmsConnectionFactory {

    private final Map<String, Object> properties = new HashMap<String, Object>();

    public void setStringProperty(String name, String value) throws JMSException {
        properties.put(name, value);
    }

    public void setIntProperty(String name, int value) throws JMSException {
        properties.put(name, value);
    }

    public Connection createConnection() throws JMSException {
        return createConnection(null, null);
    }

    public Connection createConnection(String user, String password) throws JMSException {
        Object host = properties.get("XMSC_WMQ_HOST_NAME");
        Object port = properties.get("XMSC_WMQ_PORT");
        if (host == null || port == null) {
            throw new JMSException("host name and port must be set");
        }
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("tcp://" + host + ":" + port);
        return factory.createConnection(user, password);
    }
}
