package com.caltelix.aviation.esb.client.message;

import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.exception.ImfClientMessageValidationException;

import java.util.Date;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * The messages MessageBuilder builds (header from the ESB config service of the stand-in) match the
 * client schema; text that is no IMF message does not.
 */
public class ImfMessageValidatorTest {
  private static StandInServer server;

  @BeforeClass
  public static void setUp() throws Exception {
    server = StandInServer.start();
  }

  @AfterClass
  public static void tearDown() throws Exception {
    server.stop();
  }

  @Test
  public void testValidate() throws ImfClientMessageValidationException {
    String msg = MessageBuilder.buildHeartbeatMessage(ImfServiceType.FSS1);
    // A heartbeat built by MessageBuilder is expected to match the client schema.
    Assert.assertEquals(true, ImfMessageValidator.validate(msg));
    msg = MessageBuilder.buildPeriodSyncRequest(ImfServiceType.FSS2, null, new Date(), new Date());
    Assert.assertEquals(true, ImfMessageValidator.validate(msg));
  }

  @Test(expected = ImfClientMessageValidationException.class)
  public void testValidateFail() throws ImfClientMessageValidationException {
    String msg = "this is a wrong message format.";
    ImfMessageValidator.validate(msg);
  }
}
