/*
 * Receiver fed business messages as EsbMessage objects, not raw JMS messages.
 */
package com.caltelix.aviation.esb.esbInterface;

import com.caltelix.aviation.esb.resultModel.EsbMessage;

public interface IBussReceiver extends IReceiver {

   void receiveData(EsbMessage esbMessage)throws Exception;
}
