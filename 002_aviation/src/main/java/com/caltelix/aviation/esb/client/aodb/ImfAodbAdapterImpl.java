/*
 * Connects a service type to every configured host and routes outgoing messages to hosts by the
 * message's receiver. The constructor starts one thread per host, and each thread builds a
 * producer connector and a listening consumer connector, stores them in maps keyed by host index,
 * and may start a heartbeat; the constructor does not wait for these threads. Each send validates
 * first, then picks indexes by matching the receiver against the configured routes, and uses each
 * such index as a host index into the producer map. Sending to an index whose producer is not
 * stored yet fails with a connection exception.
 */
package com.caltelix.aviation.esb.client.aodb;

import com.caltelix.aviation.esb.client.commons.EsbConfig;
import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.connector.ConnectorType;
import com.caltelix.aviation.esb.client.connector.ImfConnector;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.esb.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.esb.client.heartbeat.ConnectionStatus;
import com.caltelix.aviation.esb.client.heartbeat.HeartbeatStatus;
import com.caltelix.aviation.esb.client.heartbeat.ImfHeartbeatManager;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;
import com.caltelix.aviation.esb.client.message.ImfMessageType;
import com.caltelix.aviation.esb.client.message.ImfMessageValidator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImfAodbAdapterImpl implements ImfAodbAdapter {
    /**
     * An entry appears only after its init thread has built the connector. It never appears if
     * that thread failed. The init threads of several hosts put into them at once.
     */
    private Map<Integer, ImfConnector> inConnectors = new ConcurrentHashMap<Integer, ImfConnector>();
    /**
     * Consumer connectors keyed by host index, filled by the same init threads after the producer
     * entry for that index.
     */
    private Map<Integer, ImfConnector> outConnectors = new ConcurrentHashMap<Integer, ImfConnector>();

    /**
     * One instance shared by the heartbeat managers of all hosts. It is assigned before any init
     * thread starts, so every thread sees it.
     */
    private ConnectionStatus connectionStatus = null;

	private static final Logger logger = LoggerFactory.getLogger(ImfAodbAdapterImpl.class);
    
	static {
        // Runs at class load, so the property is already set before any connector of this class is
        // built.
        System.setProperty("com.ibm.msg.client.commonservices.log.status","OFF");
    }
    
    public ImfAodbAdapterImpl(final ImfServiceType serviceType, final ImfMessageListener messageListener)
            throws ImfClientConnectionException, ImfClientInvalidServiceTypeException {
        // An invalid type throws here, before any thread is started.
        ImfMessageValidator.validateServiceType(serviceType);

        // Messages sent by this adapter go to the producer destination; the consumer destination
        // feeds the listener.
        final String inTopicName = ConnectorType.topicProducer.getServiceDestination(serviceType);
        final String outTopicName = ConnectorType.topicConsumer.getServiceDestination(serviceType);

        this.connectionStatus = new ConnectionStatus();
        
        logger.debug("<<<<===================>>>"+outTopicName);
        // one connector pair per configured host, each set up on its own thread
        for (int i = 0; i < EsbConfig.getHosts().size(); i++) {
            // The anonymous Runnable cannot capture i, which the loop changes, so each thread gets
            // its own copy of the host index.
            final int k = i;

            Thread connectorInit = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                    	
                    	logger.debug("<<<<===================>>>"+outTopicName);
                    	
                        // The producer is stored before the consumer is built, so sends to this
                        // host can work even if the consumer step fails later.
                        ImfConnector inConnector =
                                new ImfConnector(inTopicName, ConnectorType.topicProducer, EsbConfig.getHosts().get(k),
                                                 EsbConfig.getChannel(), EsbConfig.getPort(),
                                                 EsbConfig.getQueueManagers().get(k), EsbConfig.getSsid(),
                                                 EsbConfig.getUser());

                        inConnectors.put(k, inConnector);

                        // Each host gets its own listener copy made by serialization. A listener
                        // that can't be copied (deepCopy gives null) is used itself.
                        ImfMessageListener copy = (ImfMessageListener) deepCopy(messageListener);
                        final ImfMessageListener _messageListener = copy != null ? copy : messageListener;

                        ImfConnector outConnector =
                                new ImfConnector(outTopicName, ConnectorType.topicConsumer, EsbConfig.getHosts().get(k),
                                                 EsbConfig.getChannel(), EsbConfig.getPort(),
                                                 EsbConfig.getQueueManagers().get(k), EsbConfig.getSsid(),
                                                 EsbConfig.getUser(), _messageListener);

                        outConnectors.put(k, outConnector);

                        // Heartbeat is enabled only when the service type's enum name is in the
                        // configured list.
                        boolean enableHeartbeat = EsbConfig.getServicesWithHeartbeat().contains(serviceType.name());

                        if (enableHeartbeat) {
                            // A queue of capacity 10 connects the heartbeat manager to the
                            // listener; both get the same instance.
                            BlockingQueue<HeartbeatStatus> timeoutWatcher = new ArrayBlockingQueue<HeartbeatStatus>(10);
                            ImfHeartbeatManager hbManager =
                                    new ImfHeartbeatManager(inConnector, outConnector, timeoutWatcher, serviceType);
                            hbManager.heartbeat(connectionStatus);
                            _messageListener.setWatcher(timeoutWatcher);
                        }

                        // Listening starts last, so the listener already holds the watcher when
                        // heartbeat is enabled.
                        outConnector.listen(_messageListener);
                    } catch (Exception ex) {
                        // A failure ends only this host's thread. Entries stored before it stay:
                        // if the consumer fails, the producer for that index is still usable.
                        logger.error("create connection with imf failed!", ex);
                    }
                }
            });

            // Not joined, so the adapter can be returned and used before any connector exists.
            connectorInit.start();
        }
    }


    /*
     * (non-Javadoc)
     * 
     * @see
     * com.caltelix.aviation.esb.client.aodb.ImfAodbAdapter#send(java.lang.String
     * )
     */
    @Override
    public void send(String message) throws ImfClientMessageValidationException, ImfClientConnectionException {
        ImfMessageValidator.validate(message);

        // When no route matches, the list is empty and the message is dropped without an error.
        List<Integer> routerIndexes = findRouteIndexes(message);
        for (Integer i : routerIndexes) {
            // A host that is not ready throws here and stops the loop; hosts already sent to keep
            // the message. With routes 0 and 2 matched and host 2 not ready, host 0 gets it, then
            // the call throws.
            inConnector(i).send(message);
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.caltelix.aviation.esb.client.aodb.ImfAodbAdapter#sendWithProperty
     * (java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void sendWithProperty(String message, String key, String value) throws ImfClientMessageValidationException,
            ImfClientConnectionException {
        ImfMessageValidator.validate(message);

        List<Integer> routerIndexes = findRouteIndexes(message);
        for (Integer i : routerIndexes) {
            inConnector(i).sendWithProperty(message, key, value, false);
        }
    }


    /*
     * (non-Javadoc)
     * 
     * @see
     * com.caltelix.aviation.esb.client.aodb.ImfAodbAdapter#sendBatch(java.util
     * .List)
     */
    @Override
    public void sendBatch(List<String> messages) throws ImfClientMessageValidationException,
            ImfClientConnectionException {
        // A null or empty batch is a no-op, not an error.
        if (messages == null || messages.size() == 0) {
            return;
        }

        for (String msg : messages) {
            // Every message is validated before any is sent, so one bad message stops the whole
            // batch.
            ImfMessageValidator.validate(msg);
        }

        // the whole batch is routed by its first message
        List<Integer> routerIndexes = findRouteIndexes(messages.get(0));
        for (Integer i : routerIndexes) {
            inConnector(i).sendBatch(messages, ImfMessageType.business);

        }

    }

    /**
     * A host whose connector is not built yet, or whose init thread failed, is a connection error.
     */
    private ImfConnector inConnector(int i) throws ImfClientConnectionException {
        ImfConnector connector = inConnectors.get(i);
        if (connector == null) {
            throw new ImfClientConnectionException("the connection to host " + i + " is not ready.");
        }
        return connector;
    }

    private static List<Integer> findRouteIndexes(String message) {
    	logger.info("message step into getRoute() is:"+message);
        
        // Sized for the most matches possible, one per route.
        List<Integer> routeIndexes = new ArrayList<Integer>(EsbConfig.getRoutes().size());

        // substringBetween gives null when either tag is missing; containsIgnoreCase is then false
        // for every route, so the message gets no route.
        String receiver = StringUtils.substringBetween(message, "<Receiver>", "</Receiver>");

        if (StringUtils.startsWithIgnoreCase(receiver, "IMF_")) {
            // A receiver "IMF_ABC" becomes "ABC" before matching.
            receiver = StringUtils.removeStartIgnoreCase(receiver, "IMF_");
        }

        for (int i = 0; i < EsbConfig.getRoutes().size(); i++) {
            // This is a case-insensitive substring test, so one receiver can match several routes:
            // "AB" matches both "ab" and "CAB".
            if (StringUtils.containsIgnoreCase(EsbConfig.getRoutes().get(i), receiver)) {
                routeIndexes.add(i);
            }
        }

        return routeIndexes;
    }

    /**
     * Writes src to a byte array with Java serialization and reads it back, which gives a new
     * object graph. Returns null for a null src, or when either step throws, for example because
     * some object in the graph is not serializable; the error is logged.
     */
    public Object deepCopy(Object src) {

        Object o = null;
        try {
            if (src != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(src);
                // Closing flushes the object stream, so the byte array is complete before it is
                // read.
                oos.close();

                ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                ObjectInputStream ois = new ObjectInputStream(bais);
                o = ois.readObject();
                ois.close();
            }
        } catch (Exception e) {
            logger.error("error when clone the object: " + src, e);
        }

        return o;

    }

}
