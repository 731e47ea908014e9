/*
 * Integration tests for ImfClientImpl, run against one StandInServer started for the whole class.
 * Each test gets two fresh FSS1 clients that share one printing listener. ici subscribes in setUp
 * and serves the send and receive tests, icii drives the heartbeat tests, and a separate test
 * producer writes onto the clients' OUT queue. Send tests check the reply read through ici's own
 * consumer, and receive tests check that a message put on the OUT queue comes back unchanged.
 * Heartbeat tests wait five seconds before they read the status string, and tearDown disconnects
 * both clients after each test.
 */
package com.caltelix.aviation.esb.client.subsystem;

import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.connector.ConnectorType;
import com.caltelix.aviation.esb.client.connector.QueueConnector;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.esb.client.exception.ImfClientSsException;
import com.caltelix.aviation.esb.client.heartbeat.HeartbeatStatus;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;
import com.caltelix.aviation.esb.client.message.ImfMessageType;
import com.caltelix.aviation.esb.client.message.MessageBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.StandInServer;

/**
 * This class is the test class of class <code>ImfClientImpl</code>.
 *
 */

public class ImfClientImplTest {

	/**
	 * ici is subscribed in setUp and used by the send and receive tests; icii is never subscribed
	 * and is used only by the heartbeat tests.
	 */
	ImfClientImpl ici = null;
	ImfClientImpl icii = null;
	/**
	 * outConnector is ici's own consumer, not a separate connection, so reads through it and
	 * through ici.receive draw from the same consumer.
	 */
	QueueConnector outConnector = null;
	/**
	 * A producer whose destination is the one the clients consume from, so what it sends reaches
	 * ici's receive.
	 */
	QueueConnector inConnector = null;
	ImfMessageListener listener = null; 
	/**
	 * Static so that one StandInServer serves every test in the class.
	 */
	private static StandInServer server;

	private static final Logger logger = LoggerFactory.getLogger(ImfClientImpl.class);

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void setUp() throws Exception {
		logger.debug("starting test...");
		// One listener instance is shared by both clients, so if heartbeat is on, icii's
		// constructor replaces the watcher and timestamp setting that ici's constructor gave it.
		listener = new ImfMessageListener() {
			@Override
			public void handleMessage(String msg) {
				System.out.println(msg);
			}
		};
		ici = new ImfClientImpl(ImfServiceType.FSS1, listener);
		// The IMF answers FSS1 heartbeats Online only to a subscribed sender. ici reads the Accept
		// while its consumer is the only one on the OUT queue.
		ici.sendManual(MessageBuilder.buildSubscribeRequest(ImfServiceType.FSS1), ImfMessageType.subscription);
		// Uses ici.receive, so an empty-string result from the connector fails setUp with
		// ImfClientConnectionException instead of letting the test go on unsubscribed.
		ici.receive();
		icii = new ImfClientImpl(ImfServiceType.FSS1, listener);
		// Test peers: a producer on the FSS1 client's OUT queue, and ici's own consumer there, which
		// reads what the IMF answers to what the send tests put on the IN queue. ici's consumer is
		// older than icii's, so the broker hands it the first message of a test.
		inConnector = new QueueConnector(ConnectorType.QConsumer.getServiceDestination(ImfServiceType.FSS1), ConnectorType.QProducer); 
		outConnector = ici.getOutConnector();
	}

	@After
	public void tearDown() throws Exception {
		logger.debug("stoping test...");
		// Each client's heartbeat is stopped and its consumer and producer disconnected after every
		// test, so no idle consumer is left to take the next test's messages.
		ici.stopHeartBeat();
		ici.getOutConnector().disconnect();
		ici.getInConnector().disconnect();
		icii.stopHeartBeat();
		icii.getOutConnector().disconnect();
		icii.getInConnector().disconnect();
	}

	@Test
	public void testConnectionStatus_offline() throws ImfClientConnectionException {
		// Asserts right after starting the heartbeat and the listener, without the five-second
		// wait the online tests use, so no reply has been waited for when the status is read.
		ici.heartbeat();
		ici.receiveWithListener();
		
		Assert.assertEquals("offline", ici.connectionStatus());
	}
	
	@Test
	public void testConnectionStatus_online() throws ImfClientConnectionException {
		// Heartbeat first, then the listener; the five-second sleep gives replies time to arrive
		// before the shared status is read.
		icii.heartbeat();
		icii.receiveWithListener();
		try {
			Thread.sleep(5000L);
		} catch (InterruptedException e) {
			logger.error("connection failed.", e);
		}
		Assert.assertEquals("online", icii.connectionStatus());
	}

	@Test
	public void testSendString() throws ImfClientConnectionException {
		// Reads and discards at most one message, so that a leftover reply is not taken for this
		// test's answer.
		if(outConnector.receive() != null){

		}
		try {
			// Worked example: the body carries MessageSequenceID 123 and SubscriptionRequestID
			// 122, and the assertion expects 123 back as SubscriptionRequestID.
			ici.send("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>");
		} catch (ImfClientMessageValidationException e) {
			// A validation failure is only logged, not rethrown, so the assertion alone decides
			// whether the test fails.
			logger.error("message validate faileed.", e);
		}
		// The IMF answers the message on the client's OUT queue, echoing its sequence ID.
		Assert.assertTrue(StringUtils.contains(outConnector.receive(), "<SubscriptionRequestID>123</SubscriptionRequestID>"));
	}

	@Test
	public void testSendStringImfMessageType() throws ImfClientConnectionException {
		try {
			// Same message as testSendString, but sent through send(message, msgType) with the
			// subscription type and without the manual flag.
			ici.send("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>", ImfMessageType.subscription);
		} catch (ImfClientMessageValidationException e) {
			logger.debug("message validate failed.", e);
		}
		// The IMF reads the message type from the property; its reply carries no properties, so it
		// is read without a selector.
		Assert.assertTrue(StringUtils.contains(outConnector.receive(), "<SubscriptionRequestID>123</SubscriptionRequestID>"));
	}

	@Test
	public void testSendBatch() throws ImfClientConnectionException {
		if(outConnector.receive() != null){
			
		}
		try {
			// Waits five seconds after the discarding read and before sending.
			Thread.sleep(5000L);
		} catch (InterruptedException e) {
			logger.error("connection failed.", e);
		}
		List<String> message = new ArrayList<String>();
		// A one-element batch with sequence ID 124, so the expected echo differs from the 123 the
		// other send tests use.
		message.add("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../imf_client.xsd'>  <SysInfo>       <MessageSequenceID>124</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>");
		try {
			// sendBatch validates the entry and sends it with the business message type.
			ici.sendBatch(message);
		} catch (ImfClientMessageValidationException e) {
			logger.debug("message validate failed.", e);
		}
		Assert.assertTrue(StringUtils.contains(outConnector.receive(), "<SubscriptionRequestID>124</SubscriptionRequestID>"));
	}

	@Test
	public void testReceive() throws ImfClientConnectionException {
		// Goes straight onto the OUT queue without passing through the IN queue or the IMF, so
		// ici.receive should return the exact text.
		inConnector.send("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>");
		String str = ici.receive();
		Assert.assertEquals("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>", str);
	}

	@Test
	public void testReceiveString() throws ImfClientConnectionException {
		// Sent as a manual message of the subscription type so the selector-based receive below can
		// match it.
		inConnector.send("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../imf_client.xsd'>     <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>         <OperationMode>SYS</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>IMF</Receiver>        <Sender>FIDS</Sender>       <Owner>FIDS</Owner>     </SysInfo>  <Operation>         <HeartBeat>             <HeartBeatRequest/>         </HeartBeat>    </Operation> </IMFRoot>", ImfMessageType.subscription, true);
		// receive(String) passes the selector to the connector without the empty-string check that
		// receive() applies.
		Assert.assertEquals("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../imf_client.xsd'>     <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>         <OperationMode>SYS</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>IMF</Receiver>        <Sender>FIDS</Sender>       <Owner>FIDS</Owner>     </SysInfo>  <Operation>         <HeartBeat>             <HeartBeatRequest/>         </HeartBeat>    </Operation> </IMFRoot>", ici.receive(ImfMessageType.subscription.getValue()));
	}
	
	@Test
	public void testReceiveWithListener() throws ImfClientConnectionException {
		// Same steps and assertion as testConnectionStatus_online and testHeartbeat.
		icii.heartbeat();
		icii.receiveWithListener();
		try {
			Thread.sleep(5000L);
		} catch (InterruptedException e) {
			logger.error("thread failed", e);
		}
		Assert.assertEquals("online", icii.connectionStatus());

	}

	@Test
	public void testHeartbeat() throws ImfClientConnectionException {
		icii.heartbeat();
		icii.receiveWithListener();
		try {
			Thread.sleep(5000L);
		} catch (InterruptedException e) {
			logger.error("thread failed");
		}
		Assert.assertEquals("online", icii.connectionStatus());
		
	}

	@Test
	public void testTryHeartbeat_online() throws ImfClientConnectionException, ImfClientSsException {
		try {
			// Expects online after the subscription in setUp. tryHeartbeat returns null if FSS1 has
			// no heartbeat configured.
			Assert.assertEquals(HeartbeatStatus.online, icii.tryHeartbeat());
		} catch (ImfClientConnectionException e) {
			// A connection failure is logged and the test passes without any status being checked.
			logger.debug("the connection failed" + e);
		}
	}

}
