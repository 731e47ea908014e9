/*
 * Exercises JmsEsbConnector directly on the broker of a local server shared by the class. A
 * producer and a consumer on one queue pass a message whose headers survive conversion. connect is
 * shown both to record the given user and to close a connection whose setup fails.
 */
package com.caltelix.aviation.esb.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caltelix.aviation.esb.constants.EsbConstant;
import com.caltelix.aviation.esb.esbEnum.EsbClientEnum;
import com.caltelix.aviation.esb.esbEnum.EsbDataEnum;
import com.caltelix.aviation.esb.exception.EsbRuntimeException;
import com.caltelix.aviation.esb.resultModel.EsbMessage;
import com.caltelix.aviation.esb.util.EsbMessageUtil;

import javax.jms.Message;

import org.apache.activemq.ActiveMQConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

public class JmsEsbConnectorTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void queueCarriesMessageWithHeaders() throws Exception {
        // The broker port is read from the running server's settings rather than fixed.
        int port = Integer.parseInt(server.getSetting("broker.port"));
        JmsEsbConnector producer = new JmsEsbConnector("127.0.0.1", port, "CH", "QM", "CONNECTOR.TEST", null, null, EsbClientEnum.PQUEUE);
        // Both sides name the same queue, CONNECTOR.TEST; only the PQUEUE and CQUEUE types differ,
        // making one the producer and the other the consumer.
        JmsEsbConnector consumer = new JmsEsbConnector("127.0.0.1", port, "CH", "QM", "CONNECTOR.TEST", null, null, EsbClientEnum.CQUEUE);
        assertTrue(producer.connect());
        assertTrue(consumer.connect());
        // genTextMessage sets the headers read back below, among them app id appA and sequence
        // seq-1, on the producer's session.
        Message sent = EsbMessageUtil.genTextMessage(producer.getSession(), "sender app", "FLIGHT", "hello", 0, "",
                EsbDataEnum.NONSEQDATA, "appA", EsbConstant.topicPrefix + "FLIGHT", "seq-1");
        assertTrue(producer.produce(sent));

        EsbMessage received = EsbMessageUtil.convertMessage(consumer.getConsumer().receive(5000), "appB");
        assertEquals("hello", received.getMessageBody());
        assertEquals("appA", received.getHeadersMap().get(EsbConstant.svc_AppId));
        assertEquals("seq-1", received.getHeadersMap().get(EsbConstant.svc_MsgSeq));
        // The topic header holds the EsbConstant.topicPrefix passed above joined to FLIGHT,
        // checked here as a literal.
        assertEquals("AirportToptic/FLIGHT", received.getHeadersMap().get(EsbConstant.svc_TopicName));
        // A plain text message without headers still converts, with an empty app id.
        producer.produce(producer.getSession().createTextMessage("bare"));
        received = EsbMessageUtil.convertMessage(consumer.getConsumer().receive(5000), "appB");
        assertEquals("bare", received.getMessageBody());
        assertEquals("", received.getHeadersMap().get(EsbConstant.svc_AppId));
        producer.disconnect();
        consumer.disconnect();
    }

    @Test
    public void connectUsesStoredUserAndClosesAFailedConnection() throws Exception {
        int port = Integer.parseInt(server.getSetting("broker.port"));
        JmsEsbConnector connector = new JmsEsbConnector("127.0.0.1", port, "CH", "QM", "CONNECTOR.TEST", "esbuser", "esbpwd", EsbClientEnum.PQUEUE);
        assertTrue(connector.connect());
        // The user given to the constructor must reach the ActiveMQ connection info.
        assertEquals("esbuser", ((ActiveMQConnection) connector.getConnection()).getConnectionInfo().getUserName());
        connector.disconnect();
        // With no queue name connect must throw EsbRuntimeException, and the connection it opened
        // before failing must already be closed.
        connector.setDestinationName(null);
        try {
            connector.connect();
            fail("connected without a queue name");
        } catch (EsbRuntimeException e) {
            assertTrue(((ActiveMQConnection) connector.getConnection()).isClosed());
        }
    }
}
