/*
 * Lets a caller run the xSS1 subscription and an xSS2 synchronization by hand, with one shared
 * instance per service type. Nothing runs in the background. subscribe and unSubscribe each send
 * one request and read one reply on ss1, and set its connection status on Accept. sync refuses to
 * start while ss1 reports online; it then reads ss2 messages in turn, passes each valid one to the
 * listener and counts them. The count replaces the zero placeholder in the End message before that
 * message reaches the listener.
 */
package com.caltelix.aviation.imf.client.subsystem;

import com.caltelix.aviation.imf.client.commons.ImfServiceType;
import com.caltelix.aviation.imf.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.imf.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.imf.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.imf.client.exception.ImfClientSsException;
import com.caltelix.aviation.imf.client.exception.ImfSynchronizationForbiddenException;
import com.caltelix.aviation.imf.client.heartbeat.ImfHeartbeatStatusEnum;
import com.caltelix.aviation.imf.client.message.ImfMessageBuilder;
import com.caltelix.aviation.imf.client.message.ImfMessageListener;
import com.caltelix.aviation.imf.client.message.ImfMessageType;
import com.caltelix.aviation.imf.client.message.ImfXmlMessageValidator;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this is a kind of manual client for ImfSS.
 *
 */
public class ImfSsManualClient {

    private static final Logger logger = LoggerFactory.getLogger(ImfSsManualClient.class);

    private ImfClientImpl ss1 = null;

    private ImfClientImpl ss2 = null;

    /**
     * Placeholder in the End message that sync replaces with its own count; only the first exact
     * occurrence is replaced, and an End message without it passes unchanged.
     */
    private static final String REPLACEMENT = "<SyncMessageCount>0</SyncMessageCount>";

    /**
     * One instance per service type, read and written only under the map's own lock in
     * getImfSsManualClient.
     */
    private static Map<ImfServiceType, ImfSsManualClient> container = new HashMap<ImfServiceType, ImfSsManualClient>();

    /**
     * get the ImfSsManualClient instance.
     * 
     * @param serviceType
     * @param messageListener
     * @return the ImfSsManualClient instance.
     * @throws ImfClientConnectionException
     * @throws ImfClientInvalidServiceTypeException
     */
    public static ImfSsManualClient getImfSsManualClient(ImfServiceType serviceType, ImfMessageListener messageListener)
            throws ImfClientConnectionException, ImfClientInvalidServiceTypeException {

        ImfSsManualClient client = null;
        synchronized (container) {
            // check under the lock only, to avoid producing 2 instances
            if (container.containsKey(serviceType)) {
                return container.get(serviceType);
            }
            // If the constructor throws, the map is unchanged; for a type already stored, the
            // passed listener is ignored.
            client = new ImfSsManualClient(serviceType, messageListener);
            container.put(serviceType, client);
        }
        return client;
    }

    private ImfSsManualClient(ImfServiceType serviceType, ImfMessageListener listener)
            throws ImfClientConnectionException, ImfClientInvalidServiceTypeException {

        if (!ImfServiceType.validSs(serviceType)) {
            logger.error("service is not avaliable!");
            throw new ImfClientInvalidServiceTypeException("Wrong service type, the input service type must be xss series.");
        }
        try {
            // Set on the one listener object that both clients receive, before either client is
            // built.
            listener.setSaveTimestamp(false);
            this.ss1 = new ImfClientImpl(serviceType.getSs1(), listener);
            this.ss2 = new ImfClientImpl(serviceType.getSs2(), listener);
        } catch (ImfClientConnectionException e) {
            logger.error("perform heartbeat failed!", e);
            // Logged and then rethrown, so the caller still sees the connection failure.
            throw e;
        }
    }

    /**
     * subscribe the xSS1 service.
     *
     * @return subscription result.
     * @throws ImfClientConnectionException
     */
    public boolean subscribe() throws ImfClientConnectionException {
        String response;
        try {
            // No heartbeat check comes first: the request is always sent, and only an Accept reply
            // marks ss1 online.
            this.ss1.sendManual(ImfMessageBuilder.buildSubscribeMessage(this.ss1.getServiceType()), ImfMessageType.subscription);
            response = this.ss1.receive(ImfMessageType.subscription.buildSelector());
            if (this.subscribeSucceed(response)) {
                logger.debug("service " + this.ss1.getServiceType() + " subscribe succeed.");
                this.ss1.setConnectionStatus(ImfHeartbeatStatusEnum.online);
                return true;
            }
            return false;
        } catch (ImfClientMessageValidationException e) {
            logger.error("message validate failed!", e);
            return false;
        } catch (ImfClientConnectionException e) {
            logger.error("subscribe failed!", e);
            return false;
        }
    }

    public String connectionStatus() {
        return this.ss1.connectionStatus();
    }

    /**
     * Case-insensitive Accept check, used for both subscribe and unsubscribe replies, while the
     * isSS2Accept check that sync uses is case-sensitive.
     */
    private boolean subscribeSucceed(String msg) {
        return StringUtils.containsIgnoreCase(msg, "<SubscriptionStatus>Accept</SubscriptionStatus>");
    }

    /**
     * synchronize the xSS2 message.
     *
     * @throws ImfClientSsException
     * @throws ImfSynchronizationForbiddenException
     */
    public void sync() throws ImfSynchronizationForbiddenException, ImfClientSsException {
        this.sync(null);
    }

    /**
     * synchronize the xSS2 message.
     *
     * @param syncStartTime
     *            synchronize start time, which must less than now time.
     * @throws ImfClientSsException
     * @throws ImfSynchronizationForbiddenException
     */
    public void sync(Date syncStartTime) throws ImfSynchronizationForbiddenException, ImfClientSsException {
        this.sync(syncStartTime, null, null);
    }

    /**
     * synchronize the xSS2 message.
     *
     * @param flightPeriodStart
     *            flight period start time, which must be earlier than the flight period end time.
     * @param flightPeriodEnd
     *            flight period end time.
     * @throws ImfClientSsException
     * @throws ImfSynchronizationForbiddenException
     */
    public void sync(Date flightPeriodStart, Date flightPeriodEnd) throws ImfSynchronizationForbiddenException, ImfClientSsException {
        this.sync(null, flightPeriodStart, flightPeriodEnd);
    }

    /**
     * synchronize the xSS2 message.
     * 
     * @param syncStartTime
     * @param periodStart
     *            flight period start time, which must be earlier than the flight period end time.
     * @param periodEnd
     *            flight period end time.
     * @throws ImfSynchronizationForbiddenException
     * @throws ImfClientSsException
     */
    public void sync(Date syncStartTime, Date periodStart, Date periodEnd) throws ImfSynchronizationForbiddenException,
            ImfClientSsException {

        // Seconds are compared after truncation, so a start within the current second and equal
        // period ends both pass.
        if ((syncStartTime != null) && (DateUtils.truncatedCompareTo(new Date(), syncStartTime, Calendar.SECOND) < 0)) { throw new ImfClientSsException(
                "the syncStartTime must less than now time."); }
        if ((periodStart != null) && (periodEnd != null)
                && (DateUtils.truncatedCompareTo(periodEnd, periodStart, Calendar.SECOND) < 0)) { throw new ImfClientSsException(
                "the periodEnd must great than periodStart when calling the sync method."); }
        // Sync is forbidden while ss1 is online, so the caller must unSubscribe first; any other
        // status, null included, lets it go ahead.
        if (StringUtils.equalsIgnoreCase(this.connectionStatus(), ImfHeartbeatStatusEnum.online.name())) { throw new ImfSynchronizationForbiddenException(
                "Please unscribe " + this.ss1.getServiceType() + " service first."); }

        String msg = "";

        try {
            this.ss2.clear();
            // The manual request is sent even when all three times are null.
            this.ss2.send(ImfMessageBuilder.buildSyncRequestMessageForManual(this.ss2.getServiceType(), syncStartTime, periodStart, periodEnd));
            msg = this.ss2.receive();

        } catch (ImfClientConnectionException e) {
            logger.error("failed to execute SS2 synchronization.", e);
            throw new ImfClientSsException("failed to execute SS2 synchronization.", e);
        } catch (ImfClientMessageValidationException e) {
            logger.error("failed to execute SS2 synchronization.", e);
            throw new ImfClientSsException("failed to execute SS2 synchronization.", e);
        }

        // A reply other than Accept makes sync return with no exception and nothing passed to the
        // listener.
        if (this.isSS2Accept(msg)) {
            try {
                msg = this.ss2.receive();
            } catch (ImfClientConnectionException e) {
                logger.error("failed to execute SS2 synchronization.", e);
                throw new ImfClientSsException("failed to execute SS2 synchronization.", e);
            }

            int count = 0;

            // Ends on an empty or null receive, on End, or on a SystemException message; End and
            // exception messages are delivered and counted before the break.
            while (StringUtils.isNotEmpty(msg)) {
                try {
                    this.resolveSyncMessage(msg);
                    // Runs only after validation succeeds, so an invalid message is neither
                    // delivered nor counted. Example: Start, three data messages, then End gives a
                    // count of 3, written into End before End is delivered.
                    count = this.countMessage(msg, count);
                    if (this.isSS2End(msg) || this.isExceptionMessage(msg)) {
                        break;
                    }
                } catch (ImfClientMessageValidationException e) {
                    logger.error("failed to execute SS2 synchronization.", e);
                }
                // receive the next message only when the loop goes on, filling the message count
                // into the end message
                try {
                    msg = this.ss2.receive();
                    if (this.isSS2End(msg)) {
                        // The count is written in as soon as End arrives, so the listener gets the
                        // rewritten text on the next pass.
                        msg = StringUtils.replaceOnce(msg, REPLACEMENT, "<SyncMessageCount>" + count + "</SyncMessageCount>");
                    }
                } catch (Exception e) {
                    logger.error("failed to execute SS2 synchronization.", e);
                    // A failed receive ends the loop through the isNotEmpty check.
                    msg = null;
                }
            }
        }
    }

    private void resolveSyncMessage(String msg) throws ImfClientMessageValidationException {

        ImfXmlMessageValidator.validate(msg);
        this.ss2.getListener().handleMessage(msg);

    }

    /**
     * Start and End markers are not counted; every other message adds one, a SystemException
     * message included.
     */
    private int countMessage(String msg, int count) {

        if (this.isSS2Start(msg) || this.isSS2End(msg)) {
            return count;
        } else {
            return ++count;
        }
    }

    /**
     * Case-sensitive substring checks on the raw XML.
     */
    private boolean isSS2Start(String msg) {
        return StringUtils.contains(msg, "<SubscriptionStatus>Start</SubscriptionStatus>");
    }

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
     * unSubscribe the xSS1 service.
     * 
     * @throws ImfClientConnectionException
     */
    public boolean unSubscribe() throws ImfClientConnectionException {

        String response;
        try {
            // The request is sent even when ss1 is already offline; only an Accept reply sets the
            // status to offline.
            this.ss1.sendManual(ImfMessageBuilder.buildUnSubscribeMessage(this.ss1.getServiceType()), ImfMessageType.unsubscription);
            response = this.ss1.receive(ImfMessageType.unsubscription.buildSelector());
            // No reply, or a reply other than Accept, returns false and leaves the connection
            // status as it was.
            if (!this.subscribeSucceed(response)) { return false; }
            logger.debug("unsubscribe service " + this.ss1.getServiceType() + " succeed.");
            this.ss1.setConnectionStatus(ImfHeartbeatStatusEnum.offline);
            return true;
        } catch (ImfClientMessageValidationException e) {
            logger.error("subscription message validation failed.", e);
            return false;
        } catch (ImfClientConnectionException e) {
            logger.error("subscription failed.", e);
            return false;
        }
    }
}
