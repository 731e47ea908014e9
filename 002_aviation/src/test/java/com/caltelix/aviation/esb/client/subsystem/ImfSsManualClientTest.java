package com.caltelix.aviation.esb.client.subsystem;

import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientSsException;
import com.caltelix.aviation.esb.client.exception.ImfSynchronizationForbiddenException;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Works against the live FSS1 service. The static container gives every test the same client, so
 * state carries over, and JUnit fixes no test order.
 */
public class ImfSsManualClientTest {
    
    private ImfSsManualClient client = null;
    
    @Before
    public void setUp() throws Exception {
        
        ImfMessageListener listener = new ImfMessageListener() {
            
            @Override
            public void handleMessage(String msg) {
                System.out.println(msg);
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
            // The status is read 5 s after subscribe returns.
            Thread.sleep(5000);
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
    
    @Test
    public void testSync() throws ImfSynchronizationForbiddenException,
            ImfClientSsException {
        // Throws ImfSynchronizationForbiddenException if an earlier test left the shared client
        // online.
        client.sync();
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
