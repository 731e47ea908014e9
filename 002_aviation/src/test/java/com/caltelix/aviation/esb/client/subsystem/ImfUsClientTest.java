package com.caltelix.aviation.esb.client.subsystem;

import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.connector.ConnectorType;
import com.caltelix.aviation.esb.client.connector.QueueConnector;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.esb.client.exception.ImfClientUsFailedException;
import com.caltelix.aviation.esb.client.exception.ImfServerUnknowException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for ImfUsClient.update on the FUS service type. They hold no assertions. Validation and
 * unknown-server exceptions are caught and only printed, so they never fail a test. The other
 * checked exceptions declared on each test method propagate and do fail it.
 */
public class ImfUsClientTest {

	/**
	 * Both fields are reassigned in setUp before every test method, so each test works with the
	 * client and connector set up for it.
	 */
	ImfUsClient iuc = null;
	QueueConnector inConnector = null;
	
	@Before
	public void setUp() throws Exception {
		// The client comes from the factory for ImfServiceType.FUS. FUS is also the ServiceType
		// carried by the reply that testUpdate_success sends.
		iuc = ImfUsClient.getImfUsClient(ImfServiceType.FUS);
		// A producer (ConnectorType.QProducer) on OUT.LQ.FUS.ORMS. The tests only ever call send
		// on it.
		inConnector = new QueueConnector("OUT.LQ.FUS.ORMS", ConnectorType.QProducer);

	}

	@After
	public void tearDown() throws Exception {
	}

	/**
	 * Sends a prepared reply to the queue, then calls update with a flight data message.
	 */
	@Test
	public void testUpdate_success() throws ImfClientConnectionException, InterruptedException, ImfClientUsFailedException {
		
		try {
			// Prepared reply: an Operation message of ServiceType FUS whose UpdateResponse has
			// UpdateRequestID 1 and UpdateStatus Success.
			String nextUs = "<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='imf_client.xsd'>  <SysInfo>       <MessageSequenceID>129</MessageSequenceID>      <MessageType>Operation</MessageType>        <ServiceType>FUS</ServiceType>      <OperationMode>SYS</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>FIDS</Receiver>       <Sender>IMF</Sender>        <Owner>IMF</Owner>  </SysInfo>  <Operation>         <Update>            <UpdateResponse>                <UpdateRequestID>1</UpdateRequestID>                <UpdateStatus>Success</UpdateStatus>            </UpdateResponse>       </Update>   </Operation> </IMFRoot>";
			// The reply is sent before update is called, so it is already on the queue when update
			// runs. If this send came after the update call, it would not happen until update had
			// returned.
			inConnector.send(nextUs);
			
			// Update payload: a FlightData message in MOD mode, ServiceType FSS2, for departure
			// CA1234 at NKG on 2012-07-01. testUpdate_fail uses the same string, so the two tests
			// differ only in whether the reply is sent first.
			String us = "<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='/imf_client.xsd'>     <SysInfo>       <MessageSequenceID>1</MessageSequenceID>        <MessageType>FlightData</MessageType>       <ServiceType>FSS2</ServiceType>         <OperationMode>MOD</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>FIDS</Receiver>       <Sender>IMF</Sender>        <Owner>AODB</Owner>     </SysInfo>  <Data>      <PrimaryKey>            <FlightKey>                 <FlightScheduledDate>2012-07-01</FlightScheduledDate>               <FlightIdentity>CA1234</FlightIdentity>                 <FlightDirection>Departure</FlightDirection>                <BaseAirport>                   <AirportIATACode>NKG</AirportIATACode>              </BaseAirport>              <DetialedIdentity>                  <AirlineIATACode>CA</AirlineIATACode>                   <AirlineICAOCode>CCA</AirlineICAOCode>                  <FlightNumber>1234</FlightNumber>               </DetialedIdentity>             </FlightKey>        </PrimaryKey>       <FlightData>            <General>               <FlightScheduledDateTime>2012-07-01T20:15:00</FlightScheduledDateTime>              <Registeration>B222</Registeration>                 <CallSign>DLH1234</CallSign>                <AircraftType>                  <AircraftATACode>737</AircraftATACode>                  <AircraftCAOCode>B737</AircraftCAOCode>                 </AircraftType>                 <FlightCategory>PAX</FlightCategory>                <FlightServiceType>REG</FlightServiceType>              <FlightRoute>                   <IATARoute>                         <IATARouteAirport>NKG-PEK-PVG-SHA</IATARouteAirport>                        <IATAOriginAirport>NKG</IATAOriginAirport>                      <IATAViaAirport>PEK</IATAViaAirport>                        <IATAViaAirport>PVG</IATAViaAirport>                        <IATADestinationAirport>SHA</IATADestinationAirport>                    </IATARoute>                </FlightRoute>              <PreviousAirport>                   <AirportIATACode>SHA</AirportIATACode>                  <AirportICAOCode>ZSSS</AirportICAOCode>                 </PreviousAirport>              <FlightCountryType>D</FlightCountryType>                <LinkFlight>                    <FlightScheduledDate>2012-07-01</FlightScheduledDate>                   <FlightIdentity>CA1233</FlightIdentity>                     <FlightDirection>Arrival</FlightDirection>                  <BaseAirport>                       <AirportIATACode>NKG</AirportIATACode>                  </BaseAirport>              </LinkFlight>               <IsMasterFlight>Y</IsMasterFlight>              <MasterAndSlave>                    <SlaveFlight>                       <FlightIdentity>MU7777</FlightIdentity>                         <DetialedIdentity>                          <AirlineIATACode>MU</AirlineIATACode>                           <AirlineICAOCode>CES</AirlineICAOCode>                          <FlightNumber>7777</FlightNumber>                       </DetialedIdentity>                         <FlightScheduledDate>2012-07-01</FlightScheduledDate>                       <FlightDirection>Departure</FlightDirection>                    </SlaveFlight>                  <SlaveFlight>                       <FlightIdentity>MU8888</FlightIdentity>                         <DetialedIdentity>                          <AirlineIATACode>MU</AirlineIATACode>                           <AirlineICAOCode>CES</AirlineICAOCode>                          <FlightNumber>8888</FlightNumber>                       </DetialedIdentity>                         <FlightScheduledDate>2012-07-01</FlightScheduledDate>                       <FlightDirection>Departure</FlightDirection>                    </SlaveFlight>              </MasterAndSlave>           </General>          <OperationalDateTime>               <NextAirportArrivalDateTime>                    <EstimatedNextAirportArrivalDateTime>2012-07-01T21:10:00</EstimatedNextAirportArrivalDateTime>              </NextAirportArrivalDateTime>               <BestKnownDateTime>2012-07-01T20:10:00</BestKnownDateTime>          </OperationalDateTime>          <Status>                <OperationStatus>SCH</OperationStatus>              <FlightStatus>PLN</FlightStatus>            </Status>           <Payload>               <PayloadWeight>300</PayloadWeight>              <PassengerSeatingCapacity>200</PassengerSeatingCapacity>                <MaximumTakeoffWeight>280</MaximumTakeoffWeight>                <CrewNumber>15</CrewNumber>                 <Passenger>                     <TotalPassengersNumber>80</TotalPassengersNumber>                   <DomesticPassengersNumber>80</DomesticPassengersNumber>                     <TotalChildrenNumber>5</TotalChildrenNumber>                </Passenger>                <Baggage>                   <TotallBaggageWeight>200</TotallBaggageWeight>                  <DomesticBaggageWeight>180</DomesticBaggageWeight>                  <TransitlBaggageWeight>20</TransitlBaggageWeight>               </Baggage>          </Payload>      </FlightData>   </Data> </IMFRoot>";
			iuc.update(us);
	
		} catch (ImfClientMessageValidationException e) {
			// A validation or unknown-server failure is printed here and the test still passes.
			e.printStackTrace();
		} catch (ImfServerUnknowException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same update call as testUpdate_success, but nothing is sent to OUT.LQ.FUS.ORMS beforehand.
	 */
	@Test
	public void testUpdate_fail() throws ImfClientConnectionException, InterruptedException, ImfClientUsFailedException {
		
		try {								
			// Character-for-character the same payload as in testUpdate_success.
			String us = "<?xml version='1.0' encoding='UTF-8'?> <IMFRoot xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='/imf_client.xsd'>     <SysInfo>       <MessageSequenceID>1</MessageSequenceID>        <MessageType>FlightData</MessageType>       <ServiceType>FSS2</ServiceType>         <OperationMode>MOD</OperationMode>      <SendDateTime>2012-07-01T13:15:00</SendDateTime>        <CreateDateTime>2012-07-01T13:15:00</CreateDateTime>        <OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime>        <Receiver>FIDS</Receiver>       <Sender>IMF</Sender>        <Owner>AODB</Owner>     </SysInfo>  <Data>      <PrimaryKey>            <FlightKey>                 <FlightScheduledDate>2012-07-01</FlightScheduledDate>               <FlightIdentity>CA1234</FlightIdentity>                 <FlightDirection>Departure</FlightDirection>                <BaseAirport>                   <AirportIATACode>NKG</AirportIATACode>              </BaseAirport>              <DetialedIdentity>                  <AirlineIATACode>CA</AirlineIATACode>                   <AirlineICAOCode>CCA</AirlineICAOCode>                  <FlightNumber>1234</FlightNumber>               </DetialedIdentity>             </FlightKey>        </PrimaryKey>       <FlightData>            <General>               <FlightScheduledDateTime>2012-07-01T20:15:00</FlightScheduledDateTime>              <Registeration>B222</Registeration>                 <CallSign>DLH1234</CallSign>                <AircraftType>                  <AircraftATACode>737</AircraftATACode>                  <AircraftCAOCode>B737</AircraftCAOCode>                 </AircraftType>                 <FlightCategory>PAX</FlightCategory>                <FlightServiceType>REG</FlightServiceType>              <FlightRoute>                   <IATARoute>                         <IATARouteAirport>NKG-PEK-PVG-SHA</IATARouteAirport>                        <IATAOriginAirport>NKG</IATAOriginAirport>                      <IATAViaAirport>PEK</IATAViaAirport>                        <IATAViaAirport>PVG</IATAViaAirport>                        <IATADestinationAirport>SHA</IATADestinationAirport>                    </IATARoute>                </FlightRoute>              <PreviousAirport>                   <AirportIATACode>SHA</AirportIATACode>                  <AirportICAOCode>ZSSS</AirportICAOCode>                 </PreviousAirport>              <FlightCountryType>D</FlightCountryType>                <LinkFlight>                    <FlightScheduledDate>2012-07-01</FlightScheduledDate>                   <FlightIdentity>CA1233</FlightIdentity>                     <FlightDirection>Arrival</FlightDirection>                  <BaseAirport>                       <AirportIATACode>NKG</AirportIATACode>                  </BaseAirport>              </LinkFlight>               <IsMasterFlight>Y</IsMasterFlight>              <MasterAndSlave>                    <SlaveFlight>                       <FlightIdentity>MU7777</FlightIdentity>                         <DetialedIdentity>                          <AirlineIATACode>MU</AirlineIATACode>                           <AirlineICAOCode>CES</AirlineICAOCode>                          <FlightNumber>7777</FlightNumber>                       </DetialedIdentity>                         <FlightScheduledDate>2012-07-01</FlightScheduledDate>                       <FlightDirection>Departure</FlightDirection>                    </SlaveFlight>                  <SlaveFlight>                       <FlightIdentity>MU8888</FlightIdentity>                         <DetialedIdentity>                          <AirlineIATACode>MU</AirlineIATACode>                           <AirlineICAOCode>CES</AirlineICAOCode>                          <FlightNumber>8888</FlightNumber>                       </DetialedIdentity>                         <FlightScheduledDate>2012-07-01</FlightScheduledDate>                       <FlightDirection>Departure</FlightDirection>                    </SlaveFlight>              </MasterAndSlave>           </General>          <OperationalDateTime>               <NextAirportArrivalDateTime>                    <EstimatedNextAirportArrivalDateTime>2012-07-01T21:10:00</EstimatedNextAirportArrivalDateTime>              </NextAirportArrivalDateTime>               <BestKnownDateTime>2012-07-01T20:10:00</BestKnownDateTime>          </OperationalDateTime>          <Status>                <OperationStatus>SCH</OperationStatus>              <FlightStatus>PLN</FlightStatus>            </Status>           <Payload>               <PayloadWeight>300</PayloadWeight>              <PassengerSeatingCapacity>200</PassengerSeatingCapacity>                <MaximumTakeoffWeight>280</MaximumTakeoffWeight>                <CrewNumber>15</CrewNumber>                 <Passenger>                     <TotalPassengersNumber>80</TotalPassengersNumber>                   <DomesticPassengersNumber>80</DomesticPassengersNumber>                     <TotalChildrenNumber>5</TotalChildrenNumber>                </Passenger>                <Baggage>                   <TotallBaggageWeight>200</TotallBaggageWeight>                  <DomesticBaggageWeight>180</DomesticBaggageWeight>                  <TransitlBaggageWeight>20</TransitlBaggageWeight>               </Baggage>          </Payload>      </FlightData>   </Data> </IMFRoot>";
			// The test passes if update returns normally or throws one of the two exceptions
			// caught below. Any other exception declared on the method fails it.
			iuc.update(us);
	
		} catch (ImfClientMessageValidationException e) {
			e.printStackTrace();
		} catch (ImfServerUnknowException e) {
			e.printStackTrace();
		}
	}

}
