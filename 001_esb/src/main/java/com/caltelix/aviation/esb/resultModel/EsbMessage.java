/*
 * Mutable holder handed to a business receiver: the message text and a header map, from which the
 * tests read the sender's app id, service code, topic name and sequence by EsbConstant keys.
 */
package com.caltelix.aviation.esb.resultModel;

import java.util.Map;

/**
 * 交给业务接收器的消息：消息体与消息头
 */
public class EsbMessage {

    private String messageBody;

    private Map<String, String> headersMap;

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public Map<String, String> getHeadersMap() {
        return headersMap;
    }

    public void setHeadersMap(Map<String, String> headersMap) {
        this.headersMap = headersMap;
    }
}
