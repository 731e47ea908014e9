/*
 * Exercises a pair of topic connectors against a live destination. setUp opens a producer and a
 * consumer on the same name, TEST.FSS1, and tearDown disconnects both. Each test publishes an XML
 * message and checks that the consumer gets back the identical string. The variants cover plain
 * produce, produce tagged with an ImfMessageType, a consume filtered by the heartbeat selector
 * while a scheduler keeps publishing, and a consume through a listener. A topic consumer normally
 * receives only what is published while it is subscribed, so the consumer is created in setUp
 * before any test publishes.
 */
package com.caltelix.aviation.imf.client.connector;

import com.caltelix.aviation.imf.client.commons.ImfConfUtil;
import com.caltelix.aviation.imf.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.imf.client.message.ImfMessageListener;
import com.caltelix.aviation.imf.client.message.ImfMessageType;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class JmsConnectorTest {

	/**
	 * Both fields are reassigned in setUp before every test and disconnected in tearDown; they are
	 * null until setUp has run.
	 */
	private JmsConnector producer = null;
	private JmsConnector consumer = null;

	/** 
	 * 生产者目的地为一个订阅，消费者接收到他订阅的目的地消息 
	 * @throws java.lang.Exception 
	 */
	@Before
	public void setUp() throws Exception {		
        // The producer and the consumer share the name TEST.FSS1 and differ only in role, so what
        // the producer publishes is what the consumer listens on.
        this.producer = new JmsTopicConnector("TEST.FSS1", JmsConnectorType.topicProducer);
        this.consumer = new JmsTopicConnector("TEST.FSS1", JmsConnectorType.topicConsumer);
        System.out.println("Starting JmsTopicConnector...");
        
	}

	/**
	 * @throws java.lang.Exception
	 */
	@After
	public void tearDown() throws Exception {
		// The connections opened in setUp are closed after each test.
		producer.disconnect();
		// This runs only if the producer's disconnect returned normally.
		consumer.disconnect();
		System.out.println("ending JmsTopicConnector...");
	}

	/**
	 * Passes when the text returned by consume equals the published XML character for character.
	 */
	@Test
	public void testProduceString() throws ImfClientConnectionException
	{
		String msg = "<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>";
		
		producer.produce(msg);
		// assertEquals compares with String.equals, so any change to whitespace, quoting or the
		// XML declaration in transit would fail the test.
		Assert.assertEquals(msg, consumer.consume());
	}
	/**
	 * Same round trip as testProduceString, except that produce is given ImfMessageType.business.
	 * consume passes no selector, so this only checks that a typed message still arrives
	 * unchanged.
	 */
	@Test
	public void testProduceStringImfMessageType() throws ImfClientConnectionException
	{
		String msg = "<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>";
		
		producer.produce(msg,ImfMessageType.business);
		Assert.assertEquals(msg, consumer.consume());
	}
	/**
	 * The same steps as testProduceString: the same message, produce without a type, and consume
	 * without a selector.
	 */
	@Test
	public void testConsumeMessage() throws ImfClientConnectionException
	{
		String msg = "<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>";
		
		producer.produce(msg);
		Assert.assertEquals(msg, consumer.consume());
	}
	/**
	 * A background thread keeps publishing both a heartbeat and a subscription message. The
	 * selector built from ImfMessageType.heartbeat is expected to let the consumer receive only
	 * the heartbeat text.
	 */
	@Test 
	public void testConsumeWithSelector() throws ImfClientConnectionException
	{
	       //消息选择器
        final String msg1 = "<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>     <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>BSS1</ServiceType>         <OperationMode>SYS</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>FIDS</Receiver>       <Sender>IMF</Sender>        <Owner>IMF</Owner>  </SysInfo>  <Operation>         <HeartBeat>             <HeartBeatResponse>                 <ServiceStatus>Online</ServiceStatus>               <HeartBeatRequestD>123</HeartBeatRequestD>          </HeartBeatResponse>        </HeartBeat>    </Operation> </IMFRoot>";
        // msg is the subscription message the heartbeat selector should filter out. msg1 is the
        // heartbeat message the assertion expects.
        final String msg = "<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>AODB</Sender>       <Owner>AODB</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>";
		
		    // The single-thread executor is shut down when the test ends, so it does not keep
		    // publishing. The first run waits 5 seconds, then it repeats every
		    // ImfConfUtil.getHbInterval() seconds.
		    ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);
	        exec.scheduleAtFixedRate(new Runnable() {
	            @Override
	            public void run() {
	                // Each send has its own try, so a failed heartbeat send is printed and the
	                // subscription message is still sent in the same run. Catching here also keeps
	                // the schedule running, since a scheduled task that throws is not run again.
	                try {
	                    //发心跳消息
	                	producer.produce(msg1,ImfMessageType.heartbeat);

	                } catch (ImfClientConnectionException e) {
	                    e.printStackTrace();
	                }
	                try {
	                    //发订阅消息
	    				producer.produce(msg,ImfMessageType.subscription);

	                } catch (ImfClientConnectionException e) {
	                    e.printStackTrace();
	                }
	            }
	        }, 5, ImfConfUtil.getHbInterval(), TimeUnit.SECONDS);
		try {
			// Nothing is published until the 5-second initial delay has passed, so the assertion
			// can only succeed if consume waits at least that long for a matching message.
			Assert.assertEquals(msg1, consumer.consume(ImfMessageType.heartbeat.buildSelector())); 
		} finally {
			// shutdownNow cancels the pending periodic runs and interrupts a run that is mid-send.
			// Being in finally, it does so even when the assertion fails.
			exec.shutdownNow();
		}
	}
	/**
	 * Unlike the other tests, this one hands consume a listener. The equality check sits inside
	 * handleMessage, so it only takes effect when consume actually calls the listener.
	 */
	@Test
	public void testConsumeWithImfMessageListener() throws ImfClientConnectionException
	{
		// This message names ORMS as sender and owner, where the other tests use AODB. The
		// comparison is on the full text, so the listener must receive exactly this string.
		final String msg = "<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>        <OperationMode>SYS</OperationMode>      <SendDateTime>2012-10-30T13:02:59</SendDateTime>         <CreateDateTime>2012-10-30T13:02:59</CreateDateTime>       <OriginalDateTime>2012-10-30T13:02:59</OriginalDateTime>         <Receiver>IMF</Receiver>         <Sender>ORMS</Sender>       <Owner>ORMS</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>122</SubscriptionRequestID>               <SyncMessageCount>3</SyncMessageCount>             </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>";
		
		producer.produce(msg);
		consumer.consume(new ImfMessageListener()
		{

			@Override
			public void handleMessage(String received)
			{
				Assert.assertEquals(msg,received);
			}
			
		});
	}
}
