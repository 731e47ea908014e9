/*
 * Keeps one caller-driven SS client per service type: ss1 exchanges subscribe and unsubscribe
 * requests, and ss2 runs synchronizations. No heartbeat or scheduled job runs; subscribe and
 * unSubscribe set ss1's status online or offline, and sync refuses to start while that status
 * reads online. sync sends a period request over ss2, hands each reply to ss2's listener, counts
 * the data messages and writes that count into the End message before the listener receives it.
 * The constructor turns off timestamp saving on the caller's listener before both clients are
 * built.
 */
package com.caltelix.aviation.esb.client.subsystem;

import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.esb.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.esb.client.exception.ImfClientSsException;
import com.caltelix.aviation.esb.client.exception.ImfSynchronizationForbiddenException;
import com.caltelix.aviation.esb.client.heartbeat.HeartbeatStatus;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;
import com.caltelix.aviation.esb.client.message.ImfMessageType;
import com.caltelix.aviation.esb.client.message.ImfMessageValidator;
import com.caltelix.aviation.esb.client.message.MessageBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImfSsManualClient {
    
    private ImfClientImpl ss1 = null;
    
    private ImfClientImpl ss2 = null;
    
    private static final Logger logger = LoggerFactory.getLogger(ImfSsManualClient.class);
    
    /**
     * The End message must contain exactly this text for the count to be written in; any other
     * count text is left as it is.
     */
    private static final String REPLACEMENT = "<SyncMessageCount>0</SyncMessageCount>";
    
    /**
     * One instance per service type; every access locks the map itself.
     */
    private static Map<ImfServiceType, ImfSsManualClient> container =
            new HashMap<ImfServiceType, ImfSsManualClient>();
    
    /**
     * Later calls for a cached type return the existing client and ignore their messageListener.
     */
    public static ImfSsManualClient getImfSsManualClient(ImfServiceType serviceType,
            ImfMessageListener messageListener) throws ImfClientConnectionException,
            ImfClientInvalidServiceTypeException {
        
        ImfSsManualClient client = null;
        synchronized (container) {
            if (container.containsKey(serviceType)) {
                return container.get(serviceType);
            }
            client = new ImfSsManualClient(serviceType, messageListener);
            container.put(serviceType, client);
        }
        return client;
    }
    
    /**
     * A non-SS service type, or a client that fails to build, reaches the caller, so no half-built
     * instance is cached.
     */
    private ImfSsManualClient(ImfServiceType serviceType, ImfMessageListener listener)
            throws ImfClientConnectionException, ImfClientInvalidServiceTypeException {
        
        if (!ImfServiceType.isSsSeries(serviceType)) {
            throw new ImfClientInvalidServiceTypeException(
                    "Wrong service type, the input service type must be xss series.");
        }

        try {
        	// Changes the caller's listener object even when building a client then fails.
        	listener.setSaveTimestamp(false);
            ss1 = new ImfClientImpl(serviceType.getSs1Type(), listener);
            ss2 = new ImfClientImpl(serviceType.getSs2Type(), listener);
        } catch (ImfClientConnectionException e) {
            logger.error("perform heartbeat failed!", e);
            throw e;
        }
    }
    
    /**
     * On an Accept reply ss1 is marked online, which makes sync throw
     * ImfSynchronizationForbiddenException until unSubscribe succeeds. Either exception is logged
     * and gives false.
     */
    public boolean subscribe() throws ImfClientConnectionException {
        String response = null;
        
        try {
            ss1.sendManual(MessageBuilder.buildSubscribeRequest(ss1.getServiceType()),
                    ImfMessageType.subscription);
            response = ss1.receive(ImfMessageType.subscription.getTimeout());
            if (!subscribeSucceed(response)) {
                return false;
            }
            
            logger.debug("service " + ss1.getServiceType() + " subscribe succeed.");
            ss1.setConnectionStatus(HeartbeatStatus.online);
            return true;
            
        } catch (ImfClientMessageValidationException e) {
            logger.error("message validate failed!", e);
        } catch (ImfClientConnectionException e) {
            logger.error("subscribe failed!", e);
        }
        return false;
    }
    
    public String connectionStatus() {
        return ss1.connectionStatus();
    }
    
    /**
     * Matches Accept ignoring case, for both subscribe and unsubscribe replies; a null reply gives
     * false.
     */
    private boolean subscribeSucceed(String msg) {
        return StringUtils.containsIgnoreCase(msg, "<SubscriptionStatus>Accept</SubscriptionStatus>");
    }
    
    public void sync() throws ImfSynchronizationForbiddenException,
            ImfClientSsException {
        // Unlike the auto client, an all-null call still builds a period request rather than a
        // full-sync one.
        sync(null);
    }
    
    public void sync(Date syncStartTime) throws ImfSynchronizationForbiddenException,
            ImfClientSsException {
        sync(syncStartTime, null, null);
    }
    
    public void sync(Date flightPeriodStart, Date flightPeriodEnd)
            throws ImfSynchronizationForbiddenException, ImfClientSsException {
        sync(null, flightPeriodStart, flightPeriodEnd);
    }
    
    /**
     * 
     * @param syncStartTime
     *            time to start synchronize flight information. If not null, it
     *            must less than now.
     * @param periodStart
     *            start time of period to query historical flight information.
     *            If not null, it must less than periodEnd.
     * @param periodEnd
     *            end time of period to query historical flight information. If
     *            not null, it must great than periodStart.
     * @throws ImfSynchronizationForbiddenException
     *            if the service is still subscribed
     * @throws ImfClientSsException
     *            if the given times are invalid
     */
    public void sync(Date syncStartTime, Date periodStart, Date periodEnd)
            throws ImfSynchronizationForbiddenException, ImfClientSsException {
        
        // Times are cut to the second, so a start in the current second passes the check.
        if (syncStartTime != null
                && DateUtils.truncatedCompareTo(new Date(), syncStartTime,
                        Calendar.SECOND) < 0) {
            throw new ImfClientSsException("the syncStartTime must less than now time.");
        }
        
        if (periodStart != null && periodEnd != null
                && DateUtils.truncatedCompareTo(periodEnd, periodStart,
                        Calendar.SECOND) < 0) {
            throw new ImfClientSsException(
                    "the periodEnd must great than periodStart when calling the sync method.");
        }
        
        // Checked after the time arguments, so invalid times raise ImfClientSsException even while
        // the service is online.
        if (StringUtils.equalsIgnoreCase(connectionStatus(), HeartbeatStatus.online.name())) {
            throw new ImfSynchronizationForbiddenException("Please unscribe "
                    + ss1.getServiceType() + " service first.");
        }
        
        String msg = "";
        
        try {
            ss2.clear(); 
        	// Clears ss2, then sends and receives without a timeout argument; either failure is
        	// rethrown as ImfClientSsException.
        	ss2.send(MessageBuilder.buildPeriodSyncRequest(ss2.getServiceType(), syncStartTime, periodStart, periodEnd));
            msg = ss2.receive();
        } catch (ImfClientConnectionException e) {
            logger.error("failed to execute SS2 synchronization.", e);
            throw new ImfClientSsException("failed to execute SS2 synchronization.", e);
        } catch (ImfClientMessageValidationException e) {
            logger.error("failed to execute SS2 synchronization.", e);
            throw new ImfClientSsException("failed to execute SS2 synchronization.", e);
        }
        
        // A reply without Accept returns quietly, with no log and no exception.
        if (isSS2Accept(msg)) {
            int count = 0;
            
            try {
                msg = ss2.receive();
            } catch (ImfClientConnectionException e) {
                logger.error("failed to execute SS2 synchronization.", e);
                throw new ImfClientSsException("failed to execute SS2 synchronization.", e);
            }
            
            // Stops on a null or empty message, on the End, or on a SystemException message; each
            // of these is handed to the listener before the stop.
            while (StringUtils.isNotEmpty(msg)) {
                try {
                    resolveSyncMessage(msg);
                    
                    // Only messages that passed validation are counted. A Start, three data
                    // messages and an End give a count of 3, and a SystemException message would
                    // also be counted.
                    count = countMessage(msg, count);
                    
                    if (isSS2End(msg) || isExceptionMessage(msg)) {
                        break;
                    }
                } catch (ImfClientMessageValidationException e) {
                    logger.error("failed to execute SS2 synchronization.", e);
                }
                // The next message is read only while the loop goes on, not after its break.
                try {
                    msg = ss2.receive();
                    // put the number of received data messages into the end message
                    if (isSS2End(msg)) {
                        // The rewrite happens before the End reaches resolveSyncMessage, so the
                        // listener sees the count, for example
                        // <SyncMessageCount>3</SyncMessageCount> after three data messages.
                        msg = StringUtils.replaceOnce(msg, REPLACEMENT,
                                "<SyncMessageCount>" + count + "</SyncMessageCount>");
                    }
                } catch (Exception e) {
                    // Any receive failure ends the loop by leaving msg null.
                    logger.error("failed to execute SS2 synchronization.", e);
                    msg = null;
                }
            }
        }
    }
    
    private void resolveSyncMessage(String msg)
            throws ImfClientMessageValidationException {
        // A validation failure propagates, so the listener only gets messages that passed
        // validation.
        ImfMessageValidator.validate(msg);
        ss2.getListener().handleMessage(msg);
    }
    
    private int countMessage(String msg, int count) {
        // Everything except the Start and End markers counts as a data message.
        if (!isSS2Start(msg) && !isSS2End(msg)) {
            count++;
        }
        
        return count;
    }
    
    private boolean isSS2Start(String msg) {
        return StringUtils.contains(msg,
                "<SubscriptionStatus>Start</SubscriptionStatus>");
    }
    
    private boolean isSS2End(String msg) {
        return StringUtils.contains(msg,
                "<SubscriptionStatus>End</SubscriptionStatus>");
    }
    
    private boolean isSS2Accept(String msg) {
        return StringUtils.contains(msg, "<SubscriptionStatus>Accept</SubscriptionStatus>");
    }
    
    private boolean isExceptionMessage(String msg) {
        return StringUtils.contains(msg, "<SystemException>");
    }
    
    /**
     * Only an Accept reply counts as success and sets the status offline, which lets sync run.
     */
    public boolean unSubscribe() throws ImfClientConnectionException {
        String response = null;
        
        try {
            ss1.sendManual(MessageBuilder.buildUnsubscribeRequest(ss1.getServiceType()),
                    ImfMessageType.unsubscription);
            response = ss1.receive(ImfMessageType.unsubscription.getTimeout());
            // A null or rejected reply leaves ss1's status as it was, so sync stays refused if it
            // read online.
            if (!subscribeSucceed(response)) {
                return false;
            }
            
            logger.debug("unsubscribe service " + ss1.getServiceType() + " succeed.");
            ss1.setConnectionStatus(HeartbeatStatus.offline);
            return true;
        } catch (ImfClientMessageValidationException e) {
            logger.error("subscription message validation failed.", e);
        } catch (ImfClientConnectionException e) {
            logger.error("subscription failed.", e);
        }
        
        return false;
    }
}
