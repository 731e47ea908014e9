package com.caltelix.aviation.esb.client;

import com.caltelix.aviation.esb.client.commons.EsbConfig;
import com.caltelix.aviation.esb.client.commons.ImfFileUtil;
import com.caltelix.aviation.esb.client.commons.ImfServiceType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * AppTest's resubscribe, as its main runs it: FSS is unsubscribed and subscribed again, the data the
 * IMF holds and a later update are printed.
 */
public class AppTestMainTest {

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
	public void testResubscribe() throws Exception {
		File timestamp = new File(EsbConfig.getUserHome() + File.separator + EsbConfig.getTimestampDir()
				+ File.separator + ImfServiceType.FSS1.name());
		timestamp.delete();
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true));
		try {
			AppTest app = new AppTest();
			app.resubscribe();
			Assert.assertEquals("online", app.ssAutoClient.connectionStatus());
			Assert.assertTrue(printed.toString().contains("CA1234"));
			Assert.assertTrue(printed.toString().contains("MU5101"));
			Assert.assertTrue(printed.toString().contains("CZ3302"));
			Assert.assertTrue(printed.toString().contains("<SyncMessageCount>3</SyncMessageCount>"));
			// the Online subscription leaves its time in the timestamp file
			Assert.assertNotNull(ImfFileUtil.loadTimestamp(ImfServiceType.FSS1));

			// sendFusMessage updates the flight of fus.xml; the IMF sends it on to the subscribed client
			int held = printed.toString().split("CA1234").length;
			AppTest.sendFusMessage();
			for (int i = 0; i < 50 && printed.toString().split("CA1234").length == held; i++) {
				Thread.sleep(100);
			}
			Assert.assertTrue(printed.toString().split("CA1234").length > held);
		} finally {
			System.setOut(out);
			System.out.print(printed);
		}
	}
}
