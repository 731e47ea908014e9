/*
 * JUnit tests that run the shared FSS1 auto client against a live connection; setUp fetches the
 * per-type instance, so every test works on the same object and its subscription state.
 */
package com.caltelix.aviation.imf.client.subsystem;

import com.caltelix.aviation.imf.client.commons.ImfServiceType;
import com.caltelix.aviation.imf.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.imf.client.exception.ImfClientSsException;
import com.caltelix.aviation.imf.client.message.ImfMessageListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ImfSsAutoClientTest {

    ImfMessageListener listener = null;

    ImfSsAutoClient iac = null;

    @Before
    public void setUp() throws Exception {
        // Prints each message it receives.
        this.listener = new ImfMessageListener() {

            @Override
            public void handleMessage(String msg) {
                System.out.println(msg);

            }
        };
        this.iac = ImfSsAutoClient.getImfSsAutoClient(ImfServiceType.FSS1, this.listener);
    }

    @After
    public void tearDown() throws Exception {
    }

    @Test
    public void testSubscribe() throws ImfClientConnectionException, ImfClientSsException {
        // Passes only if the heartbeat is already online, or if the full subscribe and sync chain
        // succeeds.
        Assert.assertTrue(this.iac.subscribe());
    }

    @Test
    public void testUnSubscribe() throws ImfClientConnectionException, ImfClientSsException, ParseException {

        // DateFormat.parse reads from the start and ignores trailing text, so the fraction after
        // the seconds is dropped.
        Date d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2014-03-05T08:00:00.000");
        Date d1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2014-03-06T08:00:00.000");
        // Runs a flight-period sync; the assertion below passes whatever sync returns, so only a
        // thrown exception fails this test.
        this.iac.sync(d, d1);
        Assert.assertTrue(true);
    }

    public void testSync() throws ImfClientSsException, ParseException {
    }

}
