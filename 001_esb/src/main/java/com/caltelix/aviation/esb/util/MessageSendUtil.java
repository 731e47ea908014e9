/*
 * Builds JmsEsbConnector objects from a ConfigModel and sends JMS messages through them. The
 * constructor stores the model, and the two factory methods read host, port, channel, queue
 * manager and credentials from it, choosing topic or queue mode. Two send methods wrap a single
 * produce call between connect and disconnect. sendMessageWithoutDisc leaves the connection
 * handling to the caller, who must have connected first and must disconnect afterwards.
 */
package com.caltelix.aviation.esb.util;

import com.caltelix.aviation.esb.connector.JmsEsbConnector;
import com.caltelix.aviation.esb.esbEnum.EsbClientEnum;
import com.caltelix.aviation.esb.esbEnum.EsbDataEnum;
import com.caltelix.aviation.esb.esbEnum.EsbMessageEnum;
import com.caltelix.aviation.esb.resultModel.ConfigModel;

import javax.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jms客户端消息发送工具类。
 * 可根据ESB管理工程获取的应用信息和topic主题名，获取JMS客户端消息发送信息
 * @see ConfigModel
 * 
 */
public class MessageSendUtil {


    //JAVA编写日志
    private static Logger logger = LoggerFactory.getLogger(MessageSendUtil.class);
    /**
     * Set only in the constructor and read on every connector creation.
     */
    private ConfigModel configModel;

    /**
     * 构造函数，可根据应用的配置信息构造JMS客户端消息发送信息
     * @param configModel ConfigModel模型,包含HostIP，Port等等
     *
     */
    public MessageSendUtil( ConfigModel configModel ) {
        this.configModel =configModel;
    }

    /**
     * 获取主题类型的消息连接信息
     * @param topicName 主题名
     * @param serviceType 消息服务类型（是否顺序化）
     * @return 返回主题连接JMS
     */
    public JmsEsbConnector getJmsEsbConnectorInstance( String topicName,EsbDataEnum serviceType){
        JmsEsbConnector jmsEsbConnector;
        // Only SEQDATA selects the sequenced host and port. Any other value, null included, falls
        // to the non-sequenced pair, and both branches create a PTOPIC connector.
        if (serviceType == EsbDataEnum.SEQDATA){
            jmsEsbConnector = new JmsEsbConnector(configModel.getSeqHostIP(), configModel.getSeqPort(),configModel.getChannel(),
                    configModel.getqMgr(),topicName,configModel.getUserName(),configModel.getPassword(), EsbClientEnum.PTOPIC);
        }else {
            jmsEsbConnector = new JmsEsbConnector(configModel.getNonSeqHostIP(), configModel.getNonSeqPort(),configModel.getChannel(),
                    configModel.getqMgr(),topicName,configModel.getUserName(),configModel.getPassword(), EsbClientEnum.PTOPIC);
        }
        return jmsEsbConnector;
    }

    /**
     * 获取队列类型的消息连接信息
     * @param queueName 队列名
     * @return 返回队列连接JMS
     */
    public JmsEsbConnector getJmsEsbConnectorInstance( String queueName){
        // Queue connectors always use the non-sequenced host and port.
        return new JmsEsbConnector(configModel.getNonSeqHostIP(), configModel.getNonSeqPort(),configModel.getChannel(),
                    configModel.getqMgr(),queueName,configModel.getUserName(),configModel.getPassword(), EsbClientEnum.PQUEUE);
    }
    /**
     * JMS客户端消息发送，发送前连接，发送后断开连接。
     * @param jmsEsbConnector JMS连接
     * @param svc_AppName 应用名称
     * @param svc_ServiceCode 服务编码
     * @param message 传送消息内容
     * @param svc_MsgType 传送消息类型
     * @param svc_QName 消息发向队列或主题
     * @param svc_ServiceType 消息服务类型（是否顺序化）
     * @param svc_AppId AppId
     * @param svc_TopicName 主题名
     * @param messageUUID 交易流水号
     * @return 返回发送结果
     */
    public boolean sendMessage(JmsEsbConnector jmsEsbConnector, String svc_AppName, String svc_ServiceCode, String message,
                                  EsbMessageEnum svc_MsgType,String svc_QName, EsbDataEnum svc_ServiceType,
                                  String svc_AppId,String svc_TopicName,String messageUUID) throws Exception {
        boolean sendFlag = false;
        // connect runs before the try block, so if connect throws, disconnect is not called.
        jmsEsbConnector.connect();
        try {
            // The message type is sent as the enum's ordinal, so reordering the EsbMessageEnum
            // constants changes the value placed in the message.
            Message textMessage= EsbMessageUtil.genTextMessage(jmsEsbConnector.getSession(),svc_AppName,svc_ServiceCode,
                    message,svc_MsgType.ordinal(),svc_QName,svc_ServiceType,svc_AppId,svc_TopicName,messageUUID);
            sendFlag =jmsEsbConnector.produce(textMessage);
            // Logging happens after produce, so a message whose produce throws is not logged here.
            logger.info("send message is" + textMessage);
        } finally {
            jmsEsbConnector.disconnect();
        }
        return sendFlag;
    }

    /**
     * JMS客户端消息发送，发送前连接，发送后断开连接。
     * @param jmsEsbConnector JMS连接
     * @param message 传送消息内容
     * @return 返回发送结果
     */
    public boolean sendMessage(JmsEsbConnector jmsEsbConnector,Message message) throws Exception {
        boolean sendFlag = false;
        // Connecting and disconnecting on every call costs a connection setup per message; for
        // repeated sends to one destination, use sendMessageWithoutDisc on a connector you
        // connected yourself.
        jmsEsbConnector.connect();
        try {
            logger.debug(message.toString());
            sendFlag =jmsEsbConnector.produce(message);
        } finally {
            jmsEsbConnector.disconnect();
        }
        return sendFlag;
    }

    /**
     * JMS客户端消息发送，不连接也不断开连接。
     * @param jmsEsbConnector JMS连接
     * @param message 传送消息内容
     * @return 返回发送结果
     */
    public boolean sendMessageWithoutDisc(JmsEsbConnector jmsEsbConnector,Message message) throws Exception {
        logger.debug(message.toString());
        // Returns produce's result directly. If produce throws, the connection is left open, as
        // the caller manages it.
        return jmsEsbConnector.produce(message);
    }


}
