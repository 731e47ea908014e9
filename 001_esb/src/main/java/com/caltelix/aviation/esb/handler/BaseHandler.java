/*
 * Base for heartbeat-queue handlers: receiveData runs invoke only when the subclass's isHandler
 * accepts the message, so each subclass picks its own message type.
 */
package com.caltelix.aviation.esb.handler;

import com.caltelix.aviation.esb.esbInterface.IHeartHandler;

import javax.jms.Message;

/**
 * 抽象类
 *
 */
public abstract class BaseHandler implements IHeartHandler {
    @Override
    public void receiveData(Message data) throws Exception {
        if (isHandler(data)) {
            invoke(data);
        }
    }

    public abstract void invoke(Message data);
}
