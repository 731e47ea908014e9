/*
 * Exercises the FSS1 AODB adapter end to end against a server started once by StandInServer for
 * the whole class. Before each test, setUp gets the adapter from ImfAodbAdapterFactory with a new
 * Listener, opens an ImfConnector as a topic consumer on the FSS1 service destination, waits for
 * the adapter to connect, and empties the received queue. Plain sends are read back through the
 * connector. The send with a property is read back from the static received queue that the
 * Listener fills. The server, the queue and the cached adapter are shared by all tests, while each
 * test gets its own connector, which tearDown disconnects.
 */
package com.caltelix.aviation.esb.client.aodb;

import com.caltelix.aviation.esb.client.commons.EsbConfig;
import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.connector.ConnectorType;
import com.caltelix.aviation.esb.client.connector.ImfConnector;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;

/**
 * Round-trip tests against the stand-in. Each sends through the FSS1 adapter, which the IMF relays
 * to the FSS1 OUT topic, and reads back through a consumer on that topic.
 */
public class ImfAodbAdapterImplTest {
    private static final Logger logger = LoggerFactory.getLogger(ImfAodbAdapterImplTest.class);
    /**
     * Reassigned in every setUp and nulled in tearDown, so each test reads the factory's answer
     * afresh.
     */
    private ImfAodbAdapter adapter = null;
    /**
     * Opened in setUp and disconnected in tearDown, so each test reads the OUT topic through its
     * own consumer.
     */
    private ImfConnector connector = null;
    private ImfMessageListener listener = null;
    /**
     * Static so that one server serves every test, between the class-level start and stop hooks.
     */
    private static StandInServer server;
    /** What the adapter's listener got; the adapter works on a serialized copy of the listener. */
    private static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    /**
     * Static nested class, so it reaches only the static queue. A copy of it still adds to that
     * same queue, since static fields are not part of an object's serialized state.
     */
    private static class Listener extends ImfMessageListener {
        @Override
        public void handleMessage(String msg) {
            System.out.println("the message is: " + msg);
            // The queue is unbounded, so add never fails for lack of room and no message is
            // dropped.
            received.add(msg);
        }
    }

    /**
     * Runs once before any setUp, so the adapter's background connection has a server to reach.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Runs once after the last test and its tearDown.
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        logger.debug("starting ImfAodbAdapterImplTest...");
        listener = new Listener();
        // The Listener passed here is the one whose messages testSendWithProperty waits for.
        adapter = ImfAodbAdapterFactory.getAdapter(ImfServiceType.FSS1, listener);
        // The consumer is created before any test sends, so it is already subscribed when the IMF
        // relays the message to the OUT topic.
        connector = new ImfConnector(ConnectorType.topicConsumer.getServiceDestination(ImfServiceType.FSS1),
                ConnectorType.topicConsumer);
        // the adapter connects in the background
        Thread.sleep(500);
        // Cleared after the wait, so a message delivered while connecting or left from an earlier
        // test cannot satisfy the poll in testSendWithProperty.
        received.clear();
    }

    /**
     * Only the local reference is cleared. The factory keeps the cached adapter, so later tests
     * get the same instance.
     */
    @After
    public void tearDown() throws Exception {
        logger.debug("stoping ImfAodbAdapterImplTest...");
        // Each test opens a new connector, so without this every test would leave one more
        // consumer open on the topic.
        connector.disconnect();
        adapter=null;
    }

    /**
     * Sends one Operation message with MessageSequenceID 123 and expects the next message read
     * from the OUT topic to be that exact string.
     */
    @Test
    public void testSend() throws Exception {
        // Adapters are cached per service type, so the listener of setUp takes effect only on
        // the first request in the JVM.
        // The Receiver is "IMF" without the "IMF_" prefix, so it goes to every route whose
        // entry contains "imf" in any case.
        adapter.send("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>");
        // The comparison is exact, so the message must come back unchanged, whitespace
        // included.
        assertEquals("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>",connector.receive());
    }
    
    @Test
    public void testSendBatch() throws Exception {
        // Two messages, with MessageSequenceID 124 and 125, which differ in their inner whitespace
        // and field values as well as in the ID.
        List<String> message =new ArrayList<String>();
        message.add("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../imf_client.xsd'>  <SysInfo>       <MessageSequenceID>124</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>");
        message.add("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../imf_client.xsd'>     <SysInfo>       <MessageSequenceID>125</MessageSequenceID>        <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>         <OperationMode>SYS</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>IMF</Receiver>       <Sender>AODB</Sender>        <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>1</SubscriptionRequestID>                <SyncMessageCount>380</SyncMessageCount>            </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>");
           
        // Both messages are routed by the first message's Receiver.
        adapter.sendBatch(message);
        // The assertions expect the batch to arrive in list order, each message unchanged.
        assertEquals("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../imf_client.xsd'>  <SysInfo>       <MessageSequenceID>124</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>",connector.receive());
        // The second receive must yield message 125. If the batch arrived in the other order, the
        // first assertion would already fail on 124.
        assertEquals("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../imf_client.xsd'>     <SysInfo>       <MessageSequenceID>125</MessageSequenceID>        <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>         <OperationMode>SYS</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>IMF</Receiver>       <Sender>AODB</Sender>        <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>1</SubscriptionRequestID>                <SyncMessageCount>380</SyncMessageCount>            </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>",connector.receive());
    }

    /**
     * Template with two placeholders: String.replace substitutes every occurrence, and each
     * appears once. For example, the values 126 and IMF give MessageSequenceID 126 and Receiver
     * IMF. Unlike the other messages it has no whitespace between tags.
     */
    private static final String MESSAGE = "<?xml version='1.0' encoding='UTF-8'?><IMFRoot><SysInfo><MessageSequenceID>@id@</MessageSequenceID>"
            + "<MessageType>FlightData</MessageType><ServiceType>FSS1</ServiceType><OperationMode>MOD</OperationMode>"
            + "<SendDateTime>2012-07-01T13:15:00</SendDateTime><CreateDateTime>2012-07-01T13:15:00</CreateDateTime>"
            + "<OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime><Receiver>@receiver@</Receiver><Sender>AODB</Sender>"
            + "<Owner>AODB</Owner></SysInfo><Data><PrimaryKey><FlightKey><FlightIdentity>CA1234</FlightIdentity>"
            + "</FlightKey></PrimaryKey></Data></IMFRoot>";

    /** A message sent with a property comes back through the IMF to the adapter's listener. */
    @Test
    public void testSendWithProperty() throws Exception {
        // Receiver IMF with sequence ID 126, so the message is expected to travel back through the
        // IMF.
        String message = MESSAGE.replace("@id@", "126").replace("@receiver@", "IMF");
        // Sends the message with the property msgType set to business.
        adapter.sendWithProperty(message, "msgType", "business");
        // Reads from the listener's queue, not the connector. poll waits at most three seconds and
        // returns null on timeout, which then fails the comparison.
        assertEquals(message, received.poll(3, TimeUnit.SECONDS));
    }

    /** Only a Receiver that one of the routes names is sent. */
    @Test
    public void testRoute() throws Exception {
        // Receiver FIDS with sequence ID 127.
        adapter.send(MESSAGE.replace("@id@", "127").replace("@receiver@", "FIDS"));
        // The Receiver is built at run time as IMF_ followed by the configured owner, with
        // sequence ID 128, so the test matches whatever owner EsbConfig reports.
        String routed = MESSAGE.replace("@id@", "128").replace("@receiver@", "IMF_" + EsbConfig.getOwner());
        // Sent after the FIDS message, so if both had gone out, the FIDS one would be read first.
        adapter.send(routed);
        // the first message on the OUT topic is the routed one: the other was not sent
        assertEquals(routed, connector.receive());
    }
}
