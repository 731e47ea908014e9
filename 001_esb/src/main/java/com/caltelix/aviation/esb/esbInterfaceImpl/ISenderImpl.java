/*
 * Sends business text messages to one topic over a JmsEsbConnector and reports each result as JSON
 * built from SendResultModel. initParam must run before sendMessage, which checks the topic's
 * registration, the message size and the service and stop-send flags, then calls
 * reConnectAndSendMessage. That method serializes sends on sendLock and recycles the connection by
 * message count and elapsed time. When a send throws, sendMessage waits while a scheduled task
 * from unLock reconnects, then either retries or returns a failure result.
 */
package com.caltelix.aviation.esb.esbInterfaceImpl;

import com.caltelix.aviation.esb.client.EsbClient;
import com.caltelix.aviation.esb.connector.JmsEsbConnector;
import com.caltelix.aviation.esb.constants.EsbConstant;
import com.caltelix.aviation.esb.esbEnum.ErrorCodeEnum;
import com.caltelix.aviation.esb.esbEnum.EsbDataEnum;
import com.caltelix.aviation.esb.esbEnum.EsbMessageEnum;
import com.caltelix.aviation.esb.esbInterface.IBaseSender;
import com.caltelix.aviation.esb.exception.EsbRuntimeException;
import com.caltelix.aviation.esb.handler.ServiceHandler;
import com.caltelix.aviation.esb.handler.StopSendHandler;
import com.caltelix.aviation.esb.resultModel.ConfigModel;
import com.caltelix.aviation.esb.resultModel.SendResultModel;
import com.caltelix.aviation.esb.util.DateUtil;
import com.caltelix.aviation.esb.util.EsbMessageUtil;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.Message;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ISenderImpl implements IBaseSender {

    private String appID;

    private String topicName;

    private EsbDataEnum svc_ServiceType;

    private StopSendHandler stopSendHandler;

    /**
     * False from a failed send until a reconnect task connects; shared by every call on this
     * sender and by the scheduler threads from unLock.
     */
    private boolean sendFlag = true;

    private Logger logger = LoggerFactory.getLogger(ISenderImpl.class);

    private ConfigModel configModel;

    private ServiceHandler serviceHandler;

    private EsbClient esbClient;

    private Object sendLock = new Object();

    private int messageSum;

    /**
     * Time of the last forced reconnect; null until the first one, so the timed reconnect stays
     * off until a count-based one has happened.
     */
    private Date disConnectDate;

    private JmsEsbConnector jmsEsbConnector;


    public ISenderImpl(JmsEsbConnector jmsEsbConnector) {
        this.jmsEsbConnector = jmsEsbConnector;

    }

    @Override
    public void initParam(String appID, String topicName, EsbDataEnum svc_ServiceType, StopSendHandler stopSendHandler, ConfigModel configModel, ServiceHandler serviceHandler, EsbClient esbClient) {
        this.appID = appID;
        this.topicName = topicName;
        this.svc_ServiceType = svc_ServiceType;
        this.stopSendHandler = stopSendHandler;
        this.configModel = configModel;
        this.serviceHandler = serviceHandler;
        this.esbClient = esbClient;
    }


    @Override
    public String sendMessage(String message) throws Exception {
        SendResultModel sendResultModel = null;
        JSONObject jsonObject = new JSONObject();
        // A topic the client has no sender for, or a null sender map, is reported as E_1007.
        if (null != esbClient.getSenders() && esbClient.getSenders().containsKey(topicName)) {
            // New on each call, so the lock and condition link only this call and the reconnect
            // task it starts.
            Lock lock = new ReentrantLock();
            Condition condition = lock.newCondition();
            boolean timeOutFlag = true;
            // The limit is contentSize in KB, as validMessageSize compares kilobytes.
            if (EsbMessageUtil.validMessageSize(message, configModel.getContentSize())) {
                logger.error(ErrorCodeEnum.E_1010.toString());
                throw new EsbRuntimeException(ErrorCodeEnum.E_1010);
            }
            // A topic absent from the map passes; only an explicit false blocks it. The stop-send
            // check below works the same way.
            if(null != serviceHandler && null != serviceHandler.getMapResult() && serviceHandler.getMapResult().containsKey(topicName) && !serviceHandler.getMapResult().get(topicName)){
                logger.error(ErrorCodeEnum.E_1009.toString());
                throw new EsbRuntimeException(ErrorCodeEnum.E_1009);
            }
           if(null != stopSendHandler && null != stopSendHandler.getMapResult() && stopSendHandler.getMapResult().containsKey(topicName) && !stopSendHandler.getMapResult().get(topicName)){
                logger.error(ErrorCodeEnum.E_1006.toString());
                throw new EsbRuntimeException(ErrorCodeEnum.E_1006);
            }
            // Failures of the checks above go straight to the caller; only exceptions inside this
            // try lead to the reconnect wait.
            try{
                reConnectAndSendMessage(message);
                sendResultModel = new SendResultModel();
                sendResultModel.setMessageBody(message);
                sendResultModel.setMessage("发送成功");
                sendResultModel.setOperateFlag(true);
                sendResultModel.setSuccessCount(1);
                jsonObject = new JSONObject(sendResultModel);
                return jsonObject.toString();

            }catch (Exception e){
                // sendFlag false tells the reconnect task to act. The lock must be held before
                // await, which releases it while waiting.
                sendFlag = false;
                lock.lock();
                ScheduledExecutorService scheduledExecutorService = unLock(jmsEsbConnector, condition, lock);
                // Waits at most upMain × brokenPeriod = 6 × 10 = 60 seconds; true means the task
                // signalled in time.
                timeOutFlag = condition.await(EsbConstant.upMain * EsbConstant.brokenPeriod, TimeUnit.SECONDS);
                logger.debug("查看唤醒超时状态，返回的状态是" + timeOutFlag);
                if(timeOutFlag){
                    scheduledExecutorService.shutdownNow();
                    // Retries through the whole sendMessage, so every check runs again and another
                    // failure nests a further wait inside this one.
                    String result = sendMessage(message);
                    lock.unlock();
                    return result;
                }else{
                    // No reconnect in time: the caller gets a JSON result with operateFlag false
                    // and successCount 0 instead of an exception.
                    scheduledExecutorService.shutdownNow() ;
                    sendResultModel = new SendResultModel();
                    sendResultModel.setMessageBody(message);
                    sendResultModel.setMessage(ErrorCodeEnum.E_1008.getMessage());
                    sendResultModel.setOperateFlag(false);
                    sendResultModel.setSuccessCount(0);
                    jsonObject = new JSONObject(sendResultModel);
                    logger.error(ErrorCodeEnum.E_1008.getErrorCode(),ErrorCodeEnum.E_1008.getMessage(),e);
                    return jsonObject.toString();
                }

            }
        }else{
            logger.error(ErrorCodeEnum.E_1007.toString());
            throw new EsbRuntimeException(ErrorCodeEnum.E_1007);
        }
    }

    /**
     * The task first runs at once and then every 10 seconds (synbrokenInitDealy, synbrokenPeriod)
     * until sendMessage shuts it down.
     */
    private ScheduledExecutorService unLock(final JmsEsbConnector jmsEsbConnector, final Condition condition, final Lock lock) {
        // Each failed send gets its own single-thread scheduler, returned so that sendMessage
        // shuts down that one after the wait.
        ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    // Once sendFlag is true again the task does nothing, so no further connect
                    // happens.
                    if (!sendFlag) {
                        jmsEsbConnector.connect();
                        if (jmsEsbConnector.isConnectStatus()) {
                            // Blocks until the waiting thread is inside await, which releases the
                            // lock; signal needs the lock held.
                            lock.lock();
                            condition.signal();
                            sendFlag = true;
                            lock.unlock();
                        }
                    }
                } catch (Exception e) {
                    // A failed connect is only logged; the next run tries again.
                    logger.error("发送数据拉起主线程异常,异常信息是：" + e);
                }
            }

        }, EsbConstant.synbrokenInitDealy, EsbConstant.synbrokenPeriod, TimeUnit.SECONDS);
        return scheduledExecutorService;
    }

    /**
     * Example of the count cycle: the first 1001 sends raise messageSum to 1001; the 1002nd sees
     * 1001 > 1000, reconnects and resets it to 0 without counting itself, so every 1002nd send
     * reconnects.
     */
    private void reConnectAndSendMessage(String message) throws Exception{
        synchronized(sendLock){
            // Reconnects once getBwTimeScons for disConnectDate exceeds 10*60 = 600; this and the
            // count check can both fire in one call.
            if(null != disConnectDate && DateUtil.getBwTimeScons(disConnectDate) > 10*60 ){
                logger.debug("connector reConnected  the last date is"+disConnectDate);
                jmsEsbConnector.disconnect();
                disConnectDate = new Date();
                jmsEsbConnector.connect();
            }
            if(messageSum > 1000){
                logger.debug("connector reConnected messageSum is"+messageSum);
                jmsEsbConnector.disconnect();
                disConnectDate = new Date();
                messageSum = 0;
                jmsEsbConnector.connect();
            }else{
                // Counted before produce, so failed sends count too.
                messageSum++;
            }
            // Marks the message as business by ordinal 0 and sends it under AirportToptic/ plus
            // the topic, with an ID from genMessageUUID.
            Message textMessage = EsbMessageUtil.genTextMessage(jmsEsbConnector.getSession(), configModel.getAppName(), topicName, message, EsbMessageEnum.BUSSINESS.ordinal(), "", svc_ServiceType, appID, EsbConstant.topicPrefix+topicName, EsbMessageUtil.genMessageUUID());
            // produce returns false on a broken connection; that is a failed send too.
            if (!jmsEsbConnector.produce(textMessage)) {
                throw new EsbRuntimeException(ErrorCodeEnum.E_1004);
            }
        }
    }

}
