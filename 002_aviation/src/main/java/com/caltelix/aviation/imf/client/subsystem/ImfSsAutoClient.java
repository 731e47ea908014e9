/*
 * Keeps an xSS1 subscription alive and runs the matching xSS2 synchronization for one service
 * type. getImfSsAutoClient hands out one shared instance per type. subscribe checks ss1's
 * heartbeat and acts only when it is offline: it closes the ss1 listener, subscribes, runs a full
 * sync over ss2, then reopens the listener, and it unsubscribes if any step fails. A scheduled
 * task calls subscribe again whenever the instance is marked subscribed but ss1 reports offline,
 * and a reconnection hook restarts the ss1 listener unless a sync is running. The volatile
 * subscribed and synchronizing flags are shared by the caller, the scheduler thread and the
 * reconnection callback.
 */
package com.caltelix.aviation.imf.client.subsystem;

import com.caltelix.aviation.imf.client.commons.ImfConfUtil;
import com.caltelix.aviation.imf.client.commons.ImfServiceType;
import com.caltelix.aviation.imf.client.connector.ImfReconnectionListener;
import com.caltelix.aviation.imf.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.imf.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.imf.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.imf.client.exception.ImfClientSsException;
import com.caltelix.aviation.imf.client.heartbeat.ImfHeartbeatStatusEnum;
import com.caltelix.aviation.imf.client.message.ImfMessageBuilder;
import com.caltelix.aviation.imf.client.message.ImfMessageListener;
import com.caltelix.aviation.imf.client.message.ImfMessageType;
import com.caltelix.aviation.imf.client.message.ImfXmlMessageValidator;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自动订阅xSS1服务并同步xSS2的客户端；订阅后若心跳离线，会定时重新订阅。
 */
public class ImfSsAutoClient {

    private static final Logger logger = LoggerFactory.getLogger(ImfSsAutoClient.class);

    /**
     * Client for the xSS1 service; its heartbeat status decides whether subscribe sends anything,
     * and its listener is closed while a subscription and sync are in progress.
     */
    private ImfClientImpl ss1 = null;

    /**
     * Client for xSS2, read only by sync, which passes each received message to this client's
     * listener.
     */
    private ImfClientImpl ss2 = null;

    /**
     * Initial delay, in seconds, before the first offline check runs.
     */
    private static int DELAY = 1;

    /**
     * Set true once a subscription and its sync succeed, or when ss1 is already online; the
     * scheduler thread reads it to decide whether to resubscribe, hence volatile.
     */
    private volatile boolean subscribed = false;

    /**
     * True while a sync call owns ss2; it makes a second sync throw and stops the reconnection
     * hook from restarting the ss1 listener mid-sync.
     */
    private volatile boolean synchronizing = false;

    /**
     * Runs the periodic offline check; created in the constructor with ten core threads.
     */
    private ScheduledThreadPoolExecutor exec = null;

    /**
     * Holds one instance per service type. Reads and writes happen only while holding the map's
     * own lock.
     */
    private static Map<ImfServiceType, ImfSsAutoClient> container = new HashMap<ImfServiceType, ImfSsAutoClient>();

    /**
     * Installed only on ss1's out connector; the constructor gives the ss2 connector null instead.
     */
    private ImfReconnectionListener reconnectionListener = new ImfReconnectionListener() {

        @Override
        public void onReconnection() {
            // XSS1 reconnection
            String st = ss1.getServiceType().name();
            logger.debug("start to deal with " + st + " service on connection recovers.");

            try {
                // While a sync runs the restart is skipped; when that sync came from subscribe,
                // its finally block reopens the listener.
                if (!synchronizing) {
                    ss1.restartListener();
                }
            } catch (Exception e) {
                logger.error("error occured when doing connection recovering.", e);
            }
        }
    };

    /**
     * get the ImfSsAutoClient instance.
     *
     * @param serviceType service type.
     * @param messageListener the message listener.
     * @return the ImfSsAutoClient instance.
     * @throws ImfClientConnectionException
     * @throws ImfClientInvalidServiceTypeException
     */
    public static ImfSsAutoClient getImfSsAutoClient(ImfServiceType serviceType, ImfMessageListener messageListener) throws ImfClientConnectionException,
            ImfClientInvalidServiceTypeException {

        ImfSsAutoClient client = null;
        synchronized (container) {
            // check under the lock only, to avoid producing 2 instances
            if (container.containsKey(serviceType)) {
                return container.get(serviceType);
            }
            // If the constructor throws, nothing is stored, so the next call for that type tries
            // again; for a type already stored, the passed listener is ignored.
            client = new ImfSsAutoClient(serviceType, messageListener);
            container.put(serviceType, client);
        }
        return client;
    }

    public String connectionStatus() {
        return this.ss1.connectionStatus();
    }

    private ImfSsAutoClient(ImfServiceType serviceType, ImfMessageListener listener) throws ImfClientConnectionException,
            ImfClientInvalidServiceTypeException {
        // Non-xSS types are rejected before either client is built.
        if (!ImfServiceType.validSs(serviceType)) {
            throw new ImfClientInvalidServiceTypeException("Wrong service type, input service type must be xss series.");
        }
        this.ss1 = new ImfClientImpl(serviceType.getSs1(), listener);
        this.ss1.getOutConnector().setReconnectionListener(this.reconnectionListener);

        this.ss2 = new ImfClientImpl(serviceType.getSs2(), listener);
        this.ss2.getOutConnector().setReconnectionListener(null);

        this.exec = new ScheduledThreadPoolExecutor(10, new ThreadPoolExecutor.DiscardOldestPolicy());

        // The check is armed at once but does nothing while subscribed is false, so a new instance
        // never subscribes on its own.
        this.resubscribeWhenOffline();
    }

    /**
     * subscribe the xSS1 service.
     *
     * @return result
     * @throws ImfClientConnectionException connection error
     */
    public boolean subscribe() throws ImfClientConnectionException, ImfClientSsException {
        // Cleared first, so that in the offline branch the finally block sees false unless
        // afterSynced set it; the scheduler also skips its check while this is false.
        this.setSubscribed(false);
        ImfHeartbeatStatusEnum hbStatus = this.ss1.tryHeartbeat();
        switch (hbStatus) {
            case timeout:
                // 					timeout, do not subscribe
                logger.error("The connection status is timeout when doing the subscription.");
                return false;
            case online:
                // 						online, set the status to subscribed
                // and do not send subscription request again
                this.setSubscribed(true);
                return true;
            case offline:
                // 					offline, do subscription and afterSubscription
                try {
                    // The listener stays closed through subscribeSucceed's receive calls and the
                    // sync; afterSynced or the finally block reopens it.
                    this.ss1.destroyListener();
                    if (!subscribeSucceed()) {
                        throw new ImfClientSsException("subscription failed, for ss1 subscribe failed");
                    }
                    // The xSS2 sync starts only after ss1 has accepted the subscription and its
                    // heartbeat has shown online.
                    if (!sync()) {
                        throw new ImfClientSsException("subscription failed, for ss2 sync failed");
                    }
                    afterSynced();
                    // afterSynced sets subscribed only if reopening the listener works, so this
                    // can return false without an exception.
                    return this.subscribed;
                } finally {
                    // if failed to subscribe, send an unsubscribe
                    if (!this.subscribed) {
                        // Runs both on a false return and while one of the ImfClientSsExceptions
                        // above is being thrown.
                        unSubscribe();
                    }
                    // finally open the listener for the operation is
                    // closed, and do not care what ever exceptions occured
                    if (this.ss1.listenerDestroyed()) {
                        this.ss1.receiveWithListener();
                    }
                }
            // Any other heartbeat status counts as a failed subscription.
            default:
                return false;
        }
    }

    private void resubscribeWhenOffline() {

        // The check repeats every twice the configured heartbeat interval, in seconds; an interval
        // of 30 gives a check every 60 seconds, the first one second after construction.
        this.exec.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {

                String status = ss1.connectionStatus();
                logger.debug("service " + ss1.getServiceType().name() + " has been subscribed? " + subscribed);
                logger.debug("check " + ss1.getServiceType().name() + " heartbeat status, " + status);
                // Only a subscription that was live and then went offline triggers a retry; an
                // instance never subscribed, or already unsubscribed, is left alone.
                if (subscribed && StringUtils.equalsIgnoreCase(status, ImfHeartbeatStatusEnum.offline.name())) {
                    try {
                        logger.debug("start to resubscribe when heartbeat offline.");
                        boolean success = subscribe();
                        // subscribe cleared the flag. Setting it back to true after a failure,
                        // returned or thrown, keeps this check retrying on later runs instead of
                        // stopping after one failure.
                        if (!success) {
                            setSubscribed(true);
                        }
                    } catch (Exception e) {
                        logger.error("resubscribe when offline failed.", e);
                        setSubscribed(true);
                    }

                }
            }
        }, DELAY, ImfConfUtil.getHbInterval() * 2, TimeUnit.SECONDS);

    }

    /**
     * Last step of subscribe: reopening the ss1 listener is what marks the subscription done. A
     * connection error here is only logged and leaves subscribed false, which makes subscribe's
     * finally block unsubscribe.
     */
    private void afterSynced() {
        try {
            this.ss1.receiveWithListener();
            this.setSubscribed(true);
            logger.debug("service {} subscribe succeed.", this.ss1.getServiceType());
        } catch (ImfClientConnectionException e) {
            logger.error("open ss1 listener after ss2 failed", e);
        }
    }

    /**
     * Full automatic sync with no times, as used by subscribe.
     */
    private boolean sync() throws ImfClientSsException {
        return sync(null);
    }

    /**
     * synchronize xSS2.
     *
     * @param syncStartTime
     *            synchronization start time, this time should less than now
     * @return result
     * @throws ImfClientSsException exception
     */
    public boolean sync(Date syncStartTime) throws ImfClientSsException {
        return sync(syncStartTime, null, null);
    }

    /**
     * synchronize the xSS2.
     *
     * @param flightPeriodStart sync flight plan period start
     * @param flightPeriodEnd sync flight plan period end
     * @return result
     * @throws ImfClientSsException
     */
    public boolean sync(Date flightPeriodStart, Date flightPeriodEnd) throws ImfClientSsException {
        return sync(null, flightPeriodStart, flightPeriodEnd);
    }

    /**
     * synchronize the xSS2.
     *
     * @param syncStartTime synchronization start time, it should be less than now
     * @param periodStart
     *            flight plan period start
     * @param periodEnd
     *            flight plan period end
     * @return boolean
     * @throws ImfClientSsException
     */
    public boolean sync(Date syncStartTime, Date periodStart, Date periodEnd) throws ImfClientSsException {

        // 同一时间只允许一个同步在运行；检查与置位在同一把锁内，只有置位的调用才会在finally中清除
        synchronized (this) {
            if (this.synchronizing) { throw new ImfClientSsException("Synchronizing is processing, pls try again later."); }
            this.setSynchronizing(true);
        }
        try {
            // Times are compared after truncation to seconds, so a start inside the current second
            // passes, while one two seconds ahead throws.
            if ((syncStartTime != null) && (DateUtils.truncatedCompareTo(new Date(), syncStartTime, Calendar.SECOND) < 0)) {
                throw new ImfClientSsException("the syncStartTime must less than now time.");
            }
            // Checked only when both ends are given; equal ends pass.
            if ((periodStart != null) && (periodEnd != null)
                    && (DateUtils.truncatedCompareTo(periodEnd, periodStart, Calendar.SECOND) < 0)) {
                throw new ImfClientSsException("the periodEnd must greater than periodStart when calling the sync method.");
            }

            String msg = null;
            try {
                String request = null;
                // With no times at all, the request is built from ss1's service type; any given
                // time switches to the manual request built from ss2's type.
                if ((syncStartTime == null) && (periodStart == null) && (periodEnd == null)) {
                    request = ImfMessageBuilder.buildSyncRequestMessage(this.ss1.getServiceType());
                } else {
                    request = ImfMessageBuilder.buildSyncRequestMessageForManual(this.ss2.getServiceType(), syncStartTime, periodStart,
                            periodEnd);
                }
                logger.debug("start to clear ss2 messages before sending the request.");
                // Done before sending, so that whatever clear removes cannot be read as the reply
                // to this request.
                this.ss2.clear();
                logger.debug("clear ss2 messages before sending the request done.");
                this.ss2.sendManual(request, ImfMessageType.ss2accept);
                // Waits for the reply that matches the ss2accept selector; any exception up to
                // here returns false instead of throwing, and the finally block still clears
                // synchronizing.
                msg = this.ss2.receive(ImfMessageType.ss2accept.buildSelector());
            } catch (Exception e) {
                logger.error("failed to execute SS2 synchronization.", e);
                return false;
            }

            if (this.isSS2Accept(msg)) {
                // Each further receive waits up to the configured ss2 timeout, and a null result
                // ends the loop as a failure.
                msg = this.ss2.receive(ImfConfUtil.getSs2ReceiveTimeout());
                // 同步结束标志位,初始为false
                boolean syncFinished = false;
                String errorMsg = "sync failed, for did not receive end message.";
                // The loop ends on null, on a SystemException message (never passed to the
                // listener), on the End message, or when waiting for a broken connection gives up.
                // End is still delivered: syncFinished is set when End is received, and the break
                // fires on the next pass, after resolveSyncMessage.
                while (msg != null && !isExceptionMessage(msg)) {
                    try {
                        this.resolveSyncMessage(msg);
                        if (syncFinished) {
                            break;
                        }
                    } catch (Exception e) {
                        // 此处catch防止中途报错退出循环，所以此处不应该抛出异常，具体同步失败的场景由它获取的消息决定
                        logger.error("failed to execute SS2 synchronization.", e);
                    }
                    msg = this.ss2.receive(ImfConfUtil.getSs2ReceiveTimeout());
                    // receive失败返回null，连接中断返回""
                    if (StringUtils.equals(msg, "")) {
                        logger.info("connection broken, waiting for recovering on synchronization.");
                        // 如果连接中断,则等待连接恢复,恢复后方可进行下一条消息的接受
                        boolean recvFlag = false;
                        // Up to 120 tries, each a receive followed by a five-second sleep, so
                        // about ten minutes in all; even a message that arrives is held for those
                        // five seconds before it is processed.
                        for (int i = 0; i < 120; i++) {
                            try {
                                logger.info("try to dequeue ss2 message when connection broken for " + (i + 1) + " times.");
                                msg = this.ss2.receive(1l);
                                Thread.sleep(5000);
                                if (StringUtils.isNotEmpty(msg)) {
                                    recvFlag = true;
                                    break;
                                }
                            } catch (Exception e) {
                                logger.error("waiting for connection recovering on synchronization failed.", e);
                            }
                        }
                        if (!recvFlag) {
                            // 如果一直未接收成功,则停止同步操作
                            msg = null;
                            errorMsg = "synchronization failed, for waiting for connection recovering timeout.";
                            break;
                        }
                    }
                    if (this.isSS2End(msg)) {
                        syncFinished = true;
                    }
                }
                if (!syncFinished) {
                    logger.error(errorMsg);
                }
                return syncFinished;
            } else {
                logger.error("sync failed, for do not receive accept message: " + msg);
                return false;
            }
        } finally {
            this.setSynchronizing(false);
        }
    }

    /**
     * Validation throws before the listener is called, so sync's catch skips an invalid message.
     */
    private void resolveSyncMessage(String msg) throws ImfClientMessageValidationException {
        ImfXmlMessageValidator.validate(msg);
        this.ss2.getListener().handleMessage(msg);
    }

    /**
     * Plain, case-sensitive substring checks on the raw XML.
     */
    private boolean isSS2End(String msg) {
        return StringUtils.contains(msg, "<SubscriptionStatus>End</SubscriptionStatus>");
    }

    private boolean isSS2Accept(String msg) {
        return StringUtils.contains(msg, "<SubscriptionStatus>Accept</SubscriptionStatus>");
    }

    private boolean isExceptionMessage(String msg) {
        return StringUtils.contains(msg, "<SystemException>");
    }

    /**
     * Sends the subscription and checks the reply for Accept, then polls the heartbeat up to ten
     * times until it reports online; success needs both. The heartbeat is polled even when the
     * reply was not Accept, and validation or connection errors are logged and give false.
     */
    private boolean subscribeSucceed() {

        String response = null;
        boolean isAccept = false;
        try {
            this.ss1.sendManual(ImfMessageBuilder.buildSubscribeMessage(this.ss1.getServiceType()), ImfMessageType.subscription);
            response = this.ss1.receive(ImfMessageType.subscription.buildSelector());

            isAccept = this.isSS2Accept(response);
            // 最多尝试10次心跳,避免订阅应答后心跳状态未及时更新
            logger.debug("start to get hb status when get subscribe accept message.");
            boolean online = false;
            for (int i = 0; i < 10; i++) {
                online = this.ss1.getHbManager().tryHeartbeat() == ImfHeartbeatStatusEnum.online;
                if (online) {
                    break;
                }
            }
            return isAccept && online;
        } catch (ImfClientMessageValidationException e) {
            logger.error("subscription message validation failed.", e);
            return false;
        } catch (ImfClientConnectionException e) {
            logger.error("subscription failed.", e);
            return false;
        }
    }

    /**
     * unsubscribe xSS1 service.
     *
     * @return result
     */
    public synchronized boolean unSubscribe() throws ImfClientConnectionException {
        // The method holds the instance lock that sync takes for its check-and-set. An offline
        // heartbeat is treated as already unsubscribed, and true comes back without any request.
        ImfHeartbeatStatusEnum status = this.ss1.getHbManager().tryHeartbeat();
        // if the listener is offline, we do not send unSubscribe request
        // but set the ImfClientImpl and subscribed status
        if (status == ImfHeartbeatStatusEnum.offline) {
            this.ss1.setConnectionStatus(ImfHeartbeatStatusEnum.offline);
            this.setSubscribed(false);
            return true;
        }

        String response = null;
        try {
            this.ss1.sendManual(ImfMessageBuilder.buildUnSubscribeMessage(this.ss1.getServiceType()), ImfMessageType.unsubscription);
            response = this.ss1.receive(ImfMessageType.unsubscription.buildSelector());
            // No reply, or a reply other than Accept, leaves the status and the subscribed flag
            // unchanged.
            if (!this.isSS2Accept(response)) { return false; }
            logger.debug("unsubscribe service {} succeed.", this.ss1.getServiceType());
            // After Accept, ss1 is marked offline here, the same state the offline branch above
            // sets without sending a request.
            this.ss1.setConnectionStatus(ImfHeartbeatStatusEnum.offline);
            this.setSubscribed(false);
            return true;
        } catch (ImfClientMessageValidationException e) {
            logger.error("subscription message validation failed.", e);
            return false;
        } catch (ImfClientConnectionException e) {
            logger.error("subscription failed.", e);
            return false;
        }
    }

    private void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    private void setSynchronizing(boolean synchronizing) {
        this.synchronizing = synchronizing;
    }

}
