/*
 * Manages JMS connectors, one per "host:port" server, that all deliver to listeners built here
 * around one IReceiver. init stores the ESB address, app id and optional sync queue. listener then
 * connects every server, first to the sync queue when the ESB web service reports pending sync
 * data. It then blocks until that many SYNDATA messages were counted or a timeout passed, and
 * moves every connector to the business queue. Business messages go to the receiver and, when a
 * record queue is given, become string records in it; serverChange and addListener keep the
 * connectors in step with a refreshed server list.
 */
package com.caltelix.aviation.esb.esblistener;

import com.caltelix.aviation.esb.connector.JmsEsbConnector;
import com.caltelix.aviation.esb.constants.EsbConstant;
import com.caltelix.aviation.esb.esbEnum.EsbClientEnum;
import com.caltelix.aviation.esb.esbEnum.EsbMessageEnum;
import com.caltelix.aviation.esb.esbInterface.IBussReceiver;
import com.caltelix.aviation.esb.esbInterface.IReceiver;
import com.caltelix.aviation.esb.resultModel.ConfigModel;
import com.caltelix.aviation.esb.util.DateUtil;
import com.caltelix.aviation.esb.util.EsbConfUtil;
import com.caltelix.aviation.esb.util.EsbMessageUtil;
import com.caltelix.aviation.esb.util.EsbWebServiceUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsbListenerManager {

    private String esbUrl;//ESB-接口地址
    private String appID;//ESB-应用标识
    private String queName;//ESB-队列名称
    private String synQueueName;//ESB同步队列
    private IReceiver iReceiver;//ESB-IReceiver
    /**
     * Keyed by the "host:port" string from the server list; only connectors whose connect()
     * succeeded are stored, and insertion order is the order in which handleMessage's status line
     * lists them.
     */
    private LinkedHashMap<String, JmsEsbConnector> listenerList;//ESB监听集合
    private LinkedBlockingQueue busLinkedBlockingQueue;//ESB业务队列
    private LinkedBlockingQueue heartLinkedBlockingQueue;//ESB心跳队列
    /**
     * Set by listener from the web service; it stays 0 when there is no sync queue, which turns
     * off both the sync phase and the wait in reListener.
     */
    private long dataSum;//ESB需要过滤的数据
    /**
     * Incremented by sumMessage on listener threads; once it equals dataSum the thread waiting in
     * reListener is woken.
     */
    private long sumData = 0L;//ESB实际过滤的数据
    /**
     * The lock and condition link sumMessage with reListener: reListener holds the lock while
     * awaiting, and await releases it so sumMessage can take it and signal.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();
    private static final Logger logger = LoggerFactory.getLogger(EsbListenerManager.class);

    /**
     * 初始化
     */
    public void init(String esbUrl, String appID, String synQueueName) {
        // Must run before listener, which reads these fields; appID is also what handleMessage
        // passes to convertMessage.
        this.esbUrl = esbUrl;
        this.appID = appID;
        this.synQueueName = synQueueName;
    }

    /**
     * Holds ConfigModels whose ipList serverChange cut down to new servers only; addListener
     * drains it and opens connectors for them, so serverChange must come first.
     */
    private LinkedBlockingQueue addHeartLinkedBlockingQueue = new LinkedBlockingQueue();

    /**
     * 开始监听
     * 根据服务器IP列表添加监听
     */
    public void listener(List<String> serverList, String queName, String channel, String qMgr, String userID,
                         String password, IReceiver iReceiver, LinkedBlockingQueue busLinkedBlockingQueue, LinkedBlockingQueue heartLinkedBlockingQueue) throws Exception {
        this.queName = queName;
        this.iReceiver = iReceiver;
        // Each call starts a fresh map, so connectors from an earlier call are no longer tracked
        // here.
        this.listenerList = new LinkedHashMap<String, JmsEsbConnector>();
        this.busLinkedBlockingQueue = busLinkedBlockingQueue;
        this.heartLinkedBlockingQueue = heartLinkedBlockingQueue;
        //如果有同步队列，获取需要同步的数据量
        if (null != this.synQueueName) {
            // The returned count becomes dataSum; e.g. 500 means every connector first reads the
            // sync queue, and the switch to the business queue waits until 500 SYNDATA messages
            // arrived.
            dataSum = EsbWebServiceUtil.synData(this.esbUrl, this.appID, queName, this.synQueueName);
        }
        if (serverList.size() > 0) {
            // One listener instance is shared by all servers, so sync messages from every
            // connector add up in the single sumData counter.
            EsbMessageListener esbMessageListener = genEsbMessageListener(dataSum);
            for (String serverIP : serverList) {
                if (null != this.synQueueName && dataSum > 0) {
                    addListenerToLinkMap(serverIP, channel, qMgr, this.synQueueName, userID, password, EsbClientEnum.CQUEUE, esbMessageListener);
                } else {
                    addListenerToLinkMap(serverIP, channel, qMgr, queName, userID, password, EsbClientEnum.CQUEUE, esbMessageListener);
                }
            }
        }
        //同步完成后切换回业务队列监听
        if (dataSum > 0) {
            // Blocks the caller of listener until the sync phase ends.
            reListener();
        }
    }

    /**
     * 刷新服务队列-动态刷新时调用
     */
    public void serverChange(ConfigModel configModel) throws Exception {
        List<String> needRemove = new ArrayList<String>();
        List<String> needAdd = new ArrayList<String>();
        List<String> serverList = configModel.getIpList();
        Iterator<Map.Entry<String, JmsEsbConnector>> iterator = listenerList.entrySet().iterator();
        // Whatever the sizes, servers new to the list are added and servers missing from it are
        // removed.
        //如果不存在原列表里面，加入待添加列表
        for (String serverIP : serverList) {
            if (!listenerList.containsKey(serverIP)) {
                needAdd.add(serverIP);
            }
        }
        if (needAdd.size() > 0) {
            // The model passed in is changed: its ipList becomes only the new servers before it is
            // queued, while serverList still refers to the full list for the removal loop.
            // Example: map holds A and B, new list is B and C, so C is queued for adding, A is
            // closed and removed, B is kept.
            configModel.setIpList(needAdd);
            addHeartLinkedBlockingQueue.put(configModel);
        }
        while (iterator.hasNext()) {
            Map.Entry<String, JmsEsbConnector> entry = iterator.next();
            //如果不存在新列表里面，加入待删除列表
            if (!serverList.contains(entry.getKey())) {
                needRemove.add(entry.getKey());
            }
        }
        //执行删除
        for (String serverIP : needRemove) {
            logger.debug("动态刷新监听列表-->减少");
            // Closes the connector as disconnectLink does, then drops it from the map.
            closeConnector(listenerList.get(serverIP));
            listenerList.remove(serverIP);
        }
    }

    /**
     * 增加队列-动态刷新时调用
     */
    public void addListener() throws Exception {
        // Drains every queued model; the new connectors read the business queue (queName) with a
        // listener built with dataSum 0, which does no sync counting.
        Object object = addHeartLinkedBlockingQueue.poll();
        while (null != object) {
            ConfigModel configModel = (ConfigModel) object;
            List<String> serverList = configModel.getIpList();
            for (String serverIP : serverList) {
                logger.debug("动态刷新监听列表-->新增");
                addListenerToLinkMap(serverIP, configModel.getChannel(), configModel.getqMgr(), this.queName, configModel.getUserName(), configModel.getPassword(), EsbClientEnum.CQUEUE, genEsbMessageListener(0L));
            }
            object = addHeartLinkedBlockingQueue.poll();
        }
    }

    /**
     * 生成EsbMessageListener
     */
    private EsbMessageListener genEsbMessageListener(final long dataSum) {
        // dataSum is captured per listener: the one built in listener counts sync messages, those
        // built later with 0 do not.
        return new EsbMessageListener(this.iReceiver) {
            public void handleMessage(Message message) throws Exception {
                //判断是否是同步数据并输出日志
                if (dataSum > 0) {
                    //统计数量
                    sumMessage(message);
                }
                // Messages that convert to null for this appID get no receiver call and no record.
                if (null != EsbMessageUtil.convertMessage(message, appID)) {
                    logger.info("receive business message is" + message);
                    ((IBussReceiver) iReceiver).receiveData(EsbMessageUtil.convertMessage(message, appID));
                    //将MessageUUID写入队列
                    if (null != busLinkedBlockingQueue) {
                        String messageUUID = message.getStringProperty(EsbConstant.svc_MsgSeq);
                        logger.debug("写入数据" + messageUUID);
                        if (null != getListenerList() && getListenerList().size() > 0) {
                            // Builds a status line such as
                            // "app1##mq1:1414::status#mq2:1414::status#SDK版本:<sdkVersion>&", where
                            // each status is the connector's getOnLineStatus value; it is queued
                            // just before the message record, so each handled message adds both
                            // entries.
                            StringBuffer stringBuffer = new StringBuffer();
                            stringBuffer.append(message.getStringProperty(EsbConstant.svc_AppId) + "##");
                            for (Map.Entry<String, JmsEsbConnector> entry : getListenerList().entrySet()) {
                                stringBuffer.append(entry.getKey() + "::" + entry.getValue().getOnLineStatus() + "#");
                            }
                            stringBuffer.append("SDK版本:" + EsbConfUtil.sdkVersion + "&");
                            busLinkedBlockingQueue.put(stringBuffer.toString());
                            logger.debug("写入当前状态" + stringBuffer.toString());
                        }
                        // Record format: "msgSeq&currentTime&serviceCode&timestamp&appId".
                        // MonitorHandler drains these records.
                        busLinkedBlockingQueue.put(messageUUID + "&" + DateUtil.getCurrentTime()
                                + "&" + message.getStringProperty(EsbConstant.svc_ServiceCode)
                                + "&" + message.getStringProperty(EsbConstant.svc_TimeStamp)
                                + "&" + message.getStringProperty(EsbConstant.svc_AppId));
                    }
                }
            }
        };
    }

    /**
     * 增加连接
     */
    private void addListenerToLinkMap(String serverIP, String channel, String qMgr, String queName, String userID,
                                      String password, Enum connectType, MessageListener esbMessageListener) throws Exception {
        //校验参数
        if (null != serverIP && serverIP.length() > 0) {
            // serverIP must look like "host:port"; e.g. "mq1:1414" gives host "mq1" and port 1414,
            // while a value with no colon or a non-numeric port throws here and stops the caller.
            String[] arrServer = serverIP.split(":");
            // A server whose connect() returns false is left out of the map, so a later
            // serverChange sees it as new and tries it again.
            JmsEsbConnector jmsEsbConnector = new JmsEsbConnector(arrServer[0], Integer.parseInt(arrServer[1]), channel, qMgr, queName, userID, password, EsbClientEnum.CQUEUE);
            jmsEsbConnector.setTimerTaskFlag(true);
            //连接
            if (jmsEsbConnector.connect()) {
                //加入到监听列表
                listenerList.put(serverIP, jmsEsbConnector);
                jmsEsbConnector.getConsumer().setMessageListener(esbMessageListener);
            }
        }
    }

    /**
     * 增加计数
     */
    private synchronized void sumMessage(Message message) throws Exception {
        // Only SYNDATA messages are counted, but the completion check below runs for every
        // message. Synchronized, as every server's connector delivers to this one listener.
        if (EsbMessageEnum.SYNDATA.ordinal() == message.getIntProperty(EsbConstant.svc_MsgType)) {
            sumData++;
        }
        // Signals under the lock that reListener awaits on; if the count completes before
        // reListener takes the lock, reListener's sumData < dataSum check skips the wait.
        if (dataSum == sumData) {
            lock.lock();
            condition.signalAll();
            lock.unlock();
        }
    }

    /**
     * 重新监听
     */
    private void reListener() throws Exception {
        lock.lock();
        try {
            // The await result is ignored, so the switch to the business queue also happens on
            // timeout. No wait when every sync message already arrived before this point.
            if (sumData < dataSum) {
                condition.await(EsbConstant.outSynTime, TimeUnit.MINUTES);
            }
            for (String key : listenerList.keySet()) {
                JmsEsbConnector tempJmsEsbConnector = listenerList.get(key);
                // Connectors already on queName are left alone; the others are disconnected,
                // pointed at queName, reconnected and given a fresh listener built with dataSum 0.
                if (!queName.equals(tempJmsEsbConnector.getDestinationName())) {
                    tempJmsEsbConnector.disconnect();
                    tempJmsEsbConnector.setDestinationName(queName);
                    //重新连接
                    tempJmsEsbConnector.connect();
                    //重新监听
                    tempJmsEsbConnector.getConsumer().setMessageListener(genEsbMessageListener(0));
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public LinkedHashMap<String, JmsEsbConnector> getListenerList() {
        return listenerList;
    }

    public void setListenerList(LinkedHashMap<String, JmsEsbConnector> listenerList) {
        this.listenerList = listenerList;
    }

    /**
     * Closes every connector but leaves the entries in listenerList.
     */
    public void disconnectLink() {
        if(null!=this.listenerList&&this.listenerList.size()>0){
            for (Map.Entry<String, JmsEsbConnector> entry : this.listenerList.entrySet()) {
                closeConnector(entry.getValue());
            }
        }
    }

    /**
     * Stops the connector's reconnect task and executor, if one ran, then disconnects it.
     */
    private void closeConnector(JmsEsbConnector jmsEsbConnector) {
        if(null!=jmsEsbConnector.getScheduledFuture()){
            jmsEsbConnector.getScheduledFuture().cancel(true);
        }
        if(null!=jmsEsbConnector.getScheduledExecutorService()){
            jmsEsbConnector.getScheduledExecutorService().shutdownNow();
        }
        jmsEsbConnector.disconnect();
    }
}
