package com.caltelix.aviation.esb.client.message;

import com.caltelix.aviation.esb.client.commons.EsbConfig;
import com.caltelix.aviation.esb.client.commons.ImfSequenceGenerator;
import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.util.Utils;

import java.util.Date;

/**
 * Builds the operation messages the client sends to the IMF server: the SysInfo header (receiver
 * IMF, sender and owner from the ESB config) and one Operation element.
 */
public class MessageBuilder {

	private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

	private static final ImfSequenceGenerator sequenceGenerator = new ImfSequenceGenerator();

	public static String buildHeartbeatMessage(ImfServiceType serviceType) {
		return build(serviceType, "<HeartBeat><HeartBeatRequest/></HeartBeat>");
	}

	public static String buildSubscribeRequest(ImfServiceType serviceType) {
		return build(serviceType, "<Subscription><SubscribeRequest/></Subscription>");
	}

	public static String buildUnsubscribeRequest(ImfServiceType serviceType) {
		return build(serviceType, "<Subscription><UnsubscribeRequest/></Subscription>");
	}

	/**
	 * Asks for all stored data of the service.
	 */
	public static String buildFullSyncRequest(ImfServiceType serviceType) {
		return buildPeriodSyncRequest(serviceType, null, null, null);
	}

	/**
	 * Asks for the data changed since syncStart and/or within periodStart..periodEnd; a null date
	 * is left out of the request.
	 */
	public static String buildPeriodSyncRequest(ImfServiceType serviceType, Date syncStart, Date periodStart,
			Date periodEnd) {
		return build(serviceType, "<Subscription><SyncRequest>" + dateElement("SyncStartDateTime", syncStart)
				+ dateElement("PeriodStartDateTime", periodStart) + dateElement("PeriodEndDateTime", periodEnd)
				+ "</SyncRequest></Subscription>");
	}

	/**
	 * The SSS2 request: a full sync of the service.
	 */
	public static String buildSs2Request(ImfServiceType serviceType) {
		return buildFullSyncRequest(serviceType);
	}

	private static String dateElement(String name, Date date) {
		if (date == null) {
			return "";
		}
		return "<" + name + ">" + Utils.formatDate(date, DATE_PATTERN) + "</" + name + ">";
	}

	private static String build(ImfServiceType serviceType, String operation) {
		String now = Utils.formatNow(DATE_PATTERN);
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><IMFRoot><SysInfo>"
				+ "<MessageSequenceID>" + sequenceGenerator.generateNextNumber() + "</MessageSequenceID>"
				+ "<MessageType>Operation</MessageType>"
				+ "<ServiceType>" + serviceType.name() + "</ServiceType>"
				+ "<OperationMode>SYS</OperationMode>"
				+ "<SendDateTime>" + now + "</SendDateTime>"
				+ "<CreateDateTime>" + now + "</CreateDateTime>"
				+ "<OriginalDateTime>" + now + "</OriginalDateTime>"
				+ "<Receiver>" + EsbConfig.getBaseRoute() + "</Receiver>"
				+ "<Sender>" + EsbConfig.getSenderCode() + "</Sender>"
				+ "<Owner>" + EsbConfig.getOwner() + "</Owner>"
				+ "</SysInfo><Operation>" + operation + "</Operation></IMFRoot>";
	}
}
