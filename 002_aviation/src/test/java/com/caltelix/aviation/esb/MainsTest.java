package com.caltelix.aviation.esb;

import com.caltelix.aviation.esb.client.util.Utils;
import com.caltelix.aviation.esb.jms.JMSUtilTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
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
	}
}
