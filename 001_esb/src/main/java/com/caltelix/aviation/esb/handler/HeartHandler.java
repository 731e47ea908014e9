/*
 * Records the sequence id of HEART messages sent under this application's own app id into a map
 * supplied by the caller, using the id as both key and value.
 */
package com.caltelix.aviation.esb.handler;

import com.caltelix.aviation.esb.constants.EsbConstant;
import com.caltelix.aviation.esb.esbEnum.EsbMessageEnum;

import java.util.Map;

import javax.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 记录本应用心跳消息的ID
 *
 */
public class HeartHandler extends BaseHandler {

    private String appID;//应用ID

    /**
     * Supplied by whoever builds the handler; a repeated id just overwrites its entry, and null or
     * empty ids are skipped.
     */
    Map<String, String> sdkHeartMap;//SDK心跳集合

    private Logger logger = LoggerFactory.getLogger(HeartHandler.class);

    /**
     * 构造函数
     */
    public HeartHandler(String appID, Map<String, String> sdkHeartMap) {
        this.appID = appID;
        this.sdkHeartMap = sdkHeartMap;
    }

    public boolean isHandler(Message message) throws Exception {
        boolean flag = false;
        if (null != message) {
            if (EsbMessageEnum.HEART.ordinal() == message.getIntProperty(EsbConstant.svc_MsgType)) {
                // MonitorHandler accepts the same message type but checks EsbConstant.monitorAppID
                // instead of this app id.
                if (this.appID.equals(message.getStringProperty(EsbConstant.svc_AppId))) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    public void invoke(Message message) {
        try {
            String messageUUID = message.getStringProperty(EsbConstant.svc_MsgSeq);
            logger.debug("心跳的消息ID是" + messageUUID);
            if (null != messageUUID && messageUUID.length() > 0) {
                this.sdkHeartMap.put(messageUUID, messageUUID);
            }
        } catch (Exception ex) {
            logger.error("接收心跳消息异常,异常信息是" + ex);
        }
    }
}
