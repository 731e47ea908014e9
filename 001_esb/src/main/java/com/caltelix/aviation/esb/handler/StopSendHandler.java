/*
 * Records whether STOPSEND messages addressed to this app id report success: isHandler keeps the
 * message's service code in topicName when it matches, and invoke stores true under that code when
 * the body's resultData is 1, false otherwise.
 */
package com.caltelix.aviation.esb.handler;

import com.caltelix.aviation.esb.constants.EsbConstant;
import com.caltelix.aviation.esb.esbEnum.EsbMessageEnum;
import com.caltelix.aviation.esb.util.EsbMessageUtil;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Message;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 停止发送消息
 */
public class StopSendHandler extends BaseHandler {
    /**
     * 返回消息
     */
    private Map<String, Boolean> mapResult = new HashMap<String, Boolean>();

    /**
     * 应用标识
     */
    private String appID;
    /**
     * topic
     */
    private String topicName;

    private Logger logger = LoggerFactory.getLogger(StopSendHandler.class);

    /**
     * 构造函数
     */
    public StopSendHandler(String appID) {
        this.appID = appID;
    }

    public boolean isHandler(Message message) throws Exception {
        boolean flag = false;
        if (null != message) {
            if (EsbMessageEnum.STOPSEND.ordinal() == message.getIntProperty(EsbConstant.svc_MsgType)) {
                if (this.appID.equals(message.getStringProperty(EsbConstant.svc_AppId))) {
                    // topicName only changes for matching messages, and invoke relies on the value
                    // set by the isHandler call just before it.
                    this.topicName = message.getStringProperty(EsbConstant.svc_ServiceCode);
                    flag = true;
                }
            }
        }
        return flag;
    }

    public void invoke(Message message) {
        if (null != EsbMessageUtil.convertMessageToString(message)) {
            JSONObject messageJson = new JSONObject(EsbMessageUtil.convertMessageToString(message));
            // A later result for the same code overwrites the earlier one; a body converting to
            // null records nothing.
            int resultValue = messageJson.getInt(EsbConstant.resultData);
            if (resultValue == 1) {
                this.mapResult.put(this.topicName, true);
            } else {
                this.mapResult.put(this.topicName, false);
            }
        }
    }

    public Map<String, Boolean> getMapResult() {
        return mapResult;
    }

    public void setMapResult(Map<String, Boolean> mapResult) {
        this.mapResult = mapResult;
    }
}
