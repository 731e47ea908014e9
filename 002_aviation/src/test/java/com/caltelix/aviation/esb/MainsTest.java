/*
 * Checks two sets of example mains: JMSUtilTest.main must publish on topic FSS1 of a StandInServer
 * broker, and Utils.main followed by Test.main must print lines in a fixed order, which the second
 * test picks out by index.
 */
package com.caltelix.aviation.esb;

import com.caltelix.aviation.esb.client.util.Utils;
import com.caltelix.aviation.esb.jms.JMSUtilTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.LocalDateTime;
import java.util.Date;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Assert;
import org.junit.Test;

import standin.StandInServer;

/**
 * The small example mains: each runs and ends, doing what it prints.
 */
public class MainsTest {

	@Test
	public void testJmsUtilMainSendsOnTopic() throws Exception {
		StandInServer server = StandInServer.start();
		Connection connection = new ActiveMQConnectionFactory(server.brokerUrl()).createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The consumer is created before main runs because a non-durable topic consumer only
			// gets messages sent after it exists; receive waits up to 5000 ms, and a null result
			// would end in a NullPointerException at the cast.
			MessageConsumer consumer = session.createConsumer(session.createTopic("FSS1"));
			JMSUtilTest.main(new String[0]);
			Assert.assertEquals("test from user2", ((TextMessage) consumer.receive(5000)).getText());
		} finally {
			connection.close();
			server.stop();
		}
	}

	@Test
	public void testUtilsAndTestMainsPrint() {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true));
		try {
			Utils.main(new String[0]);
			com.caltelix.aviation.esb.Test.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = printed.toString().split("\\R");
		Assert.assertEquals(Utils.formatNow("yyyyMMdd"), lines[1].substring(0, 8));
		Assert.assertEquals(new Date(1562903637000L).toString(), lines[3]);
		Assert.assertEquals("print runtimeException!!!!", lines[4]);
		// formatting and parsing agree with the +08:00 conversions, and an offset in the text is applied
		Assert.assertEquals("20190712115357", Utils.formatDate(Utils.toDate(LocalDateTime.of(2019, 7, 12, 11, 53, 57)), "yyyyMMddHHmmss"));
		// 20190712035357+0000 is 03:53:57 UTC, the same instant as 11:53:57 at +08:00 on the line
		// above, which is 1562903637000 ms after the epoch.
		Assert.assertEquals(1562903637000L, Utils.parseDate("20190712035357+0000", "yyyyMMddHHmmssZ").getTime());
	}
}
