/*
 * Connects a client to one IMF service over two point-to-point connectors: validated messages are
 * produced onto an inbound queue, and replies are read from an outbound queue either on demand or
 * through a listener. Both queue names are derived from the service type when the object is built.
 * For service types configured for heartbeats, the constructor shares a bounded queue between the
 * listener and the heartbeat manager, sends one heartbeat and starts the listener. A reconnection
 * callback on the outbound connector re-runs restartListener, and consumerStopped tells that
 * method whether the consumer must be rebuilt first.
 */
package com.caltelix.aviation.imf.client.subsystem;

import com.caltelix.aviation.imf.client.commons.ImfConfUtil;
import com.caltelix.aviation.imf.client.commons.ImfServiceType;
import com.caltelix.aviation.imf.client.connector.ImfReconnectionListener;
import com.caltelix.aviation.imf.client.connector.JmsConnectorType;
import com.caltelix.aviation.imf.client.connector.JmsP2pConnector;
import com.caltelix.aviation.imf.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.imf.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.imf.client.heartbeat.ImfHeartbeatManager;
import com.caltelix.aviation.imf.client.heartbeat.ImfHeartbeatStatus;
import com.caltelix.aviation.imf.client.heartbeat.ImfHeartbeatStatusEnum;
import com.caltelix.aviation.imf.client.message.ImfMessageListener;
import com.caltelix.aviation.imf.client.message.ImfMessageType;
import com.caltelix.aviation.imf.client.message.ImfXmlMessageValidator;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImfClientImpl implements ImfClient {


    private JmsP2pConnector inConnector = null;
    private JmsP2pConnector outConnector = null;
    private ImfServiceType serviceType = null;
    private ImfMessageListener listener = null;
    private ImfHeartbeatManager hbManager = null;


    /**
     * Holds at most 10 entries and is created only when heartbeats are enabled, otherwise it stays
     * null; the same instance is handed to both the listener and the heartbeat manager.
     */
    private BlockingQueue<ImfHeartbeatStatusEnum> timeoutWatcher = null;

    /**
     * Always set in the constructor; it is volatile so status writes made on other threads are
     * visible to connectionStatus().
     */
    private volatile ImfHeartbeatStatus connectionStatus = null;
    private static final Logger logger = LoggerFactory.getLogger(ImfClientImpl.class);


    // current state of message listener. true-stopped false-running
    private AtomicBoolean consumerStopped = new AtomicBoolean(false);

    static {
        // disable IBM MQ client logging
        System.setProperty("com.ibm.msg.client.commonservices.log.status", "OFF");
    }

    /**
     * Connection exceptions from building either connector propagate out of the constructor.
     */
    ImfClientImpl(ImfServiceType serviceType, ImfMessageListener listener) throws ImfClientConnectionException {

        String inQName = JmsConnectorType.QProducer.getServiceDestination(serviceType);
        inConnector = new JmsP2pConnector(inQName, JmsConnectorType.QProducer);


        //get the out queue's destination according to service type name.
        String outQName = JmsConnectorType.QConsumer.getServiceDestination(serviceType);
        // The reconnectionListener field is declared at the end of the class, but field
        // initializers run before the constructor body, so it is already non-null when it is
        // registered here.
        outConnector = new JmsP2pConnector(outQName, JmsConnectorType.QConsumer);
        //restart the listener after reconnection
        outConnector.setReconnectionListener(reconnectionListener);
        connectionStatus = new ImfHeartbeatStatus();


        this.serviceType = serviceType;
        this.listener = listener;


        // Matches on the enum constant's name, so a service whose name appears in the configured
        // list gets heartbeats.
        boolean enableHeartbeat = ImfConfUtil.getServicesHavingHeartBeat().contains(serviceType.name());

        if (enableHeartbeat) {
            timeoutWatcher = new ArrayBlockingQueue<>(10);
            // The listener gets the watcher before the manager is built with that same queue.
            listener.setWatcher(timeoutWatcher);

            // After one immediate heartbeat the listener is started here; without heartbeat
            // configuration no listener runs until receiveWithListener or
            // startListenerForSubscribe is called.
            hbManager = new ImfHeartbeatManager(inConnector, outConnector, timeoutWatcher, serviceType);
            //send one heartbeat when new imf client created.
            hbManager.heartbeat(connectionStatus);
            receiveWithListener();
        }

    }


    @Override
    public String connectionStatus() {
        return connectionStatus.getStatus();
    }

    public void setConnectionStatus(ImfHeartbeatStatusEnum status) {
        // Stored as the enum constant's name, the same form connectionStatus() returns.
        connectionStatus.setStatus(status.name());
    }

    @Override
    public void send(String message) throws ImfClientConnectionException, ImfClientMessageValidationException {
        // Validation runs before produce, so a message that fails it throws and nothing is sent.
        ImfXmlMessageValidator.validate(message);
        inConnector.produce(message);
    }

    @Override
    public void send(String message, ImfMessageType msgType) throws ImfClientConnectionException,
            ImfClientMessageValidationException {
        ImfXmlMessageValidator.validate(message);
        inConnector.produce(message, msgType, false);
    }


    public void sendManual(String message, ImfMessageType msgType) throws ImfClientConnectionException,
            ImfClientMessageValidationException{
        ImfXmlMessageValidator.validate(message);
        // Differs from send(message, msgType) only by passing true instead of false as the last
        // argument to produce.
        inConnector.produce(message, msgType, true);
    }

    public boolean hbRunning(){
        // hbManager is null when heartbeats are not configured for the service.
        if(hbManager == null){
            return false;
        }
         return hbManager.isRunning();
    }

    @Override
    public void sendBatch(List<String> messages) throws ImfClientConnectionException,
            ImfClientMessageValidationException {
        // A null or empty list returns without touching the connector.
        if (messages == null || messages.size() == 0) {
            return;
        }

        // Every message is validated before any is produced, so one invalid entry aborts the whole
        // batch with none sent; the batch always goes out as the business type.
        for (String msg : messages) {
            ImfXmlMessageValidator.validate(msg);
        }
        inConnector.produce(messages, ImfMessageType.business);
    }

    @Override
    public String receive() throws ImfClientConnectionException {
        return getOutConnector().consume();
    }

    @Override
    public String receive(long timeOut) {
        return getOutConnector().consume(timeOut);
    }

    @Override
    public String receive(String selector) {
        return getOutConnector().consume(selector);

    }

    @Override
    public void receiveWithListener() throws ImfClientConnectionException {
        restartListener();
    }


    public void clear() throws ImfClientConnectionException {
        getOutConnector().clear();
    }

    @Override
    public void heartbeat() {
        if (hbManager != null) {
            hbManager.heartbeat(connectionStatus);
        }
    }

    @Override
    public ImfHeartbeatStatusEnum tryHeartbeat() throws ImfClientConnectionException {
        // Returns null when no heartbeat manager exists; otherwise the returned status also
        // updates connectionStatus.
        ImfHeartbeatStatusEnum status = null;
        if (hbManager != null) {
            logger.debug("start to generate try heartbeat message.");
            status = hbManager.tryHeartbeat();
            connectionStatus.setStatus(status.name());
        }
        return status;
    }

    public void startListenerForSubscribe() throws ImfClientConnectionException {
        receiveWithListener();
    }

    public void destroyListener() {
        outConnector.destroyConsumer();
        // The flag is set so the next restartListener rebuilds the consumer before attaching the
        // listener.
        consumerStopped.set(true);
    }

    public boolean listenerDestroyed(){
        return consumerStopped.get();
    }

    public void restartListener() throws ImfClientConnectionException {
        //restart consumer, if consumer has been stopped.
        if(consumerStopped.get()){
            logger.debug("restart consumer if consumer has been stopped.");
            getOutConnector().restartConsumer();
        }
        
        logger.debug("begin to restart listener.");
        getOutConnector().consume(listener);
        consumerStopped.set(false);
    }

    JmsP2pConnector getInConnector() {
        return inConnector;
    }

    public void setInConnector(JmsP2pConnector inConnector) {
        this.inConnector = inConnector;
    }

    JmsP2pConnector getOutConnector() {
        return outConnector;
    }

    public void setOutConnector(JmsP2pConnector outConnector) {
        // Only replaces the reference; the reconnection listener registered in the constructor
        // stays on the previous outbound connector.
        this.outConnector = outConnector;
    }

    ImfServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(ImfServiceType serviceType) {
        this.serviceType = serviceType;
    }

    ImfMessageListener getListener() {
        return listener;
    }

    public void setListener(ImfMessageListener listener) {
        this.listener = listener;
    }


    ImfHeartbeatManager getHbManager() {
        return hbManager;
    }

    public void sethBManager(ImfHeartbeatManager hBManager) {
        this.hbManager = hBManager;
    }

    /**
     * Failures are caught and only logged, so an exception from restarting the listener never
     * reaches the connector that triggers the callback.
     */
    private ImfReconnectionListener reconnectionListener = new ImfReconnectionListener() {
        @Override
        public void onReconnection() {
            logger.debug("begin to restart listener.");
            try {
                restartListener();
            } catch (Exception e) {
                logger.error("restart listener failed.", e);
            }
        }
    };

}
