/*
 * Exercises the FSS1 adapter end to end. Each test gets the shared adapter from
 * ImfAodbAdapterManager with a printing listener, opens its own topic consumer on TEST.FSS1, sends
 * XML through the adapter and asserts that the consumer reads back the exact text. The adapter is
 * cached per service type, so within one run both tests use the instance built by whichever test
 * ran first. setUp builds the listener before each test, and tearDown disconnects the test's
 * consumer after it. Checked exceptions are caught and logged, so a failure to connect or validate
 * ends a test before its assertions run.
 */
package com.caltelix.aviation.imf.client.aodb;

import com.caltelix.aviation.imf.client.commons.ImfServiceType;
import com.caltelix.aviation.imf.client.connector.JmsConnectorType;
import com.caltelix.aviation.imf.client.connector.JmsTopicConnector;
import com.caltelix.aviation.imf.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.imf.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.imf.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.imf.client.message.ImfMessageListener;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImfAodbAdapterImplTest extends TestCase {
			
	private static final Logger logger = LoggerFactory.getLogger(ImfAodbAdapterImplTest.class);
	/**
	 * Only this test's reference: the manager keeps the adapter in its static map, so clearing
	 * this field in tearDown does not release the adapter or its connectors.
	 */
	private ImfAodbAdapter iaai = null;
	/**
	 * Consumer opened by each test on TEST.FSS1 to read back what the adapter published; it is
	 * separate from the adapter's own per-host consumers.
	 */
	private JmsTopicConnector outTopicConnector = null;
	private ImfMessageListener listener = null;
	
	@Override
	@Before
	public void setUp() throws Exception {
		super.setUp();
		logger.debug("starting ImfAodbAdapterImplTest...");
		// The adapter tries to make a serialized copy of this listener for each configured host
		// and falls back to this instance when copying fails, so the printout may come from a
		// copy.
		listener = new ImfMessageListener() {
			@Override
			public void handleMessage(String msg) {
				System.out.println("the message is: " + msg);
			}
			
		};
	}

	@Override
	@After
	public void tearDown() throws Exception {
		super.tearDown();
		logger.debug("stoping ImfAodbAdapterImplTest...");	
		iaai = null;
		// The test's own consumer is closed; it is null when the adapter could not be built.
		if (outTopicConnector != null) {
			outTopicConnector.disconnect();
		}
	}

	@Test
	public void testSendMessage(){
		try {
			// Returns the cached FSS1 adapter when one exists, and then this listener is ignored;
			// otherwise the constructor connects to every configured host and starts consuming.
			iaai = ImfAodbAdapterManager.getImfAodbAdapter(ImfServiceType.FSS1, listener);
      		outTopicConnector = new JmsTopicConnector("TEST.FSS1",JmsConnectorType.topicConsumer);
		    // Receiver is IMF, which lacks the IMF_ prefix, so getRoute keeps it as IMF and sends
		    // the message to every configured sub-system route whose name contains IMF, ignoring
		    // case; with no such route, nothing is produced.
		    iaai.send("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>");
		    // consume() on the test's connector is expected to return the body exactly as sent,
		    // whitespace included.
		    assertEquals("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>",outTopicConnector.consume());		
		} catch (ImfClientConnectionException e) {
			logger.debug("send message failed" + e);
		} catch (ImfClientMessageValidationException e) {
			logger.debug("send message failed" + e);
		} catch (ImfClientInvalidServiceTypeException e) {
			logger.debug("send message failed" + e);
		}
	}

	@Test
	public void testSendBatchMessage() throws InterruptedException {
    try {
		// This is the same cached adapter as in testSendMessage when both tests run in one JVM,
		// since the manager's map is static.
		iaai = ImfAodbAdapterManager.getImfAodbAdapter(ImfServiceType.FSS1, listener);
      	outTopicConnector = new JmsTopicConnector("TEST.FSS1",JmsConnectorType.topicConsumer);
      	
		List<String> message = new ArrayList<String>();
		// sendBatch validates both messages before producing any, so an invalid second message
		// keeps the first from being sent too.
		message.add("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../imf_client.xsd'>  <SysInfo>       <MessageSequenceID>124</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>");
	    message.add("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../imf_client.xsd'>     <SysInfo>       <MessageSequenceID>125</MessageSequenceID>        <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>         <OperationMode>SYS</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>IMF</Receiver>       <Sender>AODB</Sender>        <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>1</SubscriptionRequestID>                <SyncMessageCount>380</SyncMessageCount>            </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>");
	    
	    // Routes come only from the first message's Receiver; here both messages name IMF, so they
	    // would share a route anyway.
	    iaai.sendBatch(message);
	    // The two assertions expect sequence 124 and then 125, the order of the list.
	    assertEquals("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../imf_client.xsd'>  <SysInfo>       <MessageSequenceID>124</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>",outTopicConnector.consume());
	    assertEquals("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../imf_client.xsd'>     <SysInfo>       <MessageSequenceID>125</MessageSequenceID>        <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>         <OperationMode>SYS</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>IMF</Receiver>       <Sender>AODB</Sender>        <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>1</SubscriptionRequestID>                <SyncMessageCount>380</SyncMessageCount>            </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>",outTopicConnector.consume());
	} catch (ImfClientConnectionException e) {
		logger.debug("send batch message failed" + e);
	} catch (ImfClientMessageValidationException e) {
		// Unlike the connection case, these failures print a stack trace, but the test still
		// passes.
		e.printStackTrace();
	} catch (ImfClientInvalidServiceTypeException e) {
		e.printStackTrace();
	}
 }
}
