package com.caltelix.aviation.esb.client.subsystem;

import com.caltelix.aviation.esb.client.commons.EsbConfig;
import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientSsException;
import com.caltelix.aviation.esb.client.exception.ImfSynchronizationForbiddenException;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * Works against the FSS1 service of the stand-in. The static container gives every test the same
 * client, so state carries over, and JUnit fixes no test order.
 */
public class ImfSsManualClientTest {
    
    private ImfSsManualClient client = null;
    
    private static StandInServer server = null;
    
    /**
     * What the client's listener was handed.
     */
    private static List<String> handled = new ArrayList<String>();
    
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
        
        ImfMessageListener listener = new ImfMessageListener() {
            
            @Override
            public void handleMessage(String msg) {
                System.out.println(msg);
                handled.add(msg);
            }
            
        };
        
        client = ImfSsManualClient.getImfSsManualClient(ImfServiceType.FSS1, listener);
    }
    
    @After
    public void tearDown() throws Exception {}
    
    @Test
    public void testConnectionStatusOnline() {
        try {
            // A connection exception is only printed; the assertion below still decides.
            client.subscribe();
        } catch (ImfClientConnectionException e) {
            e.printStackTrace();
        }
        
        try {
            // The status is read two heartbeat intervals after subscribe returns.
            Thread.sleep(EsbConfig.getHeartbeatInterval() * 2000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        // Exact, case-sensitive match, while the client itself compares status names ignoring
        // case.
        Assert.assertEquals("online", client.connectionStatus());
    }
    
    @Test
    public void testSubscribe() {
        try {
            Assert.assertTrue(client.subscribe());
        } catch (ImfClientConnectionException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Unsubscribes first, since sync is refused while an earlier test left the shared client
     * online; the listener gets the three stored FSS messages and an End that counts them.
     */
    @Test
    public void testSync() throws ImfSynchronizationForbiddenException,
            ImfClientSsException, ImfClientConnectionException {
        Assert.assertTrue(client.unSubscribe());
        handled.clear();
        client.sync();
        Assert.assertEquals(4, handled.size());
        Assert.assertTrue(handled.get(3).contains("<SyncMessageCount>3</SyncMessageCount>"));
    }
    
    @Test
    public void testUnSubscribe() {
        try {
            // A connection exception is only printed and does not fail the test.
            Assert.assertTrue(client.unSubscribe());
        } catch (ImfClientConnectionException e) {
            e.printStackTrace();
        }
    }
    
}
