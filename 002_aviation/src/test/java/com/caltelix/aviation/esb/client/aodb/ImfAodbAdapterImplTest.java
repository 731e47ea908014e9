package com.caltelix.aviation.esb.client.aodb;

import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.connector.ConnectorType;
import com.caltelix.aviation.esb.client.connector.ImfConnector;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.esb.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Round-trip tests that need a reachable bus. Each sends through the FSS1 adapter and reads back
 * through a consumer on "TEST.FSS1".
 */
public class ImfAodbAdapterImplTest extends TestCase {
    private static final Logger logger = LoggerFactory.getLogger(ImfAodbAdapterImplTest.class);
    private ImfAodbAdapter adapter = null;
    private ImfConnector connector = null;
    private ImfMessageListener listener = null;

    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();
        logger.debug("starting ImfAodbAdapterImplTest...");
        listener = new ImfMessageListener() {

            @Override
            public void handleMessage(String msg) {
                System.out.println("the message is: " + msg);

            }
        };
    }

    /**
     * Only the local reference is cleared. The factory keeps the cached adapter, so later tests
     * get the same instance.
     */
    @Override
    @After
    public void tearDown() throws Exception {
        super.tearDown();
        logger.debug("stoping ImfAodbAdapterImplTest...");
        adapter=null;
    }

    @Test
    public void testSend() {
        try {
            // Adapters are cached per service type, so this listener takes effect only on the
            // first request in the JVM.
            adapter = ImfAodbAdapterFactory.getAdapter(ImfServiceType.FSS1, listener);
            connector = new ImfConnector("TEST.FSS1", ConnectorType.topicConsumer);
            
            // The Receiver is "IMF" without the "IMF_" prefix, so it goes to every route whose
            // entry contains "imf" in any case.
            adapter.send("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>");
            // The comparison is exact, so the message must come back unchanged, whitespace
            // included.
            assertEquals("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>",connector.receive());
        }
        catch (ImfClientConnectionException e1) {
            logger.debug("send message failed"+ e1);
        } catch (ImfClientMessageValidationException e1) {
            logger.debug("send message failed"+ e1);
        } catch (ImfClientInvalidServiceTypeException e1) {
            logger.debug("send message failed"+ e1);
        }
    }
    
    @Test
    public void testSendBatch() throws InterruptedException  {
        try {
            adapter = ImfAodbAdapterFactory.getAdapter(ImfServiceType.FSS1, listener);
            connector = new ImfConnector("TEST.FSS1", ConnectorType.topicConsumer);
            List<String> message =new ArrayList<String>();
            message.add("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../imf_client.xsd'>  <SysInfo>       <MessageSequenceID>124</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>");
            message.add("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../imf_client.xsd'>     <SysInfo>       <MessageSequenceID>125</MessageSequenceID>        <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>         <OperationMode>SYS</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>IMF</Receiver>       <Sender>AODB</Sender>        <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>1</SubscriptionRequestID>                <SyncMessageCount>380</SyncMessageCount>            </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>");
           
            // Both messages are routed by the first message's Receiver.
            adapter.sendBatch(message);
            connector.receive();
            // The assertions expect the batch to arrive in list order, each message unchanged.
            assertEquals("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../imf_client.xsd'>  <SysInfo>       <MessageSequenceID>124</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>",connector.receive());
            assertEquals("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../imf_client.xsd'>     <SysInfo>       <MessageSequenceID>125</MessageSequenceID>        <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>         <OperationMode>SYS</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>IMF</Receiver>       <Sender>AODB</Sender>        <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>1</SubscriptionRequestID>                <SyncMessageCount>380</SyncMessageCount>            </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>",connector.receive());
        }
        catch (ImfClientConnectionException e1) {
            logger.debug("send batch message failed"+ e1);
        } catch (ImfClientMessageValidationException e1) {
        	e1.printStackTrace();
        } catch (ImfClientInvalidServiceTypeException e1) {
        	e1.printStackTrace();
        }
    }
}
