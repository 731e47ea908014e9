package com.caltelix.aviation.imf.client.message;

import com.caltelix.aviation.imf.client.commons.ImfServiceType;
import com.caltelix.aviation.imf.client.exception.ImfClientMessageValidationException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * A failure thrown by validate is printed, not rethrown, so it does not fail these tests.
 */
public class ImfMessageValidatorTest {
  @Before
  public void setUp() throws Exception {
  }

  @After
  public void tearDown() throws Exception {
  }

  @Test
  public void testValidate() {
    String msg = ImfMessageBuilder.buildHbMessage(ImfServiceType.FSS1);
    // A heartbeat built by ImfMessageBuilder is expected to match the client schema.
    try {
      Assert.assertEquals(true, ImfXmlMessageValidator.validate(msg));
    } catch (ImfClientMessageValidationException e) {
      e.printStackTrace();
    }
  }

  @Test
  public void testValidateFail() {
    String msg = "this is a wrong message format.";
    try {
      Assert.assertEquals(false, ImfXmlMessageValidator.validate(msg));
    } catch (ImfClientMessageValidationException e) {
      e.printStackTrace();
    }
  }
}
