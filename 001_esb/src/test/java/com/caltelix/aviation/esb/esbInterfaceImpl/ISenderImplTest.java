/*
 * Each test gets its own server, client and FLIGHT sender, so stopping the server affects only
 * that test. The static EsbConstant timings are shortened inside the tests and reset in restore to
 * 10, 6 and 10, so they do not carry into other tests.
 */
package com.caltelix.aviation.esb.esbInterfaceImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltelix.aviation.esb.client.EsbClient;
import com.caltelix.aviation.esb.constants.EsbConstant;
import com.caltelix.aviation.esb.esbEnum.ErrorCodeEnum;
import com.caltelix.aviation.esb.esbEnum.EsbDataEnum;
import com.caltelix.aviation.esb.esbInterface.IBussReceiver;
import com.caltelix.aviation.esb.esbInterface.ISender;
import com.caltelix.aviation.esb.resultModel.EsbMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.StandInServer;

/**
 * A send that fails while the ESB's broker is down: the sender reconnects and resends, or reports
 * E_1008 when the wait runs out.
 */
public class ISenderImplTest {

    private StandInServer server;
    private EsbClient client;

    @Before
    public void openTopic() throws Exception {
        server = StandInServer.start();
        client = new EsbClient(new IBussReceiver() {
            public void receiveData(EsbMessage esbMessage) {
            }
        });
        client.login();
        client.connTopic("FLIGHT", EsbDataEnum.NONSEQDATA);
        // synbrokenPeriod is set to 1 only after the topic is open, so login and connTopic run
        // with the normal value.
        EsbConstant.synbrokenPeriod = 1;
    }

    @After
    public void restore() throws Exception {
        EsbConstant.synbrokenPeriod = 10;
        EsbConstant.upMain = 6;
        EsbConstant.brokenPeriod = 10;
        // A test that left the server stopped gets a new one, so logOut has a server to reach
        // before the final stop.
        if (null == server) {
            server = StandInServer.start();
        }
        client.logOut();
        server.stop();
    }

    @Test
    public void failedSendReconnectsAndResends() throws Exception {
        ISender sender = client.getSenders().get("FLIGHT");
        server.stop();
        server = null;
        // The server returns after three seconds while sendMessage is blocked reconnecting; join
        // also makes the new server field visible to restore.
        Thread restart = new Thread(() -> {
            try {
                Thread.sleep(3000);
                server = StandInServer.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        restart.start();
        JSONObject result = new JSONObject(sender.sendMessage("resent"));
        restart.join();
        assertTrue(result.getBoolean("operateFlag"));
        assertEquals("resent", result.getString("messageBody"));
    }

    @Test
    public void failedSendReportsE1008WhenNoReconnect() throws Exception {
        ISender sender = client.getSenders().get("FLIGHT");
        // upMain 1 and brokenPeriod 2 shorten the wait, and the server never returns, so the send
        // reports failure in its result instead of throwing.
        EsbConstant.upMain = 1;
        EsbConstant.brokenPeriod = 2;
        server.stop();
        server = null;
        JSONObject result = new JSONObject(sender.sendMessage("lost"));
        assertFalse(result.getBoolean("operateFlag"));
        assertEquals(0, result.getInt("successCount"));
        assertEquals(ErrorCodeEnum.E_1008.getMessage(), result.getString("message"));
    }
}
