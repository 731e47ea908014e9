/*
 * Tracks answers to SERVICE messages whose service code belongs to this app. isHandler asks the
 * ESB web service for the app's topic list on every SERVICE message and stores the message's
 * service code in topicName. invoke, which BaseHandler runs only after isHandler returned true,
 * reads resultData from the message body and records it under that code in mapResult.
 */
package com.caltelix.aviation.esb.handler;

import com.caltelix.aviation.esb.constants.EsbConstant;
import com.caltelix.aviation.esb.esbEnum.EsbMessageEnum;
import com.caltelix.aviation.esb.util.EsbMessageUtil;
import com.caltelix.aviation.esb.util.EsbWebServiceUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.Message;

import org.json.JSONObject;

/**
 * 服务处理
 */
public class ServiceHandler extends BaseHandler {

    /**
     * 应用标识
     */
    private String appID;

    /**
     * esbUrl
     */
    private String esbUrl;

    /**
     * topic
     */
    private String topicName;

    /**
     * 返回结果
     */
    private Map<String, Boolean> mapResult = new HashMap<String, Boolean>();

    /**
     * 构造函数
     */
    public ServiceHandler(String appID, String esbUrl) {
        this.appID = appID;
        this.esbUrl = esbUrl;
    }

    public void invoke(Message message) {
        if (null != EsbMessageUtil.convertMessageToString(message)) {
            JSONObject messageJson = new JSONObject(EsbMessageUtil.convertMessageToString(message));
            // resultData 2 maps to true and any other value to false; a later message for the same
            // code overwrites the entry, and a body converting to null leaves mapResult unchanged.
            int resultValue = messageJson.getInt(EsbConstant.resultData);
            if (resultValue == 2) {
                this.mapResult.put(this.topicName, true);
            } else {
                this.mapResult.put(this.topicName, false);
            }
        }
    }

    public boolean isHandler(Message message) throws Exception {
        boolean flag = false;
        if (null != message) {
            //如果是服务消息
            if (EsbMessageEnum.SERVICE.ordinal() == message.getIntProperty(EsbConstant.svc_MsgType)) {
                //webservice获取属于本应用的topicList
                List<Map<String, String>> topicList = EsbWebServiceUtil.getTopicList(this.esbUrl, this.appID);
                // A null topic list means the message is not handled.
                if (null != topicList) {
                    //获取消息的title
                    this.topicName = message.getStringProperty(EsbConstant.svc_ServiceCode);
                    Iterator<Map<String, String>> iterator = topicList.iterator();
                    while (iterator.hasNext()) {
                        Map<String, String> topicMap = iterator.next();
                        if (topicMap.containsKey(this.topicName)) {
                            flag = true;
                            break;
                        }
                    }
                }
            }
        }
        return flag;
    }

    public Map<String, Boolean> getMapResult() {
        return mapResult;
    }

    public void setMapResult(Map<String, Boolean> mapResult) {
        this.mapResult = mapResult;
    }
}
