package com.caltelix.aviation.esb.client.subsystem;

import com.caltelix.aviation.esb.client.commons.EsbConfig;
import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.esb.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.esb.client.exception.ImfClientSsException;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;
import com.caltelix.aviation.esb.client.message.ImfMessageType;
import com.caltelix.aviation.esb.client.message.ImfMessageValidator;
import com.caltelix.aviation.esb.client.message.MessageBuilder;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one ImfClientImpl for SSS2 and runs a synchronization: send the request, wait for Accept,
 * then pass every message to the listener until an End message arrives.
 */
public class ImfSssClient {
    private ImfClientImpl sss = null;
    private volatile boolean synchronizing = false;
    private static final Logger logger = LoggerFactory.getLogger(ImfSssClient.class);
    private static Map<ImfServiceType, ImfSssClient> container = new HashMap<ImfServiceType, ImfSssClient>();


    /**
     * 主要用于保证一个ServiceType对应一个ImfSssClient，避免内存资源浪费
     * TODO：需要给客户一个释放当前初始化的ImfSssClient机会？
     * @param serviceType 目前只能是ImfServiceType.SSS2
     * @param messageListener 消息接收处理监听器
     * @return ImfSssClient
     */
    public static ImfSssClient getImfSsClient(ImfServiceType serviceType, ImfMessageListener messageListener) throws ImfClientConnectionException, ImfClientInvalidServiceTypeException
    {
        // One client per service type. A later call returns the cached client, and its listener
        // argument is not used.
        synchronized (container) {
            if (container.containsKey(serviceType)) {
                return container.get(serviceType);
            } else {
                ImfSssClient client = new ImfSssClient(serviceType, messageListener);
                container.put(serviceType, client);
                return client;
            }
        }
    }

    /**
     * 构造函数
     * @param serviceType SSS2类型
     * @param listener 接收器
     * @throws ImfClientInvalidServiceTypeException 服务类型不是SSS2
     * @throws ImfClientConnectionException 连接异常
     */
    private ImfSssClient(ImfServiceType serviceType, ImfMessageListener listener) throws ImfClientInvalidServiceTypeException, ImfClientConnectionException
    {
        //sss只能是SS2了
        if (!ImfServiceType.isSss2(serviceType)) {
            throw new ImfClientInvalidServiceTypeException(
                    "Wrong service type, the input service type must be SSS2.");
        }
        listener.setSaveTimestamp(false);
        // Built with the SS2 type taken from serviceType, not with serviceType itself.
        this.sss = new ImfClientImpl(serviceType.getSs2Type(), listener);
    }

    /**
     * 发起订阅请求
     * TODO：如果成功开始回调需要给客户通知吗？比如提供一个启动状态方法address接口？
     * @throws ImfClientSsException 同步正在进行中
     */
    public void request() throws ImfClientConnectionException, ImfClientMessageValidationException, ImfClientSsException
    {
        // Checked and set in one step, so two callers cannot both start a sync.
        synchronized (this)
        {
            if(synchronizing)
            {
                throw new ImfClientSsException("Synchronizing is processing, pls try again later.");
            }
            setSynchronizing(true);
        }

        try {
            // An error in any step below is logged and reaches the caller.
            String msg = "";
            try {
                //build sss新order请求
                String request = MessageBuilder.buildSs2Request(sss.getServiceType());

                //remove history
                logger.debug("start to clear sss2 messages before sending the request.");
                // Cleared before sending so that older queued messages are not read as this
                // request's Accept reply.
                sss.clear();
                logger.debug("clear sss messages before sending the request done.");

                //send and receive
                sss.sendManual(request, ImfMessageType.ss2accept);
                //得到第一次sync的accept订阅回复消息
                msg = sss.receive(ImfMessageType.ss2accept.getTimeout());
                // receive returns "" when it fails, and null on a timeout.
                if (StringUtils.equals(msg, "")) {
                    throw new ImfClientConnectionException("failed to receive the SSS2 accept reply.");
                }
            } catch (Exception e) {
                logger.error("failed to execute SSS2 synchronization.", e);
                throw e;
            }

            //sss 接收到accept后，循环接收同步消息直到收到结束报文
            if (isSS2Accept(msg))
            {
                //进入阻塞读循环
                msg = sss.receive(EsbConfig.getSs2ReceiveTimeout());
                // An End right after the Accept (nothing to synchronize) finishes the sync too.
                boolean syncFinished = isSS2End(msg);
                String errorMsg = "sync failed, for did not receive end message.";
                while(msg != null)
                {
                    try {
                        //解析订阅返回消息
                        this.resolveSyncMessage(msg);

                        // syncFinished is set only after a message is received, so the End message
                        // is still validated and passed to the listener on the next pass before
                        // this break.
                        if(syncFinished)
                        {
                            break;
                        }
                    } catch (Exception e) {
                        // A message that fails validation or handling is logged and skipped, and
                        // receiving continues.
                        logger.error("failed to execute SSS2 synchronization.", e);
                    }
                    msg = sss.receive(EsbConfig.getSs2ReceiveTimeout());
                    //连接断了，等待连接恢复后继续接收
                    if (StringUtils.equals(msg, "")) {
                        logger.info("connection broken, waiting for recovering on synchronization.");
                        boolean recvFlag = false;
                        for (int i = 0; i < 120; i++) {
                            try {
                                logger.info("try to dequeue sss2 message when connection broken for " + (i+1) + " times.");
                                msg = sss.receive(1L);
                                Thread.sleep(5000L);
                                if (StringUtils.isNotEmpty(msg)) {
                                    recvFlag = true;
                                    break;
                                }
                            } catch (Exception e) {
                                logger.error("waiting for connection recovering on synchronization failed.", e);
                            }
                        }
                        // Setting msg to null ends the outer loop with syncFinished false.
                        if (!recvFlag) {
                            msg = null;
                            errorMsg = "synchronization failed, for waiting for connection recovering timeout.";
                            break;
                        }
                    }

                    if(isSS2End(msg))
                    {
                        syncFinished = true;
                    }
                }

                // A sync that ends without End is only logged, and request() returns normally.
                if(!syncFinished)
                {
                    logger.error(errorMsg);
                }
            } else {
                logger.error("sync failed, for do not receive accept message: " + msg);
            }
        } finally {
            // Always reset, so a failed run does not block later requests.
            setSynchronizing(false);
        }
    }

    /**
     * 校验并处理接收到的同步报文
     * @param msg 接收到的报文
     * @throws ImfClientMessageValidationException 报文校验失败
     */
    private void resolveSyncMessage(String msg) throws ImfClientMessageValidationException
    {
        ImfMessageValidator.validate(msg);

        sss.getListener().handleMessage(msg);
    }
    /**
     * 判断报文是否是结束报文
     * @param msg 消息
     * @return boolean
     */
    private boolean isSS2End(String msg)
    {
        // Plain substring match, not XML parsing. A null msg gives false.
        return StringUtils.contains(msg, "<SubscriptionStatus>End</SubscriptionStatus>");
    }

    private boolean isSS2Accept(String msg)
    {
        return StringUtils.contains(msg, "<SubscriptionStatus>Accept</SubscriptionStatus>");
    }
    private void setSynchronizing(boolean synchronizing)
    {
        this.synchronizing = synchronizing;
    }

}
