/*
 * Runs ImfTest.main against a StandInServer that is started once for the class and captures
 * everything main prints. It then checks that the FSS client cached by that run reports online. It
 * also checks that the output holds three flight identities and the End subscription status.
 */
package com.caltelix.aviation.esb;

import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.subsystem.ImfSsAutoClient_org;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * ImfTest's main subscribes FSS through ImfSsAutoClient_org and prints the data the IMF holds.
 */
public class ImfTestMainTest {

	private static StandInServer server = null;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void testMain() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// The capture stream autoflushes, so each print is in the buffer when checked; the finally
		// restores System.out and echoes the capture, so a failing run still shows what main
		// printed.
		System.setOut(new PrintStream(printed, true));
		try {
			ImfTest.main(new String[0]);
		} finally {
			System.setOut(out);
			System.out.print(printed);
		}
		// the client made by main is the one cached for FSS
		Assert.assertEquals("online", ImfSsAutoClient_org.getImfSsAutoClient(ImfServiceType.FSS, null)
				.connectionStatus());
		Assert.assertTrue(printed.toString().contains("CA1234"));
		Assert.assertTrue(printed.toString().contains("MU5101"));
		Assert.assertTrue(printed.toString().contains("CZ3302"));
		Assert.assertTrue(printed.toString().contains("<SubscriptionStatus>End</SubscriptionStatus>"));
	}
}
