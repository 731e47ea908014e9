/*
 * JUnit 4 tests for ImfMessageBuilder. Each build method is called with a service type, and the
 * text between the ServiceType, Receiver, Sender and Owner tags of the result is compared with the
 * enum name and with the values ImfConfUtil reads from configuration. For a null service type, the
 * builders are expected to return null rather than throw. substringBetween takes the text between
 * the first opening tag and the next closing tag, so each check reads only the first occurrence of
 * that tag.
 */
package com.caltelix.aviation.imf.client.message;

import com.caltelix.aviation.imf.client.commons.ImfConfUtil;
import com.caltelix.aviation.imf.client.commons.ImfServiceType;

import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImfMessageBuilderTest {
  //日志
  private static final Logger logger = LoggerFactory.getLogger(ImfMessageBuilderTest.class);

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
  }

  @Before
  public void setUp() throws Exception {
  }

  @After
  public void tearDown() throws Exception {
  }

  @Test
  public void testBuildHbMessage() {
    // This literal equals ImfServiceType.FSS1.name(), which the other tests use directly.
    String serviceType = "FSS1";
    String hbMsg = ImfMessageBuilder.buildHbMessage(ImfServiceType.FSS1);
    
    // If the tag is missing, substringBetween gives null, so the check fails against the non-null
    // name.
    Assert.assertEquals(StringUtils.substringBetween(hbMsg, "<ServiceType>", "</ServiceType>"), serviceType);
    
    // Receiver, Sender and Owner come from configuration, so these checks pass whatever values are
    // set there, and also when a value and its tag are both absent, since both sides are then
    // null.
    String receiver = ImfConfUtil.getReceiver();
    Assert.assertEquals(StringUtils.substringBetween(hbMsg, "<Receiver>", "</Receiver>"), receiver);
    
    String sender = ImfConfUtil.getSender();
    Assert.assertEquals(StringUtils.substringBetween(hbMsg, "<Sender>", "</Sender>"), sender);

    String owner = ImfConfUtil.getOwner();
    Assert.assertEquals(StringUtils.substringBetween(hbMsg, "<Owner>", "</Owner>"), owner);
    logger.debug(hbMsg);
  }
  
  @Test
  public void testBuildHbMessageWithEmptyParameter() {
    // Expects null rather than an exception; a thrown exception fails the test.
    String hbMsg = ImfMessageBuilder.buildHbMessage(null);

    Assert.assertEquals(null, hbMsg);
    
    hbMsg = ImfMessageBuilder.buildHbMessage(null);
    Assert.assertEquals(null, hbMsg);

  }
  
  @Test
  public void testBuildSubscribeMessage() {

    String serviceType = ImfServiceType.FSS1.name();
    String msg = ImfMessageBuilder.buildSubscribeMessage(ImfServiceType.FSS1);
    logger.debug(msg);
    Assert.assertEquals(StringUtils.substringBetween(msg, "<ServiceType>", "</ServiceType>"), serviceType);
    String receiver = ImfConfUtil.getReceiver();
    Assert.assertEquals(StringUtils.substringBetween(msg, "<Receiver>", "</Receiver>"), receiver);
    String sender = ImfConfUtil.getSender();
    Assert.assertEquals(StringUtils.substringBetween(msg, "<Sender>", "</Sender>"), sender);
    String owner = ImfConfUtil.getOwner();
    Assert.assertEquals(StringUtils.substringBetween(msg, "<Owner>", "</Owner>"), owner);
  }
  
  @Test
  public void testBuildSubscribeMessageWithEmptyParameter() {
    String msg = ImfMessageBuilder.buildSubscribeMessage(null);

    Assert.assertEquals(null, msg);
    
    msg = ImfMessageBuilder.buildSubscribeMessage(null);
    Assert.assertEquals(null, msg);
  }
  
  @Test
  public void testBuildUnSubscribeMessage() {

    String serviceType = ImfServiceType.FSS1.name();
    String msg = ImfMessageBuilder.buildUnSubscribeMessage(ImfServiceType.FSS1);
    logger.debug(msg);
    Assert.assertEquals(StringUtils.substringBetween(msg, "<ServiceType>", "</ServiceType>"), serviceType);
    String receiver = ImfConfUtil.getReceiver();
    Assert.assertEquals(StringUtils.substringBetween(msg, "<Receiver>", "</Receiver>"), receiver);
    String sender = ImfConfUtil.getSender();
    Assert.assertEquals(StringUtils.substringBetween(msg, "<Sender>", "</Sender>"), sender);
    String owner = ImfConfUtil.getOwner();
    Assert.assertEquals(StringUtils.substringBetween(msg, "<Owner>", "</Owner>"), owner);
  }
  
  @Test
  public void testBuildUnSubscribeMessageWithEmptyParameter() {
    String msg = ImfMessageBuilder.buildUnSubscribeMessage(null);

    Assert.assertEquals(null, msg);
    
    msg = ImfMessageBuilder.buildSubscribeMessage(null);
    Assert.assertEquals(null, msg);
  }
  
  @Test
  public void testBuildBatchStartMessage() {
    String serviceType = ImfServiceType.FSS1.name();
    // Only the header tags are checked here, not how the builder uses its second and third
    // arguments.
    String msg = ImfMessageBuilder.buildBatchStartMessage(ImfServiceType.FSS1, "IMF_ORMS", "");
    logger.debug(msg);
    Assert.assertEquals(StringUtils.substringBetween(msg, "<ServiceType>", "</ServiceType>"), serviceType);
    String receiver = ImfConfUtil.getReceiver();
    Assert.assertEquals(StringUtils.substringBetween(msg, "<Receiver>", "</Receiver>"), receiver);
    String sender = ImfConfUtil.getSender();
    Assert.assertEquals(StringUtils.substringBetween(msg, "<Sender>", "</Sender>"), sender);
    String owner = ImfConfUtil.getOwner();
    Assert.assertEquals(StringUtils.substringBetween(msg, "<Owner>", "</Owner>"), owner);
  }
  
  @Test
  public void testBuildBatchEndMessage() {
    String serviceType = ImfServiceType.FSS1.name();
    String correlationId = "01" ;
    // count is an int, so count + "" gives "100", and that exact text must appear between the
    // SyncMessageCount tags; padding or leading zeros in the built message would fail the check.
    int count = 100 ;
    // correlationId "01" is passed to the builder but not checked in the output.
    String msg = ImfMessageBuilder.buildBatchEndMessage(ImfServiceType.FSS1, "IMF_ORMS", correlationId, count);
    logger.debug(msg);
    Assert.assertEquals(StringUtils.substringBetween(msg, "<ServiceType>", "</ServiceType>"), serviceType);
    String receiver = ImfConfUtil.getReceiver();
    Assert.assertEquals(StringUtils.substringBetween(msg, "<Receiver>", "</Receiver>"), receiver);
    String sender = ImfConfUtil.getSender();
    Assert.assertEquals(StringUtils.substringBetween(msg, "<Sender>", "</Sender>"), sender);
    String owner = ImfConfUtil.getOwner();
    Assert.assertEquals(StringUtils.substringBetween(msg, "<Owner>", "</Owner>"), owner);
    Assert.assertEquals(StringUtils.substringBetween(msg, "<SyncMessageCount>", "</SyncMessageCount>"), count + "");
  }
  
  @Test
  public void testBuildSynchronizationRequestMessage() {
    // FSS2 is used instead of FSS1, so the ServiceType check shows that the argument reaches the
    // message rather than a fixed value.
    String msg = ImfMessageBuilder.buildSyncRequestMessage(ImfServiceType.FSS2);
    logger.debug(msg);
    Assert.assertEquals(StringUtils.substringBetween(msg, "<ServiceType>", "</ServiceType>"), ImfServiceType.FSS2.name());
    String receiver = ImfConfUtil.getReceiver();
    Assert.assertEquals(StringUtils.substringBetween(msg, "<Receiver>", "</Receiver>"), receiver);
    String sender = ImfConfUtil.getSender();
    Assert.assertEquals(StringUtils.substringBetween(msg, "<Sender>", "</Sender>"), sender);
    String owner = ImfConfUtil.getOwner();
    Assert.assertEquals(StringUtils.substringBetween(msg, "<Owner>", "</Owner>"), owner); 
  }
  
  @Test
  public void testBuildSynchronizationRequestMessageWithNullServiceType() {
    // Null in and null out is expected here, as in the other empty-parameter tests.
    String msg = ImfMessageBuilder.buildSyncRequestMessage(null);
    logger.debug(msg);
    Assert.assertEquals(msg, null);
  }
}
