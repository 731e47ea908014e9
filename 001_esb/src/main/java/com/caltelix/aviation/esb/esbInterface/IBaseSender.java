/*
 * Adds initParam to ISender; ISenderImpl only stores the app ID, topic, data type, handlers,
 * configuration and client there, and its sendMessage needs them set first.
 */
package com.caltelix.aviation.esb.esbInterface;

import com.caltelix.aviation.esb.client.EsbClient;
import com.caltelix.aviation.esb.esbEnum.EsbDataEnum;
import com.caltelix.aviation.esb.handler.ServiceHandler;
import com.caltelix.aviation.esb.handler.StopSendHandler;
import com.caltelix.aviation.esb.resultModel.ConfigModel;

public interface IBaseSender extends ISender {

    void initParam(String appID, String topicName, EsbDataEnum svc_ServiceType, StopSendHandler stopSendHandler, ConfigModel configModel, ServiceHandler serviceHandler, EsbClient esbClient);

}
