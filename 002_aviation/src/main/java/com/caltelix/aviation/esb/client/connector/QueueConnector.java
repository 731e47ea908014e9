/*
 * Builds a point-to-point connector on top of Connector. Each constructor first hands the
 * connection settings to init and then calls connectUntilConnected with the role. The one
 * override, createDestination, turns the stored destination name into a queue through the session.
 * testSerializable times repeated sends over one connector.
 */
package com.caltelix.aviation.esb.client.connector;

import com.caltelix.aviation.esb.client.commons.EsbConfig;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;

import javax.jms.Destination;
import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queue-based connector. It differs from ImfConnector only in creating a queue destination
 * from the session.
 */
public class QueueConnector extends Connector {

	private static final Logger logger = LoggerFactory.getLogger(QueueConnector.class);

	/**
	 * init's exceptions reach the caller. Connection failures are then retried by
	 * connectUntilConnected for as long as connect returns false.
	 */
	public QueueConnector(String destinationName, ConnectorType connectorType) throws ImfClientConnectionException {
		super.init(destinationName, EsbConfig.getHost(), EsbConfig.getChannel(), EsbConfig.getPort(),
				EsbConfig.getQueueManager(), EsbConfig.getSsid(), EsbConfig.getUser());

		connectUntilConnected(connectorType);
	}

	/**
	 * Same retry loop as above, but with the connection settings passed in rather than read from
	 * EsbConfig.
	 */
	public QueueConnector(String destinationName, ConnectorType connectorType, String host, String channel,
			int port, String qmgr, int ccsid, String user) throws ImfClientConnectionException {
		super.init(destinationName, host, channel, port, qmgr, ccsid, user);

		connectUntilConnected(connectorType);
	}
	//由session创建点对点的队列目的地
	@Override
	Destination createDestination() throws ImfClientConnectionException {
		try {
			// The queue is named by getDestinationName(). A failure is logged with its cause and
			// rethrown wrapped, so callers only ever see ImfClientConnectionException.
			return getSession().createQueue(getDestinationName());
		} catch (JMSException e) {
			logger.error("failed to create destination from session.", e);
			throw new ImfClientConnectionException(e);
		}
	}

	/**
	 * Sends one fixed XML message 10,000 times over a single QProducer connector and logs the
	 * total elapsed time. Any ImfClientConnectionException stops the run and is logged with the
	 * same message, whether it came from the constructor or from a send.
	 */
	public static void testSerializable() {
		try {
			QueueConnector jpc = new QueueConnector("IN.LQ.BSS1.FQDB", ConnectorType.QProducer);

			String msg = "<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../imf_client.xsd'>    <SysInfo>       <MessageSequenceID>111111</MessageSequenceID>        <MessageType>ResourceData</MessageType>         <ServiceType>RSS2</ServiceType>         <OperationMode>DEL</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>FIDS</Receiver>       <Sender>IMF</Sender>        <Owner>ORMS</Owner>         <Priority>0</Priority>  </SysInfo>  <Data>      <PrimaryKey>            <ResourceKey>               <ResourceCategory>CheckInDesk</ResourceCategory>                <ResourceID>D1-D2</ResourceID>          </ResourceKey>      </PrimaryKey>   </Data> </IMFRoot>";
			int counts = 10000;
			long start = System.nanoTime();
			for (int i = 0; i < counts; i++) {
				jpc.send(msg);
			}

			// The figure covers the whole loop, so the per-send average is this value divided by
			// counts; 2,000,000,000 ns over 10,000 sends is 200,000 ns each.
			logger.error("send " + counts + " times takes: " + (System.nanoTime() - start) + " nano seconds.");
		} catch (ImfClientConnectionException e) {
			logger.error("create a QueueConnector instance failed.", e);
		}
	}
}
