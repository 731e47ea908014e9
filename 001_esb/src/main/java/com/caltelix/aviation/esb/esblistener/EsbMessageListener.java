/*
 * Base JMS listener that routes each non-null message by receiver type: business receivers go
 * through the subclass's handleMessage, heartbeat receivers get the raw message directly, and
 * receivers of any other type get nothing.
 */
package com.caltelix.aviation.esb.esblistener;

import com.caltelix.aviation.esb.esbInterface.IBussReceiver;
import com.caltelix.aviation.esb.esbInterface.IHeartReceiver;
import com.caltelix.aviation.esb.esbInterface.IReceiver;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Esb 消息监听抽象类
 */
public abstract class EsbMessageListener implements MessageListener {

    private IReceiver iReceiver;

    private Logger logger = LoggerFactory.getLogger(EsbMessageListener.class);

    public EsbMessageListener(IReceiver iReceiver) {
        this.iReceiver=iReceiver;
    }

    public void onMessage(Message message) {
        // Exceptions from either path are logged here and not rethrown, so onMessage itself never
        // throws.
        try {
            if (message != null) {
                if(iReceiver instanceof IBussReceiver){
                    handleMessage(message);
                }else if(iReceiver instanceof IHeartReceiver){
                    logger.debug("receive heart message is" + message);
                    ((IHeartReceiver) iReceiver).receiveData(message);
                }
            }
        } catch (Exception e) {
            logger.error("receive message failed, message format error, message is " + message, e);
        }
    }

    public abstract void handleMessage(Message message) throws Exception;
}
