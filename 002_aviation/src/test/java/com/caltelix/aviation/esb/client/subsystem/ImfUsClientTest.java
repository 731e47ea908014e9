/*
 * Exercises ImfUsClient.update against one server that StandInServer.start brings up once for the
 * whole class and that is stopped after the last test. Before each test, a client for
 * ImfServiceType.FUS comes from the factory, and a QueueConnector of type QProducer is built on
 * the destination that ConnectorType.QConsumer gives for FUS. The success test first puts a
 * prepared XML reply on that destination and then calls update with a full FlightData message. It
 * passes as long as update returns normally. The failure test queues nothing, removes the
 * PrimaryKey element from the same message, and passes only when update throws
 * ImfClientUsFailedException.
 */
package com.caltelix.aviation.esb.client.subsystem;

import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.connector.ConnectorType;
import com.caltelix.aviation.esb.client.connector.QueueConnector;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.esb.client.exception.ImfClientUsFailedException;
import com.caltelix.aviation.esb.client.exception.ImfServerUnknowException;

import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * Tests for ImfUsClient.update on the FUS service type, against the stand-in IMF server: update
 * returns on its Success reply and throws ImfClientUsFailedException on its SystemException.
 */
public class ImfUsClientTest {
	private static StandInServer server;

	/**
	 * Runs once, before setUp is called for any test in this class, so the server already exists
	 * when the first client and connector are built.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		// Stored in the static field so that stopServer acts on this same instance. If start
		// throws, none of the tests in this class run.
		server = StandInServer.start();
	}

	/**
	 * Runs once after every test has finished, whether the tests passed or failed.
	 */
	@AfterClass
	public static void stopServer() throws Exception {
		// Nothing restarts the server after this, so any test added to the class runs inside the
		// single window between startServer and stopServer.
		server.stop();
	}

	/**
	 * Both fields are reassigned in setUp before every test method, so each test works with the
	 * client and connector set up for it.
	 */
	ImfUsClient iuc = null;
	/**
	 * Only testUpdate_success sends through this connector. testUpdate_fail calls update without
	 * first putting anything on the queue.
	 */
	QueueConnector inConnector = null;
	
	/**
	 * JUnit makes a fresh test-class instance for each test method, so the fields start out null.
	 * These assignments are what give each test its client and connector, and the server is
	 * already running when they are made.
	 */
	@Before
	public void setUp() throws Exception {
		// The client comes from the factory for ImfServiceType.FUS. FUS is also the ServiceType
		// carried by the reply that testUpdate_success sends.
		iuc = ImfUsClient.getImfUsClient(ImfServiceType.FUS);
		// A producer (ConnectorType.QProducer) on the FUS client's OUT queue, as the settings name
		// it. The tests only ever call send on it.
		inConnector = new QueueConnector(ConnectorType.QConsumer.getServiceDestination(ImfServiceType.FUS),
				ConnectorType.QProducer);

	}

	/**
	 * Has no steps. The client and connector built in setUp are left as they are and replaced when
	 * the next test runs setUp.
	 */
	@After
	public void tearDown() throws Exception {
	}

	/**
	 * Sends a prepared reply to the queue, then calls update with a flight data message.
	 */
	@Test
	public void testUpdate_success() throws ImfClientConnectionException, InterruptedException, ImfClientUsFailedException,
			ImfClientMessageValidationException, ImfServerUnknowException {
		
		// Prepared reply: an Operation message of ServiceType FUS whose UpdateResponse has
		// UpdateRequestID 1 and UpdateStatus Success.
		String nextUs = "<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>129</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FUS</ServiceType>      <OperationMode>SYS</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>FIDS</Receiver>       <Sender>IMF</Sender>        <Owner>IMF</Owner>  </SysInfo>  <Operation>         <Update>            <UpdateResponse>                <UpdateRequestID>1</UpdateRequestID>                <UpdateStatus>Success</UpdateStatus>            </UpdateResponse>       </Update>   </Operation> </IMFRoot>";
		// The reply is sent before update is called, so it is already on the queue when update
		// runs. Its UpdateRequestID matches no request, so update waits for the IMF's own reply.
		inConnector.send(nextUs);
		
		// Update payload: a FlightData message in MOD mode, ServiceType FSS2, for departure
		// CA1234 at NKG on 2012-07-01. testUpdate_fail uses the same string without its
		// PrimaryKey.
		String us = "<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='/imf_client.xsd'>     <SysInfo>       <MessageSequenceID>1</MessageSequenceID>        <MessageType>FlightData</MessageType>       <ServiceType>FSS2</ServiceType>         <OperationMode>MOD</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>FIDS</Receiver>       <Sender>IMF</Sender>        <Owner>AODB</Owner>     </SysInfo>  <Data>      <PrimaryKey>            <FlightKey>                 <FlightScheduledDate>2012-07-01</FlightScheduledDate>               <FlightIdentity>CA1234</FlightIdentity>                 <FlightDirection>Departure</FlightDirection>                <BaseAirport>                   <AirportIATACode>NKG</AirportIATACode>              </BaseAirport>              <DetialedIdentity>                  <AirlineIATACode>CA</AirlineIATACode>                   <AirlineICAOCode>CCA</AirlineICAOCode>                  <FlightNumber>1234</FlightNumber>               </DetialedIdentity>             </FlightKey>        </PrimaryKey>       <FlightData>            <General>               <FlightScheduledDateTime>2012-07-01T20:15:00</FlightScheduledDateTime>              <Registeration>B222</Registeration>                 <CallSign>DLH1234</CallSign>                <AircraftType>                  <AircraftATACode>737</AircraftATACode>                  <AircraftCAOCode>B737</AircraftCAOCode>                 </AircraftType>                 <FlightCategory>PAX</FlightCategory>                <FlightServiceType>REG</FlightServiceType>              <FlightRoute>                   <IATARoute>                         <IATARouteAirport>NKG-PEK-PVG-SHA</IATARouteAirport>                        <IATAOriginAirport>NKG</IATAOriginAirport>                      <IATAViaAirport>PEK</IATAViaAirport>                        <IATAViaAirport>PVG</IATAViaAirport>                        <IATADestinationAirport>SHA</IATADestinationAirport>                    </IATARoute>                </FlightRoute>              <PreviousAirport>                   <AirportIATACode>SHA</AirportIATACode>                  <AirportICAOCode>ZSSS</AirportICAOCode>                 </PreviousAirport>              <FlightCountryType>D</FlightCountryType>                <LinkFlight>                    <FlightScheduledDate>2012-07-01</FlightScheduledDate>                   <FlightIdentity>CA1233</FlightIdentity>                     <FlightDirection>Arrival</FlightDirection>                  <BaseAirport>                       <AirportIATACode>NKG</AirportIATACode>                  </BaseAirport>              </LinkFlight>               <IsMasterFlight>Y</IsMasterFlight>              <MasterAndSlave>                    <SlaveFlight>                       <FlightIdentity>MU7777</FlightIdentity>                         <DetialedIdentity>                          <AirlineIATACode>MU</AirlineIATACode>                           <AirlineICAOCode>CES</AirlineICAOCode>                          <FlightNumber>7777</FlightNumber>                       </DetialedIdentity>                         <FlightScheduledDate>2012-07-01</FlightScheduledDate>                       <FlightDirection>Departure</FlightDirection>                    </SlaveFlight>                  <SlaveFlight>                       <FlightIdentity>MU8888</FlightIdentity>                         <DetialedIdentity>                          <AirlineIATACode>MU</AirlineIATACode>                           <AirlineICAOCode>CES</AirlineICAOCode>                          <FlightNumber>8888</FlightNumber>                       </DetialedIdentity>                         <FlightScheduledDate>2012-07-01</FlightScheduledDate>                       <FlightDirection>Departure</FlightDirection>                    </SlaveFlight>              </MasterAndSlave>           </General>          <OperationalDateTime>               <NextAirportArrivalDateTime>                    <EstimatedNextAirportArrivalDateTime>2012-07-01T21:10:00</EstimatedNextAirportArrivalDateTime>              </NextAirportArrivalDateTime>               <BestKnownDateTime>2012-07-01T20:10:00</BestKnownDateTime>          </OperationalDateTime>          <Status>                <OperationStatus>SCH</OperationStatus>              <FlightStatus>PLN</FlightStatus>            </Status>           <Payload>               <PayloadWeight>300</PayloadWeight>              <PassengerSeatingCapacity>200</PassengerSeatingCapacity>                <MaximumTakeoffWeight>280</MaximumTakeoffWeight>                <CrewNumber>15</CrewNumber>                 <Passenger>                     <TotalPassengersNumber>80</TotalPassengersNumber>                   <DomesticPassengersNumber>80</DomesticPassengersNumber>                     <TotalChildrenNumber>5</TotalChildrenNumber>                </Passenger>                <Baggage>                   <TotallBaggageWeight>200</TotallBaggageWeight>                  <DomesticBaggageWeight>180</DomesticBaggageWeight>                  <TransitlBaggageWeight>20</TransitlBaggageWeight>               </Baggage>          </Payload>      </FlightData>   </Data> </IMFRoot>";
		// There is no assertion. The test passes when update returns normally, and any of the
		// declared exceptions thrown by update or by the earlier send makes it fail. The payload
		// carries ServiceType FSS2 while the client was built for FUS, and the test does not check
		// that pairing.
		iuc.update(us);
	}

	/**
	 * The update of testUpdate_success without its PrimaryKey, which the IMF refuses with a
	 * SystemException.
	 */
	@Test(expected = ImfClientUsFailedException.class)
	public void testUpdate_fail() throws ImfClientConnectionException, InterruptedException, ImfClientUsFailedException {
		
		// Only the validation and unknown-server exceptions are caught here.
		// ImfClientUsFailedException escapes the method, which satisfies the expected attribute.
		// ImfClientConnectionException or InterruptedException also escape, but since neither is
		// the expected type, JUnit reports either as a failure.
		try {								
			// Character-for-character the same payload as in testUpdate_success.
			String us = "<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='/imf_client.xsd'>     <SysInfo>       <MessageSequenceID>1</MessageSequenceID>        <MessageType>FlightData</MessageType>       <ServiceType>FSS2</ServiceType>         <OperationMode>MOD</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>FIDS</Receiver>       <Sender>IMF</Sender>        <Owner>AODB</Owner>     </SysInfo>  <Data>      <PrimaryKey>            <FlightKey>                 <FlightScheduledDate>2012-07-01</FlightScheduledDate>               <FlightIdentity>CA1234</FlightIdentity>                 <FlightDirection>Departure</FlightDirection>                <BaseAirport>                   <AirportIATACode>NKG</AirportIATACode>              </BaseAirport>              <DetialedIdentity>                  <AirlineIATACode>CA</AirlineIATACode>                   <AirlineICAOCode>CCA</AirlineICAOCode>                  <FlightNumber>1234</FlightNumber>               </DetialedIdentity>             </FlightKey>        </PrimaryKey>       <FlightData>            <General>               <FlightScheduledDateTime>2012-07-01T20:15:00</FlightScheduledDateTime>              <Registeration>B222</Registeration>                 <CallSign>DLH1234</CallSign>                <AircraftType>                  <AircraftATACode>737</AircraftATACode>                  <AircraftCAOCode>B737</AircraftCAOCode>                 </AircraftType>                 <FlightCategory>PAX</FlightCategory>                <FlightServiceType>REG</FlightServiceType>              <FlightRoute>                   <IATARoute>                         <IATARouteAirport>NKG-PEK-PVG-SHA</IATARouteAirport>                        <IATAOriginAirport>NKG</IATAOriginAirport>                      <IATAViaAirport>PEK</IATAViaAirport>                        <IATAViaAirport>PVG</IATAViaAirport>                        <IATADestinationAirport>SHA</IATADestinationAirport>                    </IATARoute>                </FlightRoute>              <PreviousAirport>                   <AirportIATACode>SHA</AirportIATACode>                  <AirportICAOCode>ZSSS</AirportICAOCode>                 </PreviousAirport>              <FlightCountryType>D</FlightCountryType>                <LinkFlight>                    <FlightScheduledDate>2012-07-01</FlightScheduledDate>                   <FlightIdentity>CA1233</FlightIdentity>                     <FlightDirection>Arrival</FlightDirection>                  <BaseAirport>                       <AirportIATACode>NKG</AirportIATACode>                  </BaseAirport>              </LinkFlight>               <IsMasterFlight>Y</IsMasterFlight>              <MasterAndSlave>                    <SlaveFlight>                       <FlightIdentity>MU7777</FlightIdentity>                         <DetialedIdentity>                          <AirlineIATACode>MU</AirlineIATACode>                           <AirlineICAOCode>CES</AirlineICAOCode>                          <FlightNumber>7777</FlightNumber>                       </DetialedIdentity>                         <FlightScheduledDate>2012-07-01</FlightScheduledDate>                       <FlightDirection>Departure</FlightDirection>                    </SlaveFlight>                  <SlaveFlight>                       <FlightIdentity>MU8888</FlightIdentity>                         <DetialedIdentity>                          <AirlineIATACode>MU</AirlineIATACode>                           <AirlineICAOCode>CES</AirlineICAOCode>                          <FlightNumber>8888</FlightNumber>                       </DetialedIdentity>                         <FlightScheduledDate>2012-07-01</FlightScheduledDate>                       <FlightDirection>Departure</FlightDirection>                    </SlaveFlight>              </MasterAndSlave>           </General>          <OperationalDateTime>               <NextAirportArrivalDateTime>                    <EstimatedNextAirportArrivalDateTime>2012-07-01T21:10:00</EstimatedNextAirportArrivalDateTime>              </NextAirportArrivalDateTime>               <BestKnownDateTime>2012-07-01T20:10:00</BestKnownDateTime>          </OperationalDateTime>          <Status>                <OperationStatus>SCH</OperationStatus>              <FlightStatus>PLN</FlightStatus>            </Status>           <Payload>               <PayloadWeight>300</PayloadWeight>              <PassengerSeatingCapacity>200</PassengerSeatingCapacity>                <MaximumTakeoffWeight>280</MaximumTakeoffWeight>                <CrewNumber>15</CrewNumber>                 <Passenger>                     <TotalPassengersNumber>80</TotalPassengersNumber>                   <DomesticPassengersNumber>80</DomesticPassengersNumber>                     <TotalChildrenNumber>5</TotalChildrenNumber>                </Passenger>                <Baggage>                   <TotallBaggageWeight>200</TotallBaggageWeight>                  <DomesticBaggageWeight>180</DomesticBaggageWeight>                  <TransitlBaggageWeight>20</TransitlBaggageWeight>               </Baggage>          </Payload>      </FlightData>   </Data> </IMFRoot>";
			// substringBefore returns the text up to the first "<PrimaryKey>", ending just after
			// "<Data>" and its trailing spaces. substringAfter returns everything after the first
			// "</PrimaryKey>", starting with the whitespace before "<FlightData>". Joined, they
			// keep all other elements and drop the whole PrimaryKey block with its FlightKey for
			// CA1234. If the marker were missing, commons-lang would return the whole string from
			// substringBefore and an empty string from substringAfter, so the payload would reach
			// update unchanged.
			iuc.update(StringUtils.substringBefore(us, "<PrimaryKey>") + StringUtils.substringAfter(us, "</PrimaryKey>"));
	
		} catch (ImfClientMessageValidationException e) {
			// Only prints the trace. The method then returns normally, and JUnit fails the test
			// because the expected ImfClientUsFailedException was never thrown.
			e.printStackTrace();
		} catch (ImfServerUnknowException e) {
			// Same outcome as the validation branch: the trace goes to standard error, and the
			// test fails for lack of the expected exception.
			e.printStackTrace();
		}
	}

}
