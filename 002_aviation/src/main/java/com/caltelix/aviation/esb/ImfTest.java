/*
 * Subscribes to the FSS service through the auto-subscribing client, passing a listener that
 * prints every message handed to it on standard output. Any exception from getting the client or
 * subscribing is printed instead of being thrown out of main.
 */
package com.caltelix.aviation.esb;

import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;
import com.caltelix.aviation.esb.client.subsystem.ImfSsAutoClient_org;

public class ImfTest {

	public static void main(String[] args) {
		runSubscription();

	}

	public static void runSubscription() {
		try {

			ImfMessageListener listener = new ImfMessageListener() {

				private static final long serialVersionUID = 1L;

				@Override
				public void handleMessage(String message) {
					System.out.println("send message>>>>>\n" + message);
				}
			};

			ImfSsAutoClient_org ssAutoClient = ImfSsAutoClient_org
					.getImfSsAutoClient(ImfServiceType.FSS, listener);

			ssAutoClient.subscribe();

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

}
