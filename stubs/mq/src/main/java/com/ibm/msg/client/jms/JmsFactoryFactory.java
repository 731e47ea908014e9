/*
 * Stand-in for IBM MQ classes for JMS (com.ibm.msg.client.jms.JmsFactoryFactory).
 * Only the members the SDKs call; the factories it makes hand on to the ActiveMQ client.
 */
package com.ibm.msg.client.jms;

import javax.jms.JMSException;

public class JmsFactoryFactory {

    public static JmsFactoryFactory getInstance(String provider) throws JMSException {
        if (!"com.ibm.msg.client.wmq".equals(provider)) {
            throw new JMSException("unknown provider " + provider);
        }
        return new JmsFactoryFactory();
    }

    public JmsConnectionFactory createConnectionFactory() throws JMSException {
        return new JmsConnectionFactory();
    }
}
