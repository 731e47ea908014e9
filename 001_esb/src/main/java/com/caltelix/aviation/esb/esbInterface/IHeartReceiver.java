/*
 * Receiver that takes each heartbeat as a raw JMS Message.
 */
package com.caltelix.aviation.esb.esbInterface;

import javax.jms.Message;

public interface IHeartReceiver extends IReceiver{

    void receiveData(Message message)throws Exception;
}
