/*
 * Drives the subsystem clients by hand from main. main only resubscribes: it gets the FSS
 * auto-subscribing client with a printing listener, unsubscribes it, then subscribes again.
 * sendFusMessage builds a FUS update from an XML template found on the configuration path, with a
 * fresh sequence number, and sends it through the update client. Exceptions are printed, not
 * rethrown.
 */
package com.caltelix.aviation.esb.client;

import com.caltelix.aviation.esb.client.commons.ImfSequenceGenerator;
import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;
import com.caltelix.aviation.esb.client.subsystem.ImfSsAutoClient;
import com.caltelix.aviation.esb.client.subsystem.ImfUsClient;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.configuration.ConfigurationUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppTest {

	ImfSsAutoClient ssAutoClient;

	public static void main(String[] args) {

		AppTest test = new AppTest();
		try {

			test.resubscribe();

		} catch (Exception e) {

			logger.error("+=+=+=+=+=+=+=+=+=+=+=+=print exception message here!!!!");
			e.printStackTrace();
		}

	}

	/**
	 * Shared by every template load, so each loaded message takes the next number.
	 */
	static ImfSequenceGenerator sequenceGenerator = new ImfSequenceGenerator();

	public static void sendFusMessage() {
		try {

			ImfUsClient imfUs = ImfUsClient.getImfUsClient(ImfServiceType.FUS);

			String message = loadMessageTemplate(ImfServiceType.FUS.toString());

			imfUs.update(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void resubscribe() {

		try {

			ImfMessageListener listener = new ImfMessageListener() {

				private static final long serialVersionUID = 5085404172506192761L;

				@Override
				public void handleMessage(String msg) {
					System.out.println(">>>>>>>>>>>>>>>>>>>>" + msg);
				}
			};

			ssAutoClient = ImfSsAutoClient.getImfSsAutoClient(
					ImfServiceType.FSS, listener);
			// Unsubscribing before subscribing gives the same end state whether or not a
			// subscription was already active.
			ssAutoClient.unSubscribe();
			ssAutoClient.subscribe();

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	private static String loadMessageTemplate(String servicetype) {
		if (StringUtils.isEmpty(servicetype)) {
			return null;
		}

		// Only the first three characters of the type string name the file, lowercased below; a
		// type string "ABCD" looks for "abc.xml".
		String fileName = StringUtils.substring(servicetype, 0, 3) + ".xml";

		URL url = ConfigurationUtils.locate(StringUtils.lowerCase(fileName));

		String template = null;
		try {
			template = IOUtils.toString(url, "UTF-8");
			// Only the first "@seqId@" in the template is replaced; any later ones are left as
			// they are.
			template = StringUtils.replaceOnce(template, "@seqId@",
					sequenceGenerator.generateNextNumber());

			System.out.println("The current sending message is: "
					+ StringUtils.deleteWhitespace(template));
		} catch (IOException e) {
			// A failed read leaves template null, so the caller gets null just as it does for an
			// empty type.
			e.printStackTrace();
		}

		return template;
	}

	private static final Logger logger = LoggerFactory
			.getLogger(AppTest.class);

}
