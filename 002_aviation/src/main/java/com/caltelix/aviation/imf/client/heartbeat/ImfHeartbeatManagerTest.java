/*
 * JUnit 4 tests for the IMF heartbeat manager. Before each test, setUp builds a producer connector
 * and a consumer connector on the FSS1 topic and a status queue with room for ten entries, then
 * hands all three to a new manager; after each test both connectors are disconnected. The
 * tryHeartbeat tests run the exchange twice: once with nobody answering, expecting timeout, and
 * once with a scheduled publisher sending an Online response, expecting online. The static helpers
 * isOnline, isOffline and isHbMessage are checked against fixed XML messages. The last test clears
 * the heartbeat timestamp directory and prints the file that saveHbTimeStamp writes.
 */
package com.caltelix.aviation.imf.client.heartbeat;

import com.caltelix.aviation.imf.client.commons.ImfConfUtil;
import com.caltelix.aviation.imf.client.commons.ImfFileUtil;
import com.caltelix.aviation.imf.client.commons.ImfServiceType;
import com.caltelix.aviation.imf.client.connector.JmsConnector;
import com.caltelix.aviation.imf.client.connector.JmsConnectorType;
import com.caltelix.aviation.imf.client.connector.JmsTopicConnector;
import com.caltelix.aviation.imf.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.imf.client.message.ImfMessageListener;
import com.caltelix.aviation.imf.client.message.ImfMessageType;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImfHeartbeatManagerTest {

    /**
     * These fields are static, but setUp reassigns them before every test, so each test gets fresh
     * connectors, a fresh queue and a fresh manager.
     */
    private static ImfHeartbeatManager ihbm = null;
    private final static Logger logger = LoggerFactory.getLogger(ImfHeartbeatManagerTest.class);
    private static JmsTopicConnector in = null;
    private static JmsConnector out = null;
    /**
     * Created with capacity 10 in setUp and passed to the manager; the tests never read from it
     * themselves.
     */
    private static BlockingQueue<ImfHeartbeatStatusEnum> timeoutWatcher = null;
    /**
     * Prints each consumed message to standard output; only testHeartbeat uses it.
     */
    ImfMessageListener listener = null;

    @Before
    public void setUp() throws Exception {
        in = new JmsTopicConnector("FSS1", JmsConnectorType.topicProducer);
        out = new JmsTopicConnector("FSS1", JmsConnectorType.topicConsumer);
        timeoutWatcher = new ArrayBlockingQueue<ImfHeartbeatStatusEnum>(10);
        // The manager is bound to the FSS1 service type, which matches the topic name of both
        // connectors.
        ihbm = new ImfHeartbeatManager(in, out, timeoutWatcher, ImfServiceType.FSS1);
        listener = new ImfMessageListener() {
            public void handleMessage(String msg) {
                System.out.println(msg);
            }

        };
        // Waits five seconds after wiring before any test body runs; an interrupt is only logged
        // at debug level and setup carries on.
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            logger.debug("" + e);
        }
    }

    @After
    public void tearDown() throws Exception {
        // Both connectors are rebuilt in setUp, so closing them here releases each test's
        // connections before the next test opens new ones.
        in.disconnect();
        out.disconnect();
    }

    @Test
    public void testTryHeartbeat_timeout() {
        // Nothing publishes a response in this test, so the manager is expected to report timeout.
        // An ImfClientConnectionException is only logged, which lets the test pass without
        // reaching the assertion.
        ImfHeartbeatStatusEnum status = null;
        try {
            status = ihbm.tryHeartbeat();
            Assert.assertEquals(ImfHeartbeatStatusEnum.timeout, status);
        } catch (ImfClientConnectionException e) {
            logger.debug("the connection offline" + e);
        }
    }

    @Test
    public void testTryHeartbeat_online() {
        // A single scheduler thread publishes an Online HeartBeatResponse with request id 123
        // through the producer connector. The first send is after 5 seconds, then one every
        // getHbInterval seconds; for example, an interval of 10 sends at 5, 15 and 25 seconds.
        // Meanwhile tryHeartbeat blocks on the test thread and is expected to see online.
        ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);
        exec.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    in.produce("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>     <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>BSS1</ServiceType>         <OperationMode>SYS</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>FIDS</Receiver>       <Sender>IMF</Sender>        <Owner>IMF</Owner>  </SysInfo>  <Operation>         <HeartBeat>             <HeartBeatResponse>                 <ServiceStatus>Online</ServiceStatus>               <HeartBeatRequestD>123</HeartBeatRequestD>          </HeartBeatResponse>        </HeartBeat>    </Operation> </IMFRoot>",
                            ImfMessageType.heartbeat);
                } catch (ImfClientConnectionException e) {
                    // The exception is caught inside run, so it never escapes the task. With
                    // scheduleAtFixedRate a thrown exception would cancel all later sends.
                    e.printStackTrace();
                }
            }
        }, 5, ImfConfUtil.getHbInterval(), TimeUnit.SECONDS);
        ImfHeartbeatStatusEnum status = null;
        try {
            status = ihbm.tryHeartbeat();
            Assert.assertEquals(ImfHeartbeatStatusEnum.online, status);
        } catch (ImfClientConnectionException e) {
            logger.debug("the connection failed" + e);
        } finally {
            // Stops the publisher so it cannot answer the heartbeats of later tests.
            exec.shutdownNow();
        }
    }

    @Test
    public void testHeartbeat() {
        // A fresh status holder goes to heartbeat before the consumer starts listening. The
        // five-second sleep then gives the exchange time to update the holder before its status is
        // compared with "online".
        ImfHeartbeatStatus ihs = new ImfHeartbeatStatus();
        ihbm.heartbeat(ihs);
        out.consume(listener);
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A failed assertEquals throws AssertionError, which is an Error, not a RuntimeException,
        // so it still fails the test. The catch only swallows runtime exceptions from getStatus.
        try {
            Assert.assertEquals("online", ihs.getStatus());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    @Test
    public void testIsOnline_true() {
        // The message carries ServiceStatus Online, so isOnline must return true.
        Assert.assertTrue(ImfHeartbeatManager.isOnline("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>   <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>         <OperationMode>SYS</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>FIDS</Receiver>       <Sender>IMF</Sender>        <Owner>IMF</Owner>  </SysInfo>  <Operation>         <HeartBeat>             <HeartBeatResponse>                 <ServiceStatus>Online</ServiceStatus>               <HeartBeatRequestD>123</HeartBeatRequestD>          </HeartBeatResponse>        </HeartBeat>    </Operation> </IMFRoot>"));
    }

    @Test
    public void testIsOnline_false() {
        // This message is the same as in the previous test except that ServiceStatus is Offline,
        // which must make isOnline return false.
        Assert.assertFalse(ImfHeartbeatManager.isOnline("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>   <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>         <OperationMode>SYS</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>FIDS</Receiver>       <Sender>IMF</Sender>        <Owner>IMF</Owner>  </SysInfo>  <Operation>         <HeartBeat>             <HeartBeatResponse>                 <ServiceStatus>Offline</ServiceStatus>               <HeartBeatRequestD>123</HeartBeatRequestD>          </HeartBeatResponse>        </HeartBeat>    </Operation> </IMFRoot>"));
    }

    @Test
    public void testIsOffline_true() {
        // With ServiceStatus Offline, isOffline must return true; the next test flips the status
        // to Online and expects false.
        Assert.assertTrue(ImfHeartbeatManager.isOffline("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>   <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>         <OperationMode>SYS</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>FIDS</Receiver>       <Sender>IMF</Sender>        <Owner>IMF</Owner>  </SysInfo>  <Operation>         <HeartBeat>             <HeartBeatResponse>                 <ServiceStatus>Offline</ServiceStatus>               <HeartBeatRequestD>123</HeartBeatRequestD>          </HeartBeatResponse>        </HeartBeat>    </Operation> </IMFRoot>"));
    }

    @Test
    public void testIsOffline_false() {
        Assert.assertFalse(ImfHeartbeatManager.isOffline("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>   <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>         <OperationMode>SYS</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>FIDS</Receiver>       <Sender>IMF</Sender>        <Owner>IMF</Owner>  </SysInfo>  <Operation>         <HeartBeat>             <HeartBeatResponse>                 <ServiceStatus>Online</ServiceStatus>               <HeartBeatRequestD>123</HeartBeatRequestD>          </HeartBeatResponse>        </HeartBeat>    </Operation> </IMFRoot>"));
    }

    @Test
    public void testIsHbMessage_true() {
        // A HeartBeatResponse whose status is Offline must still count as a heartbeat message, so
        // isHbMessage does not depend on the reported status.
        Assert.assertTrue(ImfHeartbeatManager.isHbMessage("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>   <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>         <OperationMode>SYS</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>FIDS</Receiver>       <Sender>IMF</Sender>        <Owner>IMF</Owner>  </SysInfo>  <Operation>         <HeartBeat>             <HeartBeatResponse>                 <ServiceStatus>Offline</ServiceStatus>               <HeartBeatRequestD>123</HeartBeatRequestD>          </HeartBeatResponse>        </HeartBeat>    </Operation> </IMFRoot>"));
    }

    @Test
    public void testIsHbMessage_false() {
        // This input is a subscription response with no HeartBeat element and service type FSS2,
        // so isHbMessage must reject it.
        Assert.assertTrue(! ImfHeartbeatManager.isHbMessage("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../imf_client.xsd'>  <SysInfo>       <MessageSequenceID>1</MessageSequenceID>        <MessageType>Operation</MessageType>        <ServiceType>FSS2</ServiceType>         <OperationMode>SYS</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>FIDS</Receiver>       <Sender>IMF</Sender>        <Owner>IMF</Owner>  </SysInfo>  <Operation>         <Subscription>          <SubscribeResponse>                 <SubscriptionStatus>End</SubscriptionStatus>                <SubscriptionRequestID>1</SubscriptionRequestID>                <SyncMessageCount>380</SyncMessageCount>            </SubscribeResponse>        </Subscription>     </Operation> </IMFRoot>"));
    }

    @Test
    public void testSaveHbTimeStamp() {
        String msg = "<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>   <SysInfo>       <MessageSequenceID>123</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FSS1</ServiceType>         <OperationMode>SYS</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>FIDS</Receiver>       <Sender>IMF</Sender>        <Owner>IMF</Owner>  </SysInfo>  <Operation>         <HeartBeat>             <HeartBeatResponse>                 <ServiceStatus>Offline</ServiceStatus>               <HeartBeatRequestD>123</HeartBeatRequestD>          </HeartBeatResponse>        </HeartBeat>    </Operation> </IMFRoot>";
        // Pulls the text between the ServiceType tags, here "FSS1". That text becomes the name of
        // the timestamp file checked below.
        String serviceType = StringUtils.substringBetween(msg, "<ServiceType>", "</ServiceType>");
        // The timestamp directory is resolved under the working directory, as user.dir followed by
        // the configured directory name.
        final File file = new File(System.getProperty("user.dir") + File.separator + ImfConfUtil.getHbTimeStampDir() + File.separator);
        try {
            // The directory is removed first, so the file read later can only come from this run's
            // saveHbTimeStamp call. A failed delete is printed and the test continues.
            FileUtils.deleteDirectory(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        File fl = new File(file + File.separator + serviceType);
        FileUtils.getFile(fl);
        // Expected to write the timestamp to the file named after the message's service type, that
        // is user.dir, then the timestamp directory, then FSS1.
        ImfFileUtil.saveHbTimeStamp(msg);
        try {
            // The file's content is only printed, not asserted. An IOException from the read is
            // printed and does not fail the test.
            System.out.println(FileUtils.readFileToString(fl));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
