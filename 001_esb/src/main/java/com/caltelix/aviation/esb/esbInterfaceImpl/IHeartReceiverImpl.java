/*
 * Passes each heartbeat message to every added handler in insertion order.
 */
package com.caltelix.aviation.esb.esbInterfaceImpl;

import com.caltelix.aviation.esb.esbInterface.IHeartHandler;
import com.caltelix.aviation.esb.esbInterface.IHeartReceiver;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Message;

public class IHeartReceiverImpl implements IHeartReceiver {
    private List<IHeartHandler> iHeartHandlers = new ArrayList<>();

    public void addToHandlers(IHeartHandler heartHandler){
        iHeartHandlers.add(heartHandler);
    }

    @Override
    public void receiveData(Message message) throws Exception {
        // A handler that throws ends the loop and the exception propagates, so later handlers miss
        // that message; a handler added twice runs twice.
        for (IHeartHandler iHeartHandler:iHeartHandlers) {
            iHeartHandler.receiveData(message);
        }
    }
}
