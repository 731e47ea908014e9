/*
 * Connects an application to an ESB and hands out per-topic senders. login reads credentials from
 * EsbConfUtil, obtains a token through TokenManager and fetches a ConfigModel. It then starts two
 * EsbListenerManager listeners: one passes business data to the caller's IReceiver, the other
 * passes heartbeat-queue messages to an IHeartReceiverImpl that holds six handlers. connTopic
 * sends a heartbeat and waits on the map it shares with HeartHandler before storing an ISender for
 * the topic. connTopic, getSenders and getSysTopicList all require a successful login, and logOut
 * clears that state.
 */
package com.caltelix.aviation.esb.client;

import com.caltelix.aviation.esb.connector.JmsEsbConnector;
import com.caltelix.aviation.esb.constants.EsbConstant;
import com.caltelix.aviation.esb.esbEnum.ErrorCodeEnum;
import com.caltelix.aviation.esb.esbEnum.EsbDataEnum;
import com.caltelix.aviation.esb.esbEnum.EsbMessageEnum;
import com.caltelix.aviation.esb.esbInterface.IBaseSender;
import com.caltelix.aviation.esb.esbInterface.IReceiver;
import com.caltelix.aviation.esb.esbInterface.ISender;
import com.caltelix.aviation.esb.esbInterfaceImpl.IHeartReceiverImpl;
import com.caltelix.aviation.esb.esbInterfaceImpl.ISenderImpl;
import com.caltelix.aviation.esb.esblistener.EsbListenerManager;
import com.caltelix.aviation.esb.exception.EsbRuntimeException;
import com.caltelix.aviation.esb.handler.CommandHandler;
import com.caltelix.aviation.esb.handler.HeartHandler;
import com.caltelix.aviation.esb.handler.MonitorHandler;
import com.caltelix.aviation.esb.handler.ServiceHandler;
import com.caltelix.aviation.esb.handler.StopSendHandler;
import com.caltelix.aviation.esb.handler.SystemHandler;
import com.caltelix.aviation.esb.resultModel.ConfigModel;
import com.caltelix.aviation.esb.tokenManager.TokenManager;
import com.caltelix.aviation.esb.util.DateUtil;
import com.caltelix.aviation.esb.util.EsbConfUtil;
import com.caltelix.aviation.esb.util.EsbMessageUtil;
import com.caltelix.aviation.esb.util.EsbWebServiceUtil;
import com.caltelix.aviation.esb.util.MessageSendUtil;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ESB客户端接口。
 * 
 */
public class EsbClient {

    private String esbUrl;
    private IReceiver iReceiver;
    private String appID;//应用持有者
    private String appKey;
    private TokenManager tokenManager;
    private HeartHandler heartHandler;
    private CommandHandler commandHandler;
    private MonitorHandler monitorHandler;
    private StopSendHandler stopSendHandler;
    private EsbListenerManager businessListener;
    private EsbListenerManager heartListener;
    /**
     * Senders keyed by topic name, added only by connTopic after a matching heartbeat reply;
     * reconnecting a topic replaces the value but keeps its original position in iteration order.
     */
    private LinkedHashMap<String, ISender> senders;
    // 业务消息监听器的通道，即接收ESB通道里面的数据
    private LinkedBlockingQueue busLinkedBlockingQueue;
    //监听心跳监听器中的校验数据QueueLinkedBlockingQueue
    private LinkedBlockingQueue heartLinkedBlockingQueue;
    //同步心跳（sdk返回数据）
    private Map<String, String> sdkHeartMap;
    /**
     * Created in login with one thread; logOut shuts it down.
     */
    private ScheduledExecutorService scheduledExecutorService;
    private Logger logger = LoggerFactory.getLogger(EsbClient.class);
    /**
     * Configuration fetched during login; it supplies the IP list, queue names, channel, queue
     * manager and credentials to both listeners and to each topic's sender.
     */
    private ConfigModel configModel;
    private SystemHandler systemHandler;
    private ServiceHandler serviceHandler;

    /**
     * 构造方法。
     * 
     * 
     * @param iReceiver 业务数据处理监听器。
     */
    public EsbClient(IReceiver iReceiver) {
        // No connection is made here; every public method except logOut fails through esbException
        // until login has succeeded.
        this.iReceiver = iReceiver;
        senders = new LinkedHashMap<String, ISender>();
    }

    /**
     * 登录ESB。
     * 
     * 
     * @throws Exception 登录异常。
     */
    public void login() throws Exception {
        // Credentials and URL come from static EsbConfUtil fields, so they must be set before this
        // call; the private overload checks them again after validating the URL.
        appID = EsbConfUtil.appID;
        appKey = EsbConfUtil.appKey;
        esbUrl = EsbConfUtil.esbUrl;
        if (null == appID || null == appKey || appID.length() == 0 || appKey.length() == 0) {
            logger.error(ErrorCodeEnum.E_1001.toString());
            throw new EsbRuntimeException(ErrorCodeEnum.E_1001);
        }
        login(appID,appKey);
    }

    /**
     * 登录ESB。
     * 
     * 
     * @param appID 持有者ID。
     * @param appKey 应用秘钥。
     * @throws Exception 登录异常。
     */
    private void login(String appID, String appKey) throws Exception {
        // The URL and receiver are checked before the credentials, so a missing URL reports E_1012
        // even when the credentials are also empty.
        if (null == esbUrl || esbUrl.length() == 0 || null == iReceiver) {
            logger.error(ErrorCodeEnum.E_1012.toString());
            throw new EsbRuntimeException(ErrorCodeEnum.E_1012);
        }
        this.appID = appID;
        this.appKey = appKey;
        if (null == appID || null == appKey || appID.length() == 0 || appKey.length() == 0) {
            logger.error(ErrorCodeEnum.E_1001.toString());
            throw new EsbRuntimeException(ErrorCodeEnum.E_1001);
        }
        // A null or empty token stops login with E_1002 before any configuration is fetched or any
        // listener is started.
        tokenManager = new TokenManager(esbUrl,appID,appKey);
        if (null == tokenManager.getToken() || tokenManager.getToken().length() == 0) {
            logger.error(ErrorCodeEnum.E_1002.toString());
            throw new EsbRuntimeException(ErrorCodeEnum.E_1002);
        }
        // 调用WebServcie接口，获取ESB相关配置信息
        configModel = EsbConfUtil.getEsbConfig(esbUrl, appID, tokenManager.getToken());
        // 初始化队列链表
        busLinkedBlockingQueue = new LinkedBlockingQueue();
        heartLinkedBlockingQueue = new LinkedBlockingQueue();
        sdkHeartMap = new ConcurrentHashMap<String, String>();
        //启动通道监听器
        businessListener = new EsbListenerManager();
        // Only the business listener gets the sync queue name; the heartbeat listener is
        // initialised with null.
        businessListener.init(esbUrl, appID, configModel.getSynQueue());
        // The business listener receives the caller's receiver together with both blocking queues.
        businessListener.listener(configModel.getIpList(),configModel.getBusinessQueue(),configModel.getChannel(), configModel.getqMgr(), configModel.getUserName(), configModel.getPassword(), iReceiver, busLinkedBlockingQueue, heartLinkedBlockingQueue);
        //启动心跳通道监听器
        heartListener = new EsbListenerManager();
        heartListener.init(esbUrl, appID, null);
        IHeartReceiverImpl heartReceiver = new IHeartReceiverImpl();
        // HeartHandler shares sdkHeartMap with connTopic, which polls it for heartbeat
        // replies keyed by message ID.
        heartHandler = new HeartHandler(appID, sdkHeartMap);
        heartReceiver.addToHandlers(heartHandler);
        commandHandler = new CommandHandler(businessListener, heartListener, tokenManager);
        heartReceiver.addToHandlers(commandHandler);
        // MonitorHandler is given the business queue, the same instance passed to the business
        // listener above.
        monitorHandler=new MonitorHandler(appID,busLinkedBlockingQueue,configModel);
        heartReceiver.addToHandlers(monitorHandler);
        //流量控制
        stopSendHandler=new StopSendHandler(appID);
        heartReceiver.addToHandlers(stopSendHandler);
        systemHandler=new SystemHandler(businessListener, heartListener,appID);
        heartReceiver.addToHandlers(systemHandler);
        serviceHandler=new ServiceHandler(appID,esbUrl);
        heartReceiver.addToHandlers(serviceHandler);
        //心跳监听和业务数据监听分别接收
        heartListener.listener(configModel.getIpList(),configModel.getHeartQueue(),configModel.getChannel(), configModel.getqMgr(), configModel.getUserName(), configModel.getPassword(), heartReceiver, null, null);
        //启动定时线程，任务仅做休眠
        scheduledExecutorService= Executors.newScheduledThreadPool(1);
        // Each run only sleeps. shutdownNow in logOut interrupts a run that is still sleeping, and
        // that interruption is logged as system exit.
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(EsbConstant.sleepTime);
                } catch (InterruptedException ex) {
                    logger.info("系统退出!");
                }
            }
        }, EsbConstant.initDealy, EsbConstant.period, TimeUnit.SECONDS);
    }

    /**
     * 设置主题连接。
     * 
     * 
     * @param topicName 主题名称。
     * @param svc_ServiceType 数据交互类型。
     * @throws Exception 设置主题连接异常。
     */
    public void connTopic(String topicName, EsbDataEnum svc_ServiceType) throws Exception {
        //基本参数校验
        esbException();
        if (null == topicName || topicName.length() == 0 || null == svc_ServiceType) {
            logger.error(ErrorCodeEnum.E_1005.toString());
            throw new EsbRuntimeException(ErrorCodeEnum.E_1005);
        }
        //判断应用持有者是否有权限操作主题
        String resultStr = EsbWebServiceUtil.obtainAuthentication(esbUrl, EsbConstant.topicPrefix + topicName, appID, tokenManager.getToken());
        if (!"true".equals(resultStr)) {
            logger.error(ErrorCodeEnum.E_1006.toString());
            throw new EsbRuntimeException(ErrorCodeEnum.E_1006);
        }
        //记录开始时间，发送心跳消息
        Date date = new Date();
        // The reply to this heartbeat is looked up under this ID in sdkHeartMap.
        String messageUUID = EsbMessageUtil.genMessageUUID();
        logger.debug("发送的心跳的消息ID是" + messageUUID);
        MessageSendUtil messageSendUtil = new MessageSendUtil(configModel);
        // The same connector carries the heartbeat now and, once reconnected, the sender's
        // business messages.
        JmsEsbConnector jmsEsbConnector = messageSendUtil.getJmsEsbConnectorInstance(EsbConstant.topicPrefix + topicName, svc_ServiceType);
        messageSendUtil.sendMessage(jmsEsbConnector, configModel.getAppName(), topicName, EsbConstant.heartMessage, EsbMessageEnum.HEART, configModel.getHeartQueue(), svc_ServiceType, appID, EsbConstant.topicPrefix + topicName, messageUUID);
        IBaseSender sender = new ISenderImpl(jmsEsbConnector);
        // The sender is built and initialised before the reply is awaited, but it is stored only
        // if the reply matches.
        sender.initParam(appID, topicName, svc_ServiceType, stopSendHandler, configModel, serviceHandler, this);
        String returnStr;
        //等待返回结果，超时则退出
        while (null == (returnStr = sdkHeartMap.get(messageUUID)) && DateUtil.getBwTimeScons(date) < EsbConstant.returnSeconds) {
            // waits between polls instead of spinning
            Thread.sleep(10);
        }
        // The loop above polls every 10 ms until a reply appears or EsbConstant.returnSeconds
        // have passed since date. A null result means the time ran out.
        if (null == returnStr) {
            logger.info("返回的字符串是" + returnStr);
            logger.info("心跳消息超时,心跳消息用时" + DateUtil.getBwTimeScons(date) + "秒");
            logger.error(ErrorCodeEnum.E_1007.toString());
            throw new EsbRuntimeException(ErrorCodeEnum.E_1007);
        }
        // If the stored value is not the message ID, the method returns normally, no sender is
        // stored and the map entry is left in place.
        if (returnStr.equals(messageUUID)) {
            //取返回结果前保证返回字符串和消息ID一致，防止有异步回发数据ID和返回字符串对不上
            sdkHeartMap.remove(messageUUID);
            logger.info("心跳消息返回准备发送业务数据,心跳消息用时" + DateUtil.getBwTimeScons(date) + "秒");
            // The heartbeat send disconnected the connector; the sender needs it connected.
            jmsEsbConnector.connect();
            // A second connTopic for the same topic name replaces the earlier sender.
            senders.put(topicName, sender);
        }
    }

    /**
     * 获取有效发送通道。
     * 
     * 
     * @return 发送通道。
     * @throws Exception 获取有效发送通道异常。
     */
    public LinkedHashMap<String, ISender> getSenders() throws Exception {
        // The field itself is returned, not a copy, so later connTopic calls are visible through
        // it.
        esbException();
        return senders;
    }

    /**
     * 登出ESB。
     * 
     * 
     * @throws InterruptedException 登出esb异常。
     */
    public void logOut() throws InterruptedException {
        // Once the URL, receiver and credentials are null, any later connTopic, getSenders or
        // getSysTopicList call fails in esbException with E_1012.
        appID = null;
        esbUrl = null;
        iReceiver = null;
        appKey = null;
        senders = null;
        tokenManager = null;
        //断开通道连接
        heartListener.disconnectLink();
        businessListener.disconnectLink();
        //关闭定时线程池
        if (null != scheduledExecutorService && !scheduledExecutorService.isShutdown()) {
            scheduledExecutorService.shutdownNow();
        }
    }

    /**
     * 获取主题列表。
     * 
     * 
     * @return 主题列表。
     * @throws Exception 获取主题列表异常。
     */
    public List<Map<String, String>> getSysTopicList() throws Exception {
        esbException();
        // Only the URL and application ID are sent; the token is not passed to this call.
        return EsbWebServiceUtil.getTopicList(esbUrl, appID);
    }

    /**
     * 重用错误处理。
     * 
     * 
     */
    private void esbException() {
        // Checks run in this order: URL and receiver (E_1012), then credentials (E_1001), then the
        // token manager (E_1002). The token string itself is checked only in login.
        if (null == esbUrl || esbUrl.length() == 0 || null == iReceiver) {
            logger.error(ErrorCodeEnum.E_1012.toString());
            throw new EsbRuntimeException(ErrorCodeEnum.E_1012);
        }
        if (null == appID || null == appKey || appID.length() == 0 || appKey.length() == 0) {
            logger.error(ErrorCodeEnum.E_1001.toString());
            throw new EsbRuntimeException(ErrorCodeEnum.E_1001);
        }
        if (null == tokenManager) {
            logger.error(ErrorCodeEnum.E_1002.toString());
            throw new EsbRuntimeException(ErrorCodeEnum.E_1002);
        }
    }
}
