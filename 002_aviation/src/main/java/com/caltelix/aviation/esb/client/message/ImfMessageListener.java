/*
 * Base JMS listener that turns each incoming message into text and checks it against the client
 * schema. Heartbeat messages are diverted to the watcher queue and the timestamp file. Every other
 * message goes to the subclass's handleMessage. A heartbeat also reaches handleMessage only when
 * EsbConfig says heartbeat messages are shown. setWatcher and setSaveTimestamp are meant to be
 * called before messages arrive.
 */
package com.caltelix.aviation.esb.client.message;

import com.caltelix.aviation.esb.client.commons.EsbConfig;
import com.caltelix.aviation.esb.client.commons.ImfFileUtil;
import com.caltelix.aviation.esb.client.heartbeat.HeartbeatStatus;
import com.caltelix.aviation.esb.client.heartbeat.ImfHeartbeatManager;
import com.caltelix.aviation.esb.util.EsbMessageUtil;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ImfMessageListener implements MessageListener, Serializable{
  private static final long serialVersionUID = 2252901783479951641L;
  private BlockingQueue<HeartbeatStatus> timeoutWatcher = null;
  
  private boolean saveTimestamp = true;
  //日志
  private static final Logger logger = LoggerFactory.getLogger(ImfMessageListener.class);
  
  /**
   * Called with the message text for each non-heartbeat message; any exception it throws is caught
   * and logged by onMessage.
   */
  public abstract void handleMessage(String message);
  
  /**
   * 设置timeoutWatcher的值
   * @param timeoutWatcher timeoutWatcher的值
   */
  public void setWatcher(BlockingQueue<HeartbeatStatus> timeoutWatcher) {
    this.timeoutWatcher = timeoutWatcher;
  }
  
  /**
   * A conversion or validation failure is only logged and the second block still runs: with an
   * empty string if conversion failed, or with the unvalidated text otherwise.
   */
  @Override
  public void onMessage(Message msg) {
    //消息内容
    String message = "";
    
    //消息内容处理
    try {
      //消息内容转换
      message = EsbMessageUtil.convertMessageToString(msg);
      logger.debug("the received message is " + message);
      //消息格式校验
      ImfMessageValidator.validate(message);
    } catch (Exception e) {
      //消息内容错误打印错误日志
      logger.error("reveive message failed, message format error, message is " + msg, e);
    }
    
    //消息处理
    try {
      //处理心跳
      boolean isHb = handleHeartbeat(message);
      //如果是心跳消息且开关为假，直接返回
      if (isHb && !(EsbConfig.isShowHeartbeatMessage())) {
        return;
      }
      //处理消息
      handleMessage(message);
      
    } catch (Exception e) {
      logger.error("reveive message failed, message is " + message, e);
    }
  }
  
  /**
   * 处理心跳消息
   * @param message 消息内容
   * @return 是否为心跳消息
   */
  private boolean handleHeartbeat(String message) {
    if (ImfHeartbeatManager.isHbMessage(message)) {
      if (timeoutWatcher != null) {
        // offer does not block; when a bounded queue is full, the status is simply not added.
        timeoutWatcher.offer(ImfHeartbeatManager.hbStatus(message));
      }
      // A timestamp is written only for heartbeats that isOnline accepts, and only while
      // saveTimestamp is on, which is the default.
      if (saveTimestamp && ImfHeartbeatManager.isOnline(message)) {
        ImfFileUtil.saveTimestampFromMessage(message);
      }
      return true;
    }
    return false;
  }
  
  /**
   * 设置saveTimestamp的值
   * @param saveTimestamp saveTimestamp的值
   */
  public void setSaveTimestamp(boolean saveTimestamp) {
    this.saveTimestamp = saveTimestamp;
  }
  
}
