package com.caltelix.aviation.esb.client.subsystem;

import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.connector.ConnectorType;
import com.caltelix.aviation.esb.client.connector.QueueConnector;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.esb.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.esb.client.exception.ImfClientSsException;
import com.caltelix.aviation.esb.client.heartbeat.HeartbeatStatus;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;
import com.caltelix.aviation.esb.client.message.ImfMessageType;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the test class of class <code>ImfClientImpl</code>.
 *
 */

public class ImfClientImplTest {

	ImfClientImpl ici = null;
	ImfClientImpl icii = null;
	QueueConnector outConnector = null;
	QueueConnector inConnector = null;
	ImfMessageListener listener = null; 
	ImfSsAutoClient_org isac = null;

	/**
	 * Log lines appear under the ImfClientImpl logger name, not the test class.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ImfClientImpl.class);

	@Before
	public void setUp() throws Exception {
		logger.debug("starting test...");
		// Prints each received message to standard output. The same listener instance is shared by
		// both clients.
		listener = new ImfMessageListener() {
			@Override
			public void handleMessage(String msg) {
				System.out.println(msg);
			}
		};
		// Both clients use FSS1. FSS1 is not FUS, so neither client listens until
		// receiveWithListener is called.
		ici = new ImfClientImpl(ImfServiceType.FSS1, listener);
		icii = new ImfClientImpl(ImfServiceType.FSS1, listener);
		// Test peers with reversed roles: a producer on the OUT queue and a consumer on the IN
		// queue. The send and receive tests assume these are the queues the FSS1 client uses.
		inConnector = new QueueConnector("OUT.TEST.ORMS", ConnectorType.QProducer); 
		outConnector = new QueueConnector("IN.TEST.ORMS", ConnectorType.QConsumer);
	}

	@After
	public void tearDown() throws Exception {
		logger.debug("stoping test...");
		// Each client's consumer is stopped and its producer disconnected after every test.
		ici.getOutConnector().stopConsumer();
		ici.getInConnector().disconnect();
		icii.getOutConnector().stopConsumer();
		icii.getInConnector().disconnect();
	}

	@Test
	public void testConnectionStatus_offline() throws ImfClientConnectionException {
		// The status is read right after the heartbeat starts, with no wait, so the expected value
		// is the one present before any response arrives.
		ici.heartbeat();
		ici.receiveWithListener();
		
		Assert.assertEquals("offline", ici.connectionStatus());
	}
	
	@Test
	public void testConnectionStatus_online() throws ImfClientConnectionException {
		icii.heartbeat();
		icii.receiveWithListener();
		try {
			// The 5-second pause gives the heartbeat response time to reach the listener and
			// update the status to online.
			Thread.sleep(5000L);
		} catch (InterruptedException e) {
			logger.error("connection failed.", e);
		}
		Assert.assertEquals("online", icii.connectionStatus());
	}

	@Test
	public void testSendString() throws ImfClientConnectionException {
		// Consumes at most one leftover message so that the assertion reads the message sent here.
		// The result is deliberately ignored.
		if(outConnector.receive() != null){

		}
		try {
			ici.send("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>");
		} catch (ImfClientMessageValidationException e) {
			logger.error("message validate faileed.", e);
		}
		// Passes only if the queue delivers the text exactly as sent, including whitespace.
		Assert.assertEquals("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>", outConnector.receive());
	}

	@Test
	public void testSendStringImfMessageType() throws ImfClientConnectionException {
		try {
			ici.send("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>", ImfMessageType.subscription);
		} catch (ImfClientMessageValidationException e) {
			logger.debug("message validate failed.", e);
		}
		// The selector comes from the same message type used in the send, so only that message
		// matches.
		Assert.assertEquals("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>", outConnector.receive(ImfMessageType.subscription.getValue()));
	}

	@Test
	public void testSendBatch() throws ImfClientConnectionException {
		if(outConnector.receive() != null){
			
		}
		try {
			// The 5-second pause lets earlier traffic settle before the batch is sent.
			Thread.sleep(5000L);
		} catch (InterruptedException e) {
			logger.error("connection failed.", e);
		}
		List<String> message = new ArrayList<String>();
		// Sequence ID 124 and the relative schema path make this message distinct from the ones
		// the other tests send.
		message.add("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../imf_client.xsd'>  <SysInfo>       <MessageSequenceID>124</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>");
		try {
			ici.sendBatch(message);
		} catch (ImfClientMessageValidationException e) {
			logger.debug("message validate failed.", e);
		}
		// One message is consumed and discarded first, so the assertion checks the next message on
		// the queue.
		outConnector.receive();
		Assert.assertEquals("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../imf_client.xsd'>  <SysInfo>       <MessageSequenceID>124</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>", outConnector.receive());
	}

	@Test
	public void testReceive() throws ImfClientConnectionException {
		// Sent through the test producer and read back through the client's own receive().
		inConnector.send("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>");
		String str = ici.receive();
		Assert.assertEquals("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>", str);
	}

	@Test
	public void testReceiveString() throws ImfClientConnectionException {
		// Sent with the subscription type so the selector-based receive below can match it.
		inConnector.send("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../imf_client.xsd'>     <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>         <OperationMode>SYS</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>IMF</Receiver>        <Sender>FIDS</Sender>       <Owner>FIDS</Owner>     </SysInfo>  <Operation>         <HeartBeat>             <HeartBeatRequest/>         </HeartBeat>    </Operation> </IMFRoot>", ImfMessageType.subscription);
		Assert.assertEquals("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../imf_client.xsd'>     <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>         <OperationMode>SYS</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>IMF</Receiver>        <Sender>FIDS</Sender>       <Owner>FIDS</Owner>     </SysInfo>  <Operation>         <HeartBeat>             <HeartBeatRequest/>         </HeartBeat>    </Operation> </IMFRoot>", ici.receive(ImfMessageType.subscription.getValue()));
	}
	
	@Test
	public void testReceiveWithListener() throws ImfClientConnectionException {
		// This repeats the online scenario: start the heartbeat, start the listener, wait, then
		// expect online.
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
			// The subscription is made through a separate client before probing. An invalid
			// service type is only printed.
			isac = ImfSsAutoClient_org.getImfSsAutoClient(ImfServiceType.FSS1,listener);
			isac.subscribe();
		} catch (ImfClientInvalidServiceTypeException e2) {
			e2.printStackTrace();
		}
		try {
			// Expects online after the subscription above. tryHeartbeat returns null if FSS1 has
			// no heartbeat configured.
			Assert.assertEquals(HeartbeatStatus.online, icii.tryHeartbeat());
		} catch (ImfClientConnectionException e) {
			logger.debug("the connection failed" + e);
		}
	}

}
