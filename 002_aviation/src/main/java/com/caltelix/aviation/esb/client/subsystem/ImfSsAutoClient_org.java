/*
 * Keeps one self-healing subscription per SS service type, built on two clients: ss1 carries the
 * subscribe and unsubscribe exchange and the heartbeat, and ss2 carries synchronization requests
 * and their replies. When ss1's heartbeat reports offline, subscribe stops the heartbeats, tears
 * down ss1's listener, sends a subscribe request and runs a full sync over ss2; only then does it
 * reopen ss1's listener and restart its heartbeat. A scheduled job repeats subscribe whenever the
 * instance counts as subscribed but ss1 reads offline. The volatile flags subscribed and
 * synchronizing are shared across caller threads, that job and ss1's reconnection callback, and
 * synchronizing also rejects overlapping sync calls.
 */
package com.caltelix.aviation.esb.client.subsystem;

import com.caltelix.aviation.esb.client.commons.EsbConfig;
import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.connector.ReconnectionListener;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.esb.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.esb.client.exception.ImfClientSsException;
import com.caltelix.aviation.esb.client.heartbeat.HeartbeatStatus;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;
import com.caltelix.aviation.esb.client.message.ImfMessageType;
import com.caltelix.aviation.esb.client.message.ImfMessageValidator;
import com.caltelix.aviation.esb.client.message.MessageBuilder;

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
 * Instances come only from getImfSsAutoClient, since the constructor is private.
 */
public class ImfSsAutoClient_org {
    
    private ImfClientImpl ss1 = null;
    
    /**
     * Initial delay, in seconds, before the first run of the resubscribe job.
     */
    private static int DELAY = 1; // auto resubscribe job delay
    
    private ImfClientImpl ss2 = null;
    
    /**
     * Written by subscribe and unSubscribe on the caller's thread and read by the scheduled job,
     * so it is volatile.
     */
    private volatile boolean subscribed = false;
    
    /**
     * True only inside sync's try block; the reconnection callback reads it on the connector's
     * thread.
     */
    private volatile boolean synchronizing = false;
    
    private ScheduledThreadPoolExecutor exec = null;
    
    private static final Logger logger = LoggerFactory.getLogger(ImfSsAutoClient_org.class);
    
    /**
     * One instance per service type; every access locks the map itself.
     */
    private static Map<ImfServiceType, ImfSsAutoClient_org> container = new HashMap<ImfServiceType, ImfSsAutoClient_org>();
    
    /**
     * Attached only to ss1's connector; it restarts ss1's listener unless a sync is running, and
     * it logs any exception instead of passing it to the connector.
     */
    private ReconnectionListener reconnectionListener = new ReconnectionListener() {
        
        @Override
        public void onReconnection() {
            String st = ss1.getServiceType().name();
            logger.debug("start to deal with " + st + " service on connection recovers.");
            try {
                if (!synchronizing) {
                    ss1.restartListener();
                }
            } catch (Exception e) {
                logger.error("error occured when doing connection recovering.", e);
            }
        }
    };
    
    /**
     * The first call for a service type builds and caches the client; later calls return the
     * cached one and ignore their messageListener. A constructor exception propagates before the
     * put, so nothing is cached for that type.
     */
    public static ImfSsAutoClient_org getImfSsAutoClient(ImfServiceType serviceType,
        ImfMessageListener messageListener) throws ImfClientConnectionException,
        ImfClientInvalidServiceTypeException {
        
        ImfSsAutoClient_org client = null;
        synchronized (container) {
            if (container.containsKey(serviceType)) {
                return container.get(serviceType);
            }
            client = new ImfSsAutoClient_org(serviceType, messageListener);
            container.put(serviceType, client);
        }
        return client;
    }
    
    /**
     * Reports the status that subscribe's sync and unSubscribe set on ss1.
     */
    public String connectionStatus() {
        return ss1.connectionStatus();
    }
    
    private ImfSsAutoClient_org(ImfServiceType serviceType, ImfMessageListener listener)
        throws ImfClientConnectionException, ImfClientInvalidServiceTypeException {
        
        // Rejects non-SS types before any client or executor is created.
        if (!ImfServiceType.isSsSeries(serviceType)) {
            throw new ImfClientInvalidServiceTypeException(
                "Wrong service type, input service type must be xss series.");
        }
        
        ss1 = new ImfClientImpl(serviceType.getSs1Type(), listener);
        ss1.getOutConnector().setReconnectionListener(reconnectionListener);
        
        ss2 = new ImfClientImpl(serviceType.getSs2Type(), listener);
        // Only ss1's reconnection triggers a listener restart; ss2's connector gets none.
        ss2.getOutConnector().setReconnectionListener(null); // unset reconnection listener
                                               // for ss2 connector
        
        exec = new ScheduledThreadPoolExecutor(10,
            new ThreadPoolExecutor.DiscardOldestPolicy());
        // Every instance starts its resubscribe check as soon as it is built.
        resubscribeWhenOffline();
    }
    
    /**
     * The flag is cleared first, so the scheduled job skips this instance until the outcome is
     * known. Timeout returns false and leaves it cleared, while online returns true without
     * sending anything. For offline with an Accept reply, ss1 online within ten heartbeat tries
     * and an End from ss2, afterSynced sets subscribed and true is returned. Any other offline
     * outcome throws or returns false, and the finally block unsubscribes.
     */
    public boolean subscribe() throws ImfClientConnectionException, ImfClientSsException {
        setSubscribed(false);
        HeartbeatStatus hbStatus = ss1.tryHeartbeat();
        switch (hbStatus) {
            case timeout:
                logger.error("The connection status is timeout when doing the subscription.");
                return false;
            case online:
                setSubscribed(true);
                return true;
            case offline:
                try {
                    // Both heartbeats stop before the exchange; afterSynced restarts only ss1's.
                    ss1.stopHeartBeat();
                    ss2.stopHeartBeat();
                    
                    // Torn down before subscribeSucceed reads the reply with ss1.receive;
                    // afterSynced or the finally block opens it again.
                    ss1.destroyListener();
                    
                    if (subscribeSucceed()) {
                        if (sync()) {
                            afterSynced();
                        } else {
                            throw new ImfClientSsException(
                                "subscription failed, for ss2 sync failed");
                        }
                    } else {
                        throw new ImfClientSsException("subscription failed, for ss1 subscribe failed");
                    }
                    
                    // False here only when afterSynced failed to open ss1's listener, which leaves
                    // the flag cleared.
                    return this.subscribed;
                } finally {
                    // Also runs when an exception is thrown, so a failed subscription always ends
                    // with an unsubscribe attempt.
                    if (!subscribed) {
                        unSubscribe();
                    }
                    
                    // Reopens the listener when afterSynced never ran or failed to open it.
                    if (ss1.listenerDestroyed()) {
                        ss1.receiveWithListener();
                    }
                }
        }
        
        // Reached only for a status with no case above.
        return false;
    }
    
    private void resubscribeWhenOffline() {
        
        // Runs DELAY seconds after construction, then every two heartbeat intervals; an interval
        // of 30 gives a check every 60 seconds. It acts only when subscribed is true and ss1's
        // status equals "offline", ignoring case.
        exec.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                String status = ss1.connectionStatus();
                logger.warn("service " + ss1.getServiceType().name()
                    + " has been subscribed? " + subscribed);
                logger.warn("check " + ss1.getServiceType().name() + " heartbeat status, "
                    + status);
                
                if (subscribed
                    && StringUtils.equalsIgnoreCase(status,
                        HeartbeatStatus.offline.name())) {
                    try {
                        logger.warn("start to resubscribe when heartbeat offline.");
                        // subscribe clears the flag on entry; putting it back after a failure
                        // keeps the job retrying on its next run.
                        if (!subscribe()) {
                            setSubscribed(true); // restore the subscribed flag
                        }
                    } catch (Exception e) {
                        logger.error("resubscribe when offline failed.", e);
                        setSubscribed(true); // restore the subscribed flag
                    }
                }
            }
        }, DELAY, EsbConfig.getHeartbeatInterval() * 2, TimeUnit.SECONDS);
    }
    
    /**
     * The listener opens before the flag is set and the heartbeat starts, so a connection failure
     * here leaves subscribed false, and subscribe's finally block then unsubscribes.
     */
    private void afterSynced() {
        try {
            ss1.receiveWithListener();
            setSubscribed(true);
            ss1.startHeartBeat(false);
            logger.debug("service {} subscribe succeed.", ss1.getServiceType());
        } catch (ImfClientConnectionException e) {
            logger.error("open ss1 listener after ss2 failed", e);
        }
    }
    
    /**
     * All times null, which selects the full-sync request.
     */
    private boolean sync() throws ImfClientSsException {
        return sync(null);
    }
    
    public boolean sync(Date syncStartTime) throws ImfClientSsException {
        return sync(syncStartTime, null, null);
    }
    
    public boolean sync(Date flightPeriodStart, Date flightPeriodEnd)
        throws ImfClientSsException {
        return sync(null, flightPeriodStart, flightPeriodEnd);
    }
    
    /**
     * 
     * @param syncStartTime
     *            time to start synchronize flight information. If not null, it must
     *            less than now.
     * @param periodStart
     *            start time of period to query historical flight information. If not
     *            null, it must less than periodEnd.
     * @param periodEnd
     *            end time of period to query historical flight information. If not
     *            null, it must greater than periodStart.
     * @return true if the end message of the synchronization was received
     * @throws ImfClientSsException
     *            if the given times are invalid or a synchronization is already running
     */
    public boolean sync(Date syncStartTime, Date periodStart, Date periodEnd)
        throws ImfClientSsException {
        
        // Checked and set in one step, before the try, so a rejected call leaves the running
        // sync's flag alone. Every exit from the try, the argument exceptions included, clears it.
        synchronized (this) {
            if (synchronizing) {
                throw new ImfClientSsException(
                    "Synchronizing is processing, pls try again later.");
            }
            setSynchronizing(true);
        }
        try {
            
            // Both times are cut to the second, so a start in the current second passes: now
            // 10:00:00.900 and start 10:00:00.100 compare equal.
            if (syncStartTime != null
                && DateUtils.truncatedCompareTo(new Date(), syncStartTime, Calendar.SECOND) < 0) {
                throw new ImfClientSsException(
                    "the syncStartTime must less than now time.");
            }
            
            // Equal seconds pass, and the check is skipped when either end of the period is null.
            if (periodStart != null
                && periodEnd != null
                && DateUtils.truncatedCompareTo(periodEnd, periodStart,
                    Calendar.SECOND) < 0) {
                throw new ImfClientSsException(
                    "the periodEnd must greater than periodStart when calling the sync method.");
            }
            
            String msg = null;
            try {
                String request = null;
                // With all times null, a full-sync request is built from ss1's type; any given
                // time selects a period request for ss2's type.
                if (syncStartTime == null && periodStart == null && periodEnd == null) {
                    request = MessageBuilder.buildFullSyncRequest(ss1.getServiceType());
                } else {
                    request = MessageBuilder.buildPeriodSyncRequest(ss2.getServiceType(),
                                    syncStartTime, periodStart, periodEnd);
                }
                
                logger.debug("@@@@@@@start to clear ss2 messages before sending the request,please wait...");
                // Cleared just before the send, so messages left on ss2 are not read as the reply
                // to this request.
                ss2.clear();
                logger.debug("@@@@@@@clear ss2 messages before sending the request done.");
                ss2.sendManual(request, ImfMessageType.ss2accept);
                msg = ss2.receive(ImfMessageType.ss2accept.getTimeout());
            } catch (Exception e) {
                logger.error("failed to execute SS2 synchronization.", e);
                return false;
            }
            
            if (isSS2Accept(msg)) {
                msg = ss2.receive(EsbConfig.getSs2ReceiveTimeout());
                // An End right after the Accept (nothing to synchronize) finishes the sync too.
                boolean syncFinished = isSS2End(msg);
                if (syncFinished) {
                    ss1.setConnectionStatus(HeartbeatStatus.online);
                }
                String errorMsg = "sync failed, for did not receive end message.";
                // Runs until a receive gives null or a break; a SystemException message, the End,
                // or a failed wait for reconnection leaves it.
                while (msg != null) {
                    // A SystemException message is not handed to the listener, and syncFinished
                    // stays false unless an End was already read.
                    if (isExceptionMessage(msg)) {
                        break;
    
                    } else {
                    
                        try {
                            resolveSyncMessage(msg);
                            // syncFinished is set only after the end message is read, so this break
                            // follows its handling in the next pass.
                            if (syncFinished) {
                                break;
                            }
                        } catch (Exception e) {
                            logger.error("failed to execute SS2 synchronization.", e);
                        }
    
                        msg = ss2.receive(EsbConfig.getSs2ReceiveTimeout());
                        // an empty message means the connection is broken
                        if (StringUtils.equals(msg, "")) {
                            logger.info("connection broken, waiting for recovering on synchronization.");
                            boolean recvFlag = false;
                            // Up to 120 tries, each sleeping 5000 ms after its receive, so the
                            // sleeps alone add up to 600 seconds. The sleep comes before the
                            // check, so even a try that gets a message waits once.
                            for (int i = 0; i < 120; i++) {
                                try {
                                    logger.info("try to dequeue ss2 message when connection broken for "
                                        + (i + 1) + " times.");
                                    msg = ss2.receive(1);

                                    Thread.sleep(5000);
                                    if (StringUtils.isNotEmpty(msg)) {
                                        recvFlag = true;
                                        break;
                                    }
                                } catch (Exception e) {
                                    logger.error("waiting for connection recovering on synchronization failed.",
                                        e);
                                }
                            }
    
                            // No message in all 120 tries: the loop ends and false is returned
                            // with the timeout message.
                            if (!recvFlag) {
                                msg = null;
                                errorMsg = "synchronization failed, for waiting for connection recovering timeout.";
                                break;
                            }
    
                        }
                        // Checked as soon as the message is read; the message itself is handled at
                        // the top of the next pass.
                        if (isSS2End(msg)) {
                            syncFinished = true;
                            ss1.setConnectionStatus(HeartbeatStatus.online);
                            logger.debug("$$$$$$$$$$$$synchronize historical flight ss2 data success!");
                        }
                    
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
            setSynchronizing(false);
        }
    }
    
    private void resolveSyncMessage(String msg)
        throws ImfClientMessageValidationException {
        // A validation failure propagates, so the listener never gets a message that failed
        // validation.
        ImfMessageValidator.validate(msg);
        ss2.getListener().handleMessage(msg);
    }

    private boolean isSS2End(String msg) {
        // StringUtils.contains returns false for null, so a null reply is never taken as End.
        return StringUtils.contains(msg,
            "<SubscriptionStatus>End</SubscriptionStatus>");
    }
    
    private boolean isSS2Accept(String msg) {
        return StringUtils.contains(msg, "<SubscriptionStatus>Accept</SubscriptionStatus>");
    }
    
    private boolean isExceptionMessage(String msg) {
        return StringUtils.contains(msg,
            "<SystemException>");
    }
    
    /**
     * The subscribe reply must carry the Accept tag, and ss1's heartbeat must read online within
     * ten immediate tries. An online heartbeat with a non-Accept reply still gives false, and
     * either exception is logged and gives false.
     */
    private boolean subscribeSucceed() {
        String response = null;
        boolean isAccept = false;
        boolean online = false;
        try {
            ss1.sendManual(MessageBuilder.buildSubscribeRequest(ss1.getServiceType()),
                ImfMessageType.subscription);
            response = ss1.receive(ImfMessageType.subscription.getTimeout());
            isAccept = isSS2Accept(response);
            
            logger.debug("start to get hb status when get subscribe accept message.");
            for (int i = 0; i < 10; i++) {
                online = ss1.getHbManager().tryHeartbeat() == HeartbeatStatus.online;
                if (online) {
                    return isAccept && online;
                }
            }
            
        } catch (ImfClientMessageValidationException e) {
            logger.error("subscription message validation failed.", e);
        } catch (ImfClientConnectionException e) {
            logger.error("subscription failed.", e);
        }
        return false;
    }
    
    /**
     * Shares this instance's monitor with sync's check-and-set block. If the heartbeat reads
     * offline, no request is sent: ss1 is marked offline, subscribed is cleared and true is
     * returned.
     */
    public synchronized boolean unSubscribe() throws ImfClientConnectionException {
        HeartbeatStatus status = ss1.getHbManager().tryHeartbeat();
        if (status == HeartbeatStatus.offline) {
            ss1.setConnectionStatus(HeartbeatStatus.offline);
            setSubscribed(false);
            return true;
        }
        
        try {
            ss1.sendManual(MessageBuilder.buildUnsubscribeRequest(ss1.getServiceType()),
                ImfMessageType.unsubscription);
            String response = ss1.receive(ImfMessageType.unsubscription.getTimeout());
            // Any non-null reply counts as success; null returns false and leaves the subscribed
            // flag and ss1's status unchanged.
            if (response == null) {
                return false;
            }
            logger.debug("unsubscribe service {} succeed.", ss1.getServiceType());
            ss1.setConnectionStatus(HeartbeatStatus.offline);
            
            setSubscribed(false);
            
            return true;
            
        } catch (ImfClientMessageValidationException e) {
            logger.error("subscription message validation failed.", e);

        } catch (ImfClientConnectionException e) {
            logger.error("subscription failed.", e);
        }
        
        return false;
    }
    
    private void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }
    
    private void setSynchronizing(boolean synchronizing) {
        this.synchronizing = synchronizing;
    }
}
