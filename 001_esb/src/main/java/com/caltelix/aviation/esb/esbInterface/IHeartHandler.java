/*
 * Heartbeat handler; IHeartReceiverImpl calls receiveData on each without asking isHandler first.
 */
package com.caltelix.aviation.esb.esbInterface;

import javax.jms.Message;

public interface IHeartHandler {

   void receiveData(Message message) throws Exception;

    boolean isHandler(Message message) throws Exception;
}
