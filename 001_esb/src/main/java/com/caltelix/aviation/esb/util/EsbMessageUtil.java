/*
 * Converts incoming JMS messages into the SDK's EsbMessage form and builds outgoing text messages.
 * convertMessage copies a fixed set of svc_ header properties into a map and takes the body from
 * convertMessageToString. genTextMessage sets the same properties on a new TextMessage, using a
 * caller-supplied message ID, plus svc_MsgSize from getMessageLen. getMessageLen, formatDouble and
 * validMessageSize turn text into a rounded kilobyte figure and compare it with a limit.
 */
package com.caltelix.aviation.esb.util;

import com.caltelix.aviation.esb.constants.EsbConstant;
import com.caltelix.aviation.esb.esbEnum.EsbDataEnum;
import com.caltelix.aviation.esb.esbEnum.EsbMessageEnum;
import com.caltelix.aviation.esb.resultModel.EsbMessage;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsbMessageUtil {

    /**
     * 日志
     */
    private static Logger logger = LoggerFactory.getLogger(EsbMessageUtil.class);


    /**
     * 将接收到的消息转换为esb的消息格式
     *
     * @param msg    从esb接收的消息
     * @param appID 本应用程序的id
     * @return Esb的消息
     */
    public static EsbMessage convertMessage(Message msg, String appID) {
        EsbMessage esbMessage = new EsbMessage();
        Map<String, String> headersMap = new HashMap<String, String>();
        // A null message yields null rather than an empty EsbMessage.
        if (msg == null) {
            return null;
        }
        try {
            // 去除自己发出去的消息
            if (appID.equals(msg.getStringProperty(EsbConstant.svc_AppId))
                    && String.valueOf(EsbMessageEnum.BUSSINESS.ordinal()).equals(msg.getStringProperty(EsbConstant.svc_MsgType))) {
                return null;
            }
            // 消息头处理
            headersMap.put(EsbConstant.svc_AppId, msg.getStringProperty(EsbConstant.svc_AppId) == null ? "" : msg.getStringProperty(EsbConstant.svc_AppId));
            headersMap.put(EsbConstant.svc_AppName, msg.getStringProperty(EsbConstant.svc_AppName) == null ? "" : msg.getStringProperty(EsbConstant.svc_AppName));
            headersMap.put(EsbConstant.svc_TimeStamp, msg.getStringProperty(EsbConstant.svc_TimeStamp) == null ? "" : msg.getStringProperty(EsbConstant.svc_TimeStamp));
            headersMap.put(EsbConstant.svc_MsgSeq, msg.getStringProperty(EsbConstant.svc_MsgSeq) == null ? "" : msg.getStringProperty(EsbConstant.svc_MsgSeq));
            headersMap.put(EsbConstant.svc_ServiceCode, msg.getStringProperty(EsbConstant.svc_ServiceCode) == null ? "" : msg.getStringProperty(EsbConstant.svc_ServiceCode));
            headersMap.put(EsbConstant.svc_MsgType, msg.getStringProperty(EsbConstant.svc_MsgType) == null ? "" : msg.getStringProperty(EsbConstant.svc_MsgType));
            headersMap.put(EsbConstant.svc_QName, msg.getStringProperty(EsbConstant.svc_QName) == null ? "" : msg.getStringProperty(EsbConstant.svc_QName));
            headersMap.put(EsbConstant.svc_ServiceType, msg.getStringProperty(EsbConstant.svc_ServiceType) == null ? "" : msg.getStringProperty(EsbConstant.svc_ServiceType));
            headersMap.put(EsbConstant.svc_TopicName, msg.getStringProperty(EsbConstant.svc_TopicName) == null ? "" : msg.getStringProperty(EsbConstant.svc_TopicName));
        } catch (JMSException e) {
            // When a property read fails, the headers gathered so far are kept and the body is
            // still read, so a partly filled EsbMessage is returned.
            logger.error("obtain message property failed:",e);
        }
        //获取消息体
        String message = convertMessageToString(msg);
        esbMessage.setMessageBody(message);
        esbMessage.setHeadersMap(headersMap);
        return esbMessage;
    }

    /**
     * 获取消息格式
     *
     * @param msg
     * @return
     */
    public static String convertMessageToString(Message msg) {
        String message = null;
        // Only text and bytes bodies are read; any other message type, or a failed read, gives
        // null.
        if (msg instanceof TextMessage) {
            try {
                message = ((TextMessage) msg).getText();
            } catch (JMSException e) {
            	logger.error("convert message failed:",e);
            }
        } else if (msg instanceof BytesMessage) {
            BytesMessage bmsg = ((BytesMessage) msg);
            byte[] buff = null;
            try {
                // The whole body is read in one call using its reported length and is decoded as
                // UTF-8.
                long length = bmsg.getBodyLength();
                buff = new byte[(int) length];
                bmsg.readBytes(buff);
                message = new String(buff, "UTF-8");
            } catch (Exception e) {
            	logger.error("convert message failed:",e);
            }
        }
        return message;
    }

    /**
     * 生成消息文本内容
     *
     * @param session           消息文本会话
     * @param svc_AppName       组件名称
     * @param svc_ServiceCode   接口编号
     * @param message           消息文本
     * @param svc_MsgType       消息类型
     * @param svc_QName
     * @param svc_ServiceType   消息格式
     * @param svc_AppId         组件ID
     * @param svc_TopicName     消息模式
     * @param messageUUID
     * @return
     * @throws JMSException
     */
    public static TextMessage genTextMessage(Session session, String svc_AppName, String svc_ServiceCode, String message, int svc_MsgType, String svc_QName,
                                             EsbDataEnum svc_ServiceType, String svc_AppId, String svc_TopicName, String messageUUID) throws JMSException {
        TextMessage textMessage = null;
        // Without a session nothing is built and null is returned.
        if (null != session) {
            textMessage = session.createTextMessage();
            textMessage.setStringProperty(EsbConstant.svc_AppId, svc_AppId);
            textMessage.setStringProperty(EsbConstant.svc_AppName, svc_AppName);
            textMessage.setStringProperty(EsbConstant.svc_TimeStamp, DateUtil.getCurrentTimeYMDHMS());
            textMessage.setStringProperty(EsbConstant.svc_MsgSeq, messageUUID);
            textMessage.setStringProperty(EsbConstant.svc_ServiceCode, svc_ServiceCode);
            textMessage.setStringProperty(EsbConstant.svc_MsgType, String.valueOf(svc_MsgType));
            textMessage.setStringProperty(EsbConstant.svc_QName, svc_QName);
            // The service type is sent as its enum ordinal in string form, so reordering
            // EsbDataEnum changes what receivers see.
            textMessage.setStringProperty(EsbConstant.svc_ServiceType, String.valueOf(svc_ServiceType.ordinal()));
            textMessage.setStringProperty(EsbConstant.svc_TopicName, svc_TopicName);
            // 设置消息文本大小
            textMessage.setStringProperty(EsbConstant.svc_MsgSize, String.valueOf(getMessageLen(message))+ EsbConstant.messageSizeUnit);
            textMessage.setText(message);
        }
        return textMessage;
    }

    /**
     * 生成消息id
     *
     * @return
     */
    public static String genMessageUUID() {
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Dashes, colons and the space are stripped from the timestamp, leaving 14 digits. The
        // random UUID without its four dashes adds 32 hex characters, giving a 46-character ID
        // that starts with the creation second.
        return sdf.format(d).replace("-", "").replace(":", "").replaceAll(" \\s*", "")
                + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 获取消息文本大小(KB)
     * @param message
     * @return
     */
    public static double getMessageLen(String message){
    	if(null == message) {
    		return 0;
    	}
        // getBytes uses the platform default charset, so this count can differ from the UTF-8 size
        // used when a bytes body is decoded.
        byte[] buf = message.getBytes();
        // Bytes are divided by 1024 and rounded through formatDouble; 2048 bytes give 2.0 and 512
        // give 0.5 before rounding.
        double messLen = Double.parseDouble(formatDouble(buf.length / 1024.0));
        logger.info("字符串的长度" + messLen + "KB");
        return messLen;
    }

    /**
     * 格式化double
     * @param value
     * @return
     */
    public static String formatDouble(double value) {
        // A new DecimalFormat is built on each call because instances are not safe to share
        // between threads. The pattern comes from EsbConstant.doubleFormat, and halves round away
        // from zero.
        DecimalFormat df = new DecimalFormat(EsbConstant.doubleFormat);
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(value);
    }

    /**
     * 验证消息大小
     * @param message
     * @param limitSize
     * @return
     * @throws Exception
     */
    public static boolean validMessageSize(String message,int limitSize) throws Exception {
    	double messLen=0;
    	// 判断字符串的长度是不是超过标准值
        if (null != message
                && message.length() != 0) {
        	messLen = getMessageLen(message);
        }
        // 文本大小超过限制值
        if (messLen>limitSize) {
        	return true;
        }else {
            return false;
        }
    }
}
