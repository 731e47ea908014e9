/*
 * Outcome of one send, turned into JSON through its getters; the tests read operateFlag,
 * successCount, messageBody and message from that JSON.
 */
package com.caltelix.aviation.esb.resultModel;

/**
 * 发送结果，由JSONObject按getter转为JSON
 */
public class SendResultModel {

    private String messageBody;

    private String message;

    /**
     * The getter is isOperateFlag, so the JSON key is operateFlag; a send that fails after the
     * broker stays down shows false here, with successCount 0 and the E_1008 text in message.
     */
    private boolean operateFlag;

    private int successCount;

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isOperateFlag() {
        return operateFlag;
    }

    public void setOperateFlag(boolean operateFlag) {
        this.operateFlag = operateFlag;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }
}
