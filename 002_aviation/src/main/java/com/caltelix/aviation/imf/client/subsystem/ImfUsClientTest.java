/*
 * Exercises ImfUsClient.update against the FUS service over JMS. The client comes from the
 * per-type cache, so all tests share one instance, while each test gets a fresh queue producer
 * that tearDown disconnects. The success test schedules a reply on a second thread so that it
 * lands while update blocks waiting for it. The failure test sends no reply, so update runs out of
 * attempts and throws ImfServerUnknowException, which the test catches and prints.
 */
package com.caltelix.aviation.imf.client.subsystem;

import com.caltelix.aviation.imf.client.commons.ImfServiceType;
import com.caltelix.aviation.imf.client.connector.JmsConnectorType;
import com.caltelix.aviation.imf.client.connector.JmsP2pConnector;
import com.caltelix.aviation.imf.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.imf.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.imf.client.exception.ImfClientUsFailedException;
import com.caltelix.aviation.imf.client.exception.ImfServerUnknowException;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * @see ImfUsClient Test
 */
public class ImfUsClientTest {

	/**
	 * Taken from the static container in ImfUsClient, so after the first test this is the same
	 * object with the same updateWatcher queue; update clears that queue on entry, so an entry
	 * left by an earlier test cannot answer a later call.
	 */
	ImfUsClient iuc = null;
	/**
	 * Producer for the queue named in setUp; only testUpdate_success puts anything on it, though
	 * both tests create and disconnect one.
	 */
	JmsP2pConnector inConnector = null;
	
	/**
	 * Runs before each test. The first call builds the FUS client, throwing
	 * ImfClientInvalidServiceTypeException if ImfServiceType.validUs rejects FUS; later calls
	 * return the cached client.
	 */
	@Before
	public void setUp() throws Exception {
		iuc = ImfUsClient.getImfUsClient(ImfServiceType.FUS);
		// A new connector of type QProducer for every test, so the test can put messages on this
		// queue itself.
		inConnector = new JmsP2pConnector("OUT.LQ.FUS.ORMS", JmsConnectorType.QProducer);
	}

	@After
	public void tearDown() throws Exception {
		// Pairs with setUp, which makes a new connector for every test, so each one is
		// disconnected before the next is created.
		inConnector.disconnect();
	}

	/**
	 * Calls update, and one second later puts a ready-made FUS Operation reply holding an
	 * UpdateResponse with status Success on the queue. The listener turns that reply into a
	 * success entry while update waits, so update returns on its first attempt.
	 */
	@Test
	public void testUpdate_success() throws ImfClientConnectionException, InterruptedException, ImfClientUsFailedException {
		// One thread is enough for the single scheduled reply; it runs apart from the test thread,
		// which stays blocked inside update on the watcher poll.
		ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);
		// The try makes the finally below shut the executor down on every exit, including an
		// ImfClientUsFailedException that the catches here let through.
		try {
			// The reply is produced after update has started. The listener takes a reply as soon as
			// it arrives, and update clears the watcher queue first, so a reply produced earlier
			// would be lost.
			exec.schedule(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// The reply goes out one second after scheduling. If the configured receive
					// timeout were under one second, the first poll would return null, sendMessage
					// would return false and update would send again; the success entry stays in
					// the watcher, because only the start of update clears it, so the next poll
					// takes it.
					inConnector.produce("<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>129</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FUS</ServiceType>      <OperationMode>SYS</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>FIDS</Receiver>       <Sender>IMF</Sender>        <Owner>IMF</Owner>  </SysInfo>  <Operation>         <Update>            <UpdateResponse>                <UpdateRequestID>1</UpdateRequestID>                <UpdateStatus>Success</UpdateStatus>            </UpdateResponse>       </Update>   </Operation> </IMFRoot>");
					// Callable<Void> needs a return value and null is the only Void value; an
					// exception from produce would stay in the scheduled future, which nothing
					// reads, so the test would instead see update run out of attempts.
					return null;
				}
			}, 1, TimeUnit.SECONDS);
			// Sends a FlightData message as ImfMessageType.business, then waits on the watcher. A
			// success entry returns at once. A failure entry throws ImfClientUsFailedException
			// with its code and message, which this test declares and does not catch. A timeout,
			// or a reply that is neither kind, makes sendMessage return false and update send the
			// same text again.
			iuc.update("<?xml version=\'1.0\' encoding=\'UTF-8\'?> <IMFRoot xmlns:xsi=\'http://www.w3.org/2001/XMLSchema-instance\' xsi:noNamespaceSchemaLocation=\'/imf_client.xsd\'>     <SysInfo>       <MessageSequenceID>1</MessageSequenceID>        <MessageType>FlightData</MessageType>       <ServiceType>FSS2</ServiceType>         <OperationMode>MOD</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>FIDS</Receiver>       <Sender>IMF</Sender>        <Owner>AODB</Owner>     </SysInfo>  <Data>      <PrimaryKey>            <FlightKey>                 <FlightScheduledDate>2012-07-01</FlightScheduledDate>               <FlightIdentity>CA1234</FlightIdentity>                 <FlightDirection>Departure</FlightDirection>                <BaseAirport>                   <AirportIATACode>NKG</AirportIATACode>              </BaseAirport>              <DetialedIdentity>                  <AirlineIATACode>CA</AirlineIATACode>                   <AirlineICAOCode>CCA</AirlineICAOCode>                  <FlightNumber>1234</FlightNumber>               </DetialedIdentity>             </FlightKey>        </PrimaryKey>       <FlightData>            <General>               <FlightScheduledDateTime>2012-07-01T20:15:00</FlightScheduledDateTime>              <Registeration>B222</Registeration>                 <CallSign>DLH1234</CallSign>                <AircraftType>                  <AircraftATACode>737</AircraftATACode>                  <AircraftCAOCode>B737</AircraftCAOCode>                 </AircraftType>                 <FlightCategory>PAX</FlightCategory>                <FlightServiceType>REG</FlightServiceType>              <FlightRoute>                   <IATARoute>                         <IATARouteAirport>NKG-PEK-PVG-SHA</IATARouteAirport>                        <IATAOriginAirport>NKG</IATAOriginAirport>                      <IATAViaAirport>PEK</IATAViaAirport>                        <IATAViaAirport>PVG</IATAViaAirport>                        <IATADestinationAirport>SHA</IATADestinationAirport>                    </IATARoute>                </FlightRoute>              <PreviousAirport>                   <AirportIATACode>SHA</AirportIATACode>                  <AirportICAOCode>ZSSS</AirportICAOCode>                 </PreviousAirport>              <FlightCountryType>D</FlightCountryType>                <LinkFlight>                    <FlightScheduledDate>2012-07-01</FlightScheduledDate>                   <FlightIdentity>CA1233</FlightIdentity>                     <FlightDirection>Arrival</FlightDirection>                  <BaseAirport>                       <AirportIATACode>NKG</AirportIATACode>                  </BaseAirport>              </LinkFlight>               <IsMasterFlight>Y</IsMasterFlight>              <MasterAndSlave>                    <SlaveFlight>                       <FlightIdentity>MU7777</FlightIdentity>                         <DetialedIdentity>                          <AirlineIATACode>MU</AirlineIATACode>                           <AirlineICAOCode>CES</AirlineICAOCode>                          <FlightNumber>7777</FlightNumber>                       </DetialedIdentity>                         <FlightScheduledDate>2012-07-01</FlightScheduledDate>                       <FlightDirection>Departure</FlightDirection>                    </SlaveFlight>                  <SlaveFlight>                       <FlightIdentity>MU8888</FlightIdentity>                         <DetialedIdentity>                          <AirlineIATACode>MU</AirlineIATACode>                           <AirlineICAOCode>CES</AirlineICAOCode>                          <FlightNumber>8888</FlightNumber>                       </DetialedIdentity>                         <FlightScheduledDate>2012-07-01</FlightScheduledDate>                       <FlightDirection>Departure</FlightDirection>                    </SlaveFlight>              </MasterAndSlave>           </General>          <OperationalDateTime>               <NextAirportArrivalDateTime>                    <EstimatedNextAirportArrivalDateTime>2012-07-01T21:10:00</EstimatedNextAirportArrivalDateTime>              </NextAirportArrivalDateTime>               <BestKnownDateTime>2012-07-01T20:10:00</BestKnownDateTime>          </OperationalDateTime>          <Status>                <OperationStatus>SCH</OperationStatus>              <FlightStatus>PLN</FlightStatus>            </Status>           <Payload>               <PayloadWeight>300</PayloadWeight>              <PassengerSeatingCapacity>200</PassengerSeatingCapacity>                <MaximumTakeoffWeight>280</MaximumTakeoffWeight>                <CrewNumber>15</CrewNumber>                 <Passenger>                     <TotalPassengersNumber>80</TotalPassengersNumber>                   <DomesticPassengersNumber>80</DomesticPassengersNumber>                     <TotalChildrenNumber>5</TotalChildrenNumber>                </Passenger>                <Baggage>                   <TotallBaggageWeight>200</TotallBaggageWeight>                  <DomesticBaggageWeight>180</DomesticBaggageWeight>                  <TransitlBaggageWeight>20</TransitlBaggageWeight>               </Baggage>          </Payload>      </FlightData>   </Data> </IMFRoot>");
		} catch (ImfClientMessageValidationException e) {
			// Validation errors come from send, which sendMessage logs and rethrows wrapped; here
			// they are printed and the test method returns normally.
			e.printStackTrace();
		} catch (ImfServerUnknowException e) {
			// Reached only when every one of the getUsRetryTimes attempts got no success or
			// failure entry within the receive timeout, or at once when the retry count is zero
			// and the loop never runs.
			e.printStackTrace();
		} finally {
			// shutdownNow drops the reply if update finished before the one-second delay, so it is
			// not produced after this test ends, and it ends the executor thread.
			exec.shutdownNow();
		}
	}
	
	/**
	 * Sends the same message with no reply scheduled, so each attempt waits the full receive
	 * timeout and returns false. For example, with three retries and a ten-second timeout, update
	 * sends three times and throws ImfServerUnknowException after about thirty seconds; the catch
	 * below prints it.
	 */
	@Test
	public void testUpdate_fail() throws ImfClientConnectionException, InterruptedException, ImfClientUsFailedException {
		try {
			// A failure reply arriving here, say code E01 and message bad, would come out as
			// ImfClientUsFailedException naming both, and it would escape through the throws
			// clause, since only the two exceptions below are caught.
			iuc.update("<?xml version=\'1.0\' encoding=\'UTF-8\'?> <IMFRoot xmlns:xsi=\'http://www.w3.org/2001/XMLSchema-instance\' xsi:noNamespaceSchemaLocation=\'/imf_client.xsd\'>     <SysInfo>       <MessageSequenceID>1</MessageSequenceID>        <MessageType>FlightData</MessageType>       <ServiceType>FSS2</ServiceType>         <OperationMode>MOD</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>FIDS</Receiver>       <Sender>IMF</Sender>        <Owner>AODB</Owner>     </SysInfo>  <Data>      <PrimaryKey>            <FlightKey>                 <FlightScheduledDate>2012-07-01</FlightScheduledDate>               <FlightIdentity>CA1234</FlightIdentity>                 <FlightDirection>Departure</FlightDirection>                <BaseAirport>                   <AirportIATACode>NKG</AirportIATACode>              </BaseAirport>              <DetialedIdentity>                  <AirlineIATACode>CA</AirlineIATACode>                   <AirlineICAOCode>CCA</AirlineICAOCode>                  <FlightNumber>1234</FlightNumber>               </DetialedIdentity>             </FlightKey>        </PrimaryKey>       <FlightData>            <General>               <FlightScheduledDateTime>2012-07-01T20:15:00</FlightScheduledDateTime>              <Registeration>B222</Registeration>                 <CallSign>DLH1234</CallSign>                <AircraftType>                  <AircraftATACode>737</AircraftATACode>                  <AircraftCAOCode>B737</AircraftCAOCode>                 </AircraftType>                 <FlightCategory>PAX</FlightCategory>                <FlightServiceType>REG</FlightServiceType>              <FlightRoute>                   <IATARoute>                         <IATARouteAirport>NKG-PEK-PVG-SHA</IATARouteAirport>                        <IATAOriginAirport>NKG</IATAOriginAirport>                      <IATAViaAirport>PEK</IATAViaAirport>                        <IATAViaAirport>PVG</IATAViaAirport>                        <IATADestinationAirport>SHA</IATADestinationAirport>                    </IATARoute>                </FlightRoute>              <PreviousAirport>                   <AirportIATACode>SHA</AirportIATACode>                  <AirportICAOCode>ZSSS</AirportICAOCode>                 </PreviousAirport>              <FlightCountryType>D</FlightCountryType>                <LinkFlight>                    <FlightScheduledDate>2012-07-01</FlightScheduledDate>                   <FlightIdentity>CA1233</FlightIdentity>                     <FlightDirection>Arrival</FlightDirection>                  <BaseAirport>                       <AirportIATACode>NKG</AirportIATACode>                  </BaseAirport>              </LinkFlight>               <IsMasterFlight>Y</IsMasterFlight>              <MasterAndSlave>                    <SlaveFlight>                       <FlightIdentity>MU7777</FlightIdentity>                         <DetialedIdentity>                          <AirlineIATACode>MU</AirlineIATACode>                           <AirlineICAOCode>CES</AirlineICAOCode>                          <FlightNumber>7777</FlightNumber>                       </DetialedIdentity>                         <FlightScheduledDate>2012-07-01</FlightScheduledDate>                       <FlightDirection>Departure</FlightDirection>                    </SlaveFlight>                  <SlaveFlight>                       <FlightIdentity>MU8888</FlightIdentity>                         <DetialedIdentity>                          <AirlineIATACode>MU</AirlineIATACode>                           <AirlineICAOCode>CES</AirlineICAOCode>                          <FlightNumber>8888</FlightNumber>                       </DetialedIdentity>                         <FlightScheduledDate>2012-07-01</FlightScheduledDate>                       <FlightDirection>Departure</FlightDirection>                    </SlaveFlight>              </MasterAndSlave>           </General>          <OperationalDateTime>               <NextAirportArrivalDateTime>                    <EstimatedNextAirportArrivalDateTime>2012-07-01T21:10:00</EstimatedNextAirportArrivalDateTime>              </NextAirportArrivalDateTime>               <BestKnownDateTime>2012-07-01T20:10:00</BestKnownDateTime>          </OperationalDateTime>          <Status>                <OperationStatus>SCH</OperationStatus>              <FlightStatus>PLN</FlightStatus>            </Status>           <Payload>               <PayloadWeight>300</PayloadWeight>              <PassengerSeatingCapacity>200</PassengerSeatingCapacity>                <MaximumTakeoffWeight>280</MaximumTakeoffWeight>                <CrewNumber>15</CrewNumber>                 <Passenger>                     <TotalPassengersNumber>80</TotalPassengersNumber>                   <DomesticPassengersNumber>80</DomesticPassengersNumber>                     <TotalChildrenNumber>5</TotalChildrenNumber>                </Passenger>                <Baggage>                   <TotallBaggageWeight>200</TotallBaggageWeight>                  <DomesticBaggageWeight>180</DomesticBaggageWeight>                  <TransitlBaggageWeight>20</TransitlBaggageWeight>               </Baggage>          </Payload>      </FlightData>   </Data> </IMFRoot>");
		} catch (ImfClientMessageValidationException e) {
			// Printed as in the success test; the method still ends normally.
			e.printStackTrace();
		} catch (ImfServerUnknowException e) {
			e.printStackTrace();
		}
	}
}
