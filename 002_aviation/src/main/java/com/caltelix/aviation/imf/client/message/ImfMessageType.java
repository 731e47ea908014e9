package com.caltelix.aviation.imf.client.message;

public enum ImfMessageType {
  heartbeat("heartbeat"),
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
  /**
   * 构建自定义类型消息的选择器
   * @return 选择字符串
   */
  public String buildSelector() {
    // For heartbeat this gives "manual = 'true' and msgType='heartbeat'", a JMS selector for
    // manually sent messages of that type.
    return MANUAL_MSG_KEY + " = '" + MANUAL_MSG_VALUE + "'" + " and " + MSG_TYPE + "='" + name + "'";
  }
  /**
   * 构建用于监听FSS消息的选择器
   * @return 选择字符串
   */
  public static String buildListenerSelector() {
    // Matches only messages without the manual property, so messages selected by buildSelector
    // never reach this listener.
    return MANUAL_MSG_KEY + " IS NULL";
  }
}
