/*
 * Names the kinds of manually sent IMF messages and builds two kinds of JMS selector: one that
 * picks out manual messages of a given kind, and one that picks out messages with no manual
 * property at all.
 */
package com.caltelix.aviation.esb.client.message;

import com.caltelix.aviation.esb.client.commons.EsbConfig;

public enum ImfMessageType {
  heartbeat("heartbeat"),
  scheduleHeartbeat("scheduleHeartbeat"),
  subscription("subscription"),
  unsubscription("unsubscription"),
  business("business"),
  startflag("startflag"),
  endflag("endflag"),
  ss2accept("ss2accept");
  public static final String MSG_TYPE = "msgType";
  public static final String MANUAL_MSG_KEY = "manual";
  public static final String MANUAL_MSG_VALUE = "true";
  
  private String name = null;
  ImfMessageType(String name) {
    this.name = name;
  }
  public String getName() {
    return name;
  }
  /**
   * 回复的等待时间(毫秒)
   */
  public long getTimeout() {
    // The timeout is the same configured value for every constant.
    return EsbConfig.getReceiveTimeoutMillis();
  }
  /**
   * 该类型回复消息的选择器
   */
  public String getValue() {
    return buildSelector();
  }
  /**
   * 构建自定义类型消息的选择器
   * @return 选择字符串
   */
  public String buildSelector() {
    // For business, this yields manual = 'true' and msgType='business'.
    return MANUAL_MSG_KEY + " = '" + MANUAL_MSG_VALUE + "'" + " and " + MSG_TYPE + "='" + name + "'";
  }
  /**
   * 构建用于监听FSS消息的选择器
   * @return 选择字符串
   */
  public static String buildListenerSelector() {
    return MANUAL_MSG_KEY + " IS NULL";
  }
}
