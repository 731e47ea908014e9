/*
 * Answers HEART messages from the monitor app id by sending back, as one HEARTRESPONSE, every
 * record the business listener queued since the last answer. The records are drained, joined with
 * commas and sent to the queue named in the heartbeat's svc_QName property through a new
 * MessageSendUtil built from the stored ConfigModel.
 */
package com.caltelix.aviation.esb.handler;

import com.caltelix.aviation.esb.connector.JmsEsbConnector;
import com.caltelix.aviation.esb.constants.EsbConstant;
import com.caltelix.aviation.esb.esbEnum.EsbDataEnum;
import com.caltelix.aviation.esb.esbEnum.EsbMessageEnum;
import com.caltelix.aviation.esb.resultModel.ConfigModel;
import com.caltelix.aviation.esb.util.MessageSendUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.Message;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 响应监控心跳，把已接收的消息记录写回到监控队列
 *
 */
public class MonitorHandler extends BaseHandler {

    private String appID;//应用ID

    private LinkedBlockingQueue busLinkedBlockingQueue;

    private Logger logger = LoggerFactory.getLogger(MonitorHandler.class);

    private ConfigModel configModel;

    /**
     * 构造函数
     */
    public MonitorHandler(String appID, LinkedBlockingQueue busLinkedBlockingQueue, ConfigModel configModel) {
        this.appID = appID;
        this.busLinkedBlockingQueue = busLinkedBlockingQueue;
        this.configModel = configModel;
    }

    public boolean isHandler(Message message) throws Exception {
        boolean flag = false;
        if (null != message) {
            if (EsbMessageEnum.HEART.ordinal() == message.getIntProperty(EsbConstant.svc_MsgType)) {
                if (EsbConstant.monitorAppID.equals(message.getStringProperty(EsbConstant.svc_AppId))) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    public void invoke(Message message) {
        //取出队列中的消息记录
        List<String> seqList = new ArrayList<String>();
        try {
            // drainTo empties the queue in one step, so records queued after this point wait for
            // the next heartbeat; an empty queue gives listSize 0 and an empty payload is still
            // sent.
            int listSize = this.busLinkedBlockingQueue.drainTo(seqList);
            logger.debug("重新封装消息并把消息写回到监控队列取" + listSize);
            MessageSendUtil messageSendUtil = new MessageSendUtil(this.configModel);
            JmsEsbConnector jmsEsbConnector = messageSendUtil.getJmsEsbConnectorInstance(message.getStringProperty(EsbConstant.svc_QName));
            //写入消息队列
            messageSendUtil.sendMessage(jmsEsbConnector, this.configModel.getAppName(), "", StringUtils.join(seqList.toArray(), ","),
                    EsbMessageEnum.HEARTRESPONSE, message.getStringProperty(EsbConstant.svc_QName), EsbDataEnum.NONSEQDATA, this.appID, "", message.getStringProperty(EsbConstant.svc_MsgSeq));
        } catch (Exception ex) {
            logger.error("消息写回到监控队列取错误,异常信息是" + ex);
            // The drained records go back to the queue for the next monitor heartbeat.
            this.busLinkedBlockingQueue.addAll(seqList);
        }
    }
}
