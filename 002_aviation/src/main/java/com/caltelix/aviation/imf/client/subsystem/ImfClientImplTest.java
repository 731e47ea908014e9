/*
 * Exercises ImfClientImpl with JUnit by pairing each client call with a test-side JmsP2pConnector
 * that checks the other end of the exchange. setUp builds two FSS1 clients that share one printing
 * listener, plus one producer and one consumer connector, and tearDown releases all of them after
 * each test. Send tests push an IMF XML message through a client and read it back with
 * outConnector. Receive tests push with inConnector and read with the client, optionally narrowed
 * by a message-type selector. Status tests start the heartbeat and listener, then compare
 * connectionStatus with "offline" or "online".
 */
package com.caltelix.aviation.imf.client.subsystem;

import com.caltelix.aviation.imf.client.commons.ImfServiceType;
import com.caltelix.aviation.imf.client.connector.JmsConnectorType;
import com.caltelix.aviation.imf.client.connector.JmsP2pConnector;
import com.caltelix.aviation.imf.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.imf.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.imf.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.imf.client.exception.ImfClientSsException;
import com.caltelix.aviation.imf.client.heartbeat.ImfHeartbeatStatusEnum;
import com.caltelix.aviation.imf.client.message.ImfMessageListener;
import com.caltelix.aviation.imf.client.message.ImfMessageType;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImfClientImplTest {
	/**
	 * Client used by the send, receive and offline tests; the online and heartbeat tests use icii
	 * instead, so the two groups do not share client state within a test.
	 */
	ImfClientImpl ici = null;
	ImfClientImpl icii = null;
	/**
	 * Consumer connector that reads back whatever a client sent; its queue name starts with IN
	 * while its field name says out.
	 */
	JmsP2pConnector outConnector = null;
	/**
	 * Producer connector that feeds messages to the client's receive path; its queue name starts
	 * with OUT while its field name says in.
	 */
	JmsP2pConnector inConnector = null;
	ImfMessageListener listener = null;
	ImfSsAutoClient isac = null;
	/**
	 * Bound to ImfClientImpl.class rather than this test class, so these log lines appear under
	 * the client's logger name.
	 */
	private final static Logger logger = LoggerFactory.getLogger(ImfClientImpl.class);
	
	@Before
	public void setUp() throws Exception {		
		logger.debug("starting test...");	
		// Prints each delivered message to standard output; no test inspects what it receives, so
		// only connectionStatus shows whether delivery happened.
		listener = new ImfMessageListener(){
			@Override
			public void handleMessage(String msg) {				
				System.out.println(msg);
			}
		};		
		// Both clients are rebuilt before every test with the same service type and listener, so
		// no state carries over from earlier tests apart from messages left on the queues.
		ici = new ImfClientImpl(ImfServiceType.FSS1,listener);		
		icii = new ImfClientImpl(ImfServiceType.FSS1,listener);
		inConnector = new JmsP2pConnector("OUT.TEST.ORMS",JmsConnectorType.QProducer);
		outConnector = new JmsP2pConnector("IN.TEST.ORMS",JmsConnectorType.QConsumer);
	}

	/**
	 * Releases both clients' connectors and the test's own two connectors after every test, since
	 * setUp builds new ones each time.
	 */
	@After
	public void tearDown() throws Exception {
		logger.debug("stoping test...");
		ici.getOutConnector().destroyConsumer();
		ici.getInConnector().disconnect();
		icii.getOutConnector().destroyConsumer();
		icii.getInConnector().disconnect();
		inConnector.disconnect();
		outConnector.disconnect();
	}

	@Test
	public void testConnectionStatus_offline() throws ImfClientConnectionException {
		// The status is read right after the heartbeat and listener start, with no wait, so
		// "offline" is expected; the online tests sleep five seconds before reading it.
		ici.heartbeat();		
		ici.receiveWithListener();
		Assert.assertEquals("offline",ici.connectionStatus());
	}
	
	@Test
	public void testConnectionStatus_online() throws ImfClientConnectionException {
		icii.heartbeat();		
		icii.receiveWithListener();
		try {
			// Gives the heartbeat exchange five seconds to complete before the status is read; a
			// slower round trip would fail the assertion.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			logger.error("connection failed.",e);
		}		
		Assert.assertEquals("online",icii.connectionStatus());
	}
	
	@Test
	public void testSendString() throws ImfClientConnectionException {
		// drain a possibly pending message first
		if(outConnector.consume()!=null){
		}
		String message = "<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>";
		
		// A validation failure is only logged, so the test still reaches the assertion, which then
		// decides the outcome.
		try {
			ici.send(message);
		} catch (ImfClientMessageValidationException e) {
			// ignore
			logger.error("message validate faileed.",e);
		}
		
		// Exact string equality, so the body must arrive through the queue unchanged, including
		// its whitespace.
		Assert.assertEquals(message,outConnector.consume());
	}
	
	@Test
	public void testSendStringImfMessageType() throws ImfClientConnectionException {
		
		String message = "<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>";
		try {
			// The same ImfMessageType is passed to send here and used to build the consumer
			// selector below, so the read only matches messages tagged with that type.
			ici.send(message,ImfMessageType.subscription);
		} catch (ImfClientMessageValidationException e) {
			// ignore
			logger.debug("message validate failed.",e);
		}
		
		Assert.assertEquals(message,outConnector.consume(ImfMessageType.subscription.buildSelector()));
	}
	
	@Test
	public void testSendBatch() throws ImfClientConnectionException {
		
		// drain a possibly pending message first
		if(outConnector.consume()!=null){
		}
		
		try {
			// Pauses five seconds after draining and before building the batch.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			logger.error("connection failed.",e);
		}
		// A one-element batch, so reading the single next message from outConnector is enough to
		// check sendBatch.
		List<String> message = new ArrayList<String>();		
		String message0 = "<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../imf_client.xsd'>  <SysInfo>       <MessageSequenceID>124</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>";
		message.add(message0);
		
		try {
			ici.sendBatch(message);
		} catch (ImfClientMessageValidationException e) {
			// ignore
			logger.debug("message validate failed.",e);
		}		
		// Compares only the first consumed message with the single batch entry.
		Assert.assertEquals(message0,outConnector.consume());
	}
	
	
	@Test
	public void testReceive() throws ImfClientConnectionException {
	
		String message = "<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>";
		
		// The message goes in through the test's producer and is read back through ici.receive,
		// which is expected to return the body text unchanged.
		inConnector.produce(message);
		String received = ici.receive();
		
		Assert.assertEquals(message,received);
		
	}
	
	@Test
	public void testReceiveString() throws ImfClientConnectionException {
		
		String message = "<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../imf_client.xsd'>     <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>         <OperationMode>SYS</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>IMF</Receiver>        <Sender>FIDS</Sender>       <Owner>FIDS</Owner>     </SysInfo>  <Operation>         <HeartBeat>             <HeartBeatRequest/>         </HeartBeat>    </Operation> </IMFRoot>";
		
		// Tagged with the subscription type even though the body is a heartbeat request; the
		// receive call below filters on a selector built from that same type.
		inConnector.produce(message,ImfMessageType.subscription);
		
		Assert.assertEquals(message,ici.receive(ImfMessageType.subscription.buildSelector()));
	}
	
	@Test
	public void testReceiveWithListener() throws ImfClientConnectionException  {		
		// Same sequence and five-second wait as testConnectionStatus_online, run on icii.
		icii.heartbeat();		
		icii.receiveWithListener();
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			logger.error("thread failed",e);
		}		
		Assert.assertEquals("online",icii.connectionStatus());
	}

	@Test
	public void testHeartbeat() throws ImfClientConnectionException {
		
		icii.heartbeat();
		icii.receiveWithListener();
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			logger.error("thread failed");
		}		
		Assert.assertEquals("online",icii.connectionStatus());
	}
	@Test
	public void testTryHeartbeat_online() throws ImfClientConnectionException, ImfClientSsException {			
		try {			
			// The auto client is fetched and subscribed before the heartbeat is tried; a wrong
			// service type is only printed, and the test goes on.
			isac = ImfSsAutoClient.getImfSsAutoClient(ImfServiceType.FSS1,listener);
			isac.subscribe();			
		} catch (ImfClientInvalidServiceTypeException e) {			
			e.printStackTrace();
		}
		try {
			// A connection failure from tryHeartbeat is caught and logged, so in that case the
			// test finishes without running the assertion.
			Assert.assertEquals(ImfHeartbeatStatusEnum.online,icii.tryHeartbeat());
		} catch (ImfClientConnectionException e) {
			logger.debug("the connection failed"+e);
		}
	}

}
