package com.caltelix.aviation.esb.connector;

import com.ibm.msg.client.jms.JmsConnectionFactory;
import com.ibm.msg.client.jms.JmsFactoryFactory;
import com.ibm.msg.client.wmq.WMQConstants;
import com.caltelix.aviation.esb.constants.EsbConstant;
import com.caltelix.aviation.esb.esbEnum.ErrorCodeEnum;
import com.caltelix.aviation.esb.esbEnum.EsbClientEnum;
import com.caltelix.aviation.esb.exception.EsbRuntimeException;

import java.io.Serializable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the implementation for JMS SDK connector.
 */
public class JmsEsbConnector implements Serializable {
	/**
	 * esb server ip
	 */
	private String hostIP;
	/**
	 * esb server physical port number
	 */
	private int esbPort;
	/**
	 * esb server channel name
	 */
	private String channel;
	/**
	 * esb server queueManager
	 */
	private String qMgr;
	/**
	 * queue name we use
	 */
	private String destinationName;
	/**
	 * esb client type.
	 */
	private Enum connectorType;
	/**
	 * esb client connection status.
	 */
	private boolean connectStatus;
	/**
	 * esb client connection.
	 */
	private Connection connection;
	/**
	 * Message producer.
	 */
	private MessageProducer producer;
	/**
	 * Consumer.
	 */
	private MessageConsumer consumer;
	/**
	 * esb server session
	 */
	private Session session;

	private String userID;
	private String password;
	/**
	 * enables the periodic connection check
	 */
	private boolean timerTaskFlag = false;
	/**
	 * 1 - online
	 * 0 - offline
	 */
	private int onLineStatus;

	private Logger logger = LoggerFactory.getLogger(JmsEsbConnector.class);
	private ScheduledExecutorService scheduledExecutorServiceTimer;

	/**
	 * listeners and scheduler kept to restore the connection after it is broken
	 */
	private MessageListener messageListener;
	private ExceptionListener exceptionListener;
	private ScheduledFuture scheduledFuture;
	private ScheduledExecutorService scheduledExecutorService;


	/**
	 * Only stores the settings. No connection is opened until connect() is called.
	 */
	public JmsEsbConnector(String hostIP, int esbPort, String channel, String qMgr, String destinationName, String userID, String password, Enum connectorType) {
		this.hostIP = hostIP;
		this.esbPort = esbPort;
		this.channel = channel;
		this.qMgr = qMgr;
		this.destinationName = destinationName;
		this.connectorType = connectorType;
		this.userID = userID;
		this.password = password;
	}

	/**
	 * connect method.
	 * @return a boolean value.
	 */
	public boolean connect() throws Exception {
		try {
			logger.debug("The login initialized param is, hostIP: {}, esbPort: {}, channel: {}, qMgr: {}, destinationName: {}",
                hostIP, esbPort, channel, qMgr, destinationName);
			// Cleared first so any failure below leaves the connector marked as not connected.
			setConnectStatus(false);

			JmsFactoryFactory ff = JmsFactoryFactory.getInstance(WMQConstants.WMQ_PROVIDER);
			JmsConnectionFactory cf = ff.createConnectionFactory();

			// 1208 is the coded character set id for UTF-8, used for message text.
			cf.setIntProperty(WMQConstants.WMQ_CCSID, 1208);
			cf.setStringProperty(WMQConstants.WMQ_HOST_NAME, this.getHostIP());
			cf.setIntProperty(WMQConstants.WMQ_PORT, this.getEsbPort());
			cf.setStringProperty(WMQConstants.WMQ_CHANNEL,this.getChannel());                  

			cf.setStringProperty(WMQConstants.WMQ_QUEUE_MANAGER, this.getqMgr());
			// Client mode connects over the network using the host, port and channel set above.
			cf.setIntProperty(WMQConstants.WMQ_CONNECTION_MODE, WMQConstants.WMQ_CM_CLIENT);
			// The stored user ID and password are passed when a user ID is set.
			connection = StringUtils.isEmpty(this.getUserID()) ? cf.createConnection() : cf.createConnection(this.getUserID(), this.getPassword());
			logger.debug("create connection success");

			// This also installs the exception listener that drives automatic reconnection.
			this.setConnection(connection); // the connection
			connection.start();
			
			// Non-transacted: each message is acknowledged automatically once it is received or
			// the listener returns.
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			logger.debug("create login success");

			// close the previous session
			if (null != this.getSession()) {
				this.getSession().close();
			}
			this.setSession(session);

			// Other connector types get only a session, with no producer or consumer.
			if (connectorType.equals(EsbClientEnum.PQUEUE)) {
				Queue queue = session.createQueue(this.getDestinationName());
				this.setProducer(session.createProducer(queue));
				logger.debug("create producer with queue  success");

			} else if (connectorType.equals(EsbClientEnum.PTOPIC)) {
				Topic topic = session.createTopic(this.getDestinationName());
				this.setProducer(session.createProducer(topic));
				logger.debug("create producer with topic  success");

			} else if (connectorType.equals(EsbClientEnum.CQUEUE)) {
				// create consumer if the client type is consumerQueue
				Queue queue = session.createQueue(this.getDestinationName());
				// close the previous consumer
				if (null != this.getConsumer()) {
					logger.debug("close the previous consumer,current consumer Thread is" + Thread.currentThread().getName());
					this.getConsumer().close();
				}
				this.setConsumer(session.createConsumer(queue));
				logger.debug("create consumer with queue success");
			}

			setConnectStatus(true);
			setOnLineStatus(1);
			// This is always true at this point. The health check still runs only when
			// timerTaskFlag is set.
			if (this.isConnectStatus()) {
				timerCheck();  // we just call timerCheck, it does all the ping work for us
			}
		} catch (Exception ex) {
			// Any failure is reported only as E_1004, and the cause goes only to the log.
			// connectStatus stays false, and a connection opened before the failure is closed.
			setOnLineStatus(0);
			disconnect();
			logger.error(ErrorCodeEnum.E_1004.getMessage(), ex);
			throw new EsbRuntimeException(ErrorCodeEnum.E_1004);
		}
		return connectStatus;
	}

	/**
	 * Closes the producer, consumer, session and connection in that order. A failure on one is
	 * logged and the rest are still closed. The field references are kept.
	 */
	public void disconnect() {
		logger.debug("The login starts to disconnect.");
		if (producer != null) {
			try {
				producer.close();
			} catch (JMSException e) {
				logger.error("Close resources failed.", e);
			}
		}
		if (consumer != null) {
			try {
				consumer.close();
			} catch (JMSException jmsex) {
				logger.error("consumer could not be closed", jmsex);
			}
		}
		if (session != null) {
			try {
				session.close();
			} catch (JMSException jmsex) {
				logger.error("Session could not be closed.", jmsex);
			}
		}
		if (connection != null) {
			try {
				connection.stop();
				connection.close();
			} catch (JMSException jmsex) {
				logger.error("Connection could not be closed.", jmsex);
			}
		}
		setConnectStatus(false);
		setOnLineStatus(0);
		logger.debug("The login finishes disconnection.");
	}

	/**
	 * Returns false without sending when the connector is disconnected or the message is null.
	 * Send failures propagate to the caller. Needs a producer, so only PQUEUE or PTOPIC connectors
	 * can send.
	 */
	public boolean produce(Message message) throws JMSException {
		if (!this.isConnectStatus()) {
			logger.debug("the login is broken");
			return false;
		}
		logger.debug("starting send message");
		if (null == message) {
			logger.debug("create message failed");
			return false;
		}
		logger.debug("create message success,{}", message);
		this.getProducer().send(message);
		logger.debug("send message success");
		return true;
	}

	/**
	 * Does nothing when disconnected. Needs a consumer, so only CQUEUE connectors can subscribe.
	 * On a JMS error the whole connector is disconnected.
	 */
	public void subscribe(MessageListener messageListener) {
		if (!this.isConnectStatus()) {
			logger.debug("the login is broken");
			return;
		}
		try {
			this.getConsumer().setMessageListener(messageListener);

			logger.debug("subscribe queue success");
		} catch (JMSException e) {
			this.disconnect();
			logger.error("subscribe queue error");
		}
	}

	/**
	 * Wraps the given connection with a listener that, on any connection exception, marks the
	 * connector offline, disconnects, and retries connect() on a schedule until it succeeds.
	 */
	public void setConnection(Connection connection) throws Exception {
		connection.setExceptionListener(new ExceptionListener() {
			public void onException(JMSException e) {
				// Stop the health-check timer first so it does not keep probing a connection that
				// is being torn down. connect() starts a new one after a successful reconnect.
				if (null != scheduledExecutorServiceTimer) {
					scheduledExecutorServiceTimer.shutdown();
				}
				logger.debug(Thread.currentThread().getName() + "监听到连接出现异常：" + e);
				try {
					// 断开连接
					setConnectStatus(false);
					setOnLineStatus(0);
					// 获取原有的监听 和 异常连接监听
					if (null != getConsumer() && null != getConsumer().getMessageListener()) {
						// Save the consumer's listener before disconnect() closes the consumer, so
						// the reconnect can attach it to the new consumer.
						setMessageListener(getConsumer().getMessageListener());
					}
					// This is the listener being run now. It is kept so the same reconnect handler
					// can be put back on each new connection.
					setExceptionListener(getConnection().getExceptionListener());
					disconnect();
				} catch (JMSException e1) {
					logger.error(Thread.currentThread().getName() + "获取原有消息监听器、异常连接监听器出现异常：" + e);
				}
				// 定时器重新获取链接; a reconnect task left from an earlier firing is stopped first.
				if (null != scheduledExecutorService) {
					scheduledExecutorService.shutdownNow();
				}
				scheduledExecutorService = Executors.newScheduledThreadPool(1);
				scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
					@Override
					public void run() {
						if (!isConnectStatus()) {
							try {
								// 连接
								connect();
								getConnection().setExceptionListener(getExceptionListener());
								// 添加监听    注意 是连接关闭之前的监听的队列
								if (null != getMessageListener()) {
									getConsumer().setMessageListener(getMessageListener());
								}
								logger.debug("jms login 添加异常监听成功" + Thread.currentThread().getName());
							} catch (Exception e) {
								logger.error("重新连接失败", e);
								logger.error("jms login 添加异常监听失败" + Thread.currentThread().getName());
							}
						} else {
							logger.debug("服务器连接恢复" + Thread.currentThread().getName());
							// The loop only stops on the first tick that finds the connector
							// connected. That is one period after the successful connect(), not at
							// once.
							scheduledExecutorService.shutdownNow();
						}
					}
				}, EsbConstant.brokenInitDealy, EsbConstant.brokenPeriod, TimeUnit.SECONDS);
			}
		});
		this.connection = connection;
	}


	/**
	 * Each call creates a new executor. The probe opens and closes a throwaway session. On failure
	 * it only flips the status flags, which makes produce() and subscribe() return early. It does
	 * not start a reconnect.
	 */
	private void timerCheck() {
		// when enabled, periodically opens a test session and marks the connector offline on failure
		if (timerTaskFlag) {
			scheduledExecutorServiceTimer = Executors.newScheduledThreadPool(1);
			scheduledExecutorServiceTimer.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					try {
						// 判断连接是否正常
						Session tempSession = getConnection().createSession();
						tempSession.close();
					} catch (JMSException e) {
						setOnLineStatus(0);
						setConnectStatus(false);
					}
				}
			}, EsbConstant.brokenInitDealy, EsbConstant.brokenPeriod, TimeUnit.SECONDS);
		}
	}

	/**
	 * Getter method.
	 * @return a ip value for the esb server.
	 */
	public String getHostIP() {
		return hostIP;
	}

	/**
	 * Setter method.
	 * @param hostIP the value of hostIP.
	 */
	public void setHostIP(String hostIP) {
		this.hostIP = hostIP;
	}

	/**
	 * Getter method.
	 * @return a channel name for the esb server.
	 */
	public String getChannel() {
		return channel;
	}

	/**
	 * Setter method.
	 * @param channel the value of channel name.
	 */
	public void setChannel(String channel) {
		this.channel = channel;
	}

	/**
	 * Getter method.
	 * @return a queueManager name for the esb server.
	 */
	public String getqMgr() {
		return qMgr;
	}

	/**
	 * Setter method.
	 * @param qMgr the value of queueManager name for the esb server.
	 */
	public void setqMgr(String qMgr) {
		this.qMgr = qMgr;
	}

	/**
	 * Getter method.
	 * @return a queue name for the esb server.
	 */
	public String getDestinationName() {
		return destinationName;
	}

	/**
	 * Setter method.
	 * @param destinationName the value of queue name for the esb server.
	 */
	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}

	/**
	 * Getter method.
	 * @return a enum value for esb connector.
	 */
	public Enum getConnectorType() {
		return connectorType;
	}

	/**
	 * Setter method.
	 * @param connectorType the value of connectorType for esb connector.
	 */
	public void setConnectorType(Enum connectorType) {
		this.connectorType = connectorType;
	}

	/**
	 * Getter method.
	 * @return a producer object for esb client connector.
	 */
	public MessageProducer getProducer() {
		return producer;
	}

	/**
	 * Setter method.
	 * @param producer the value of producer for esb client object.
	 */
	public void setProducer(MessageProducer producer) {
		this.producer = producer;
	}

	/**
	 * Getter method.
	 * @return a consumer object for esb client connector.
	 */
	public MessageConsumer getConsumer() {
		return consumer;
	}

	/**
	 * Setter method.
	 * @param consumer the value of consumer for esb client object.
	 */
	public void setConsumer(MessageConsumer consumer) {
		this.consumer = consumer;
	}

	/**
	 * Getter method.
	 * @return a connection object for esb client connector.
	 */
	public Connection getConnection() {
		return connection;
	}

	/**
	 * Getter method.
	 * @return a session object for esb server.
	 */
	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	/**
	 * Getter method.
	 * @return connectStatus - if the the connection is established
	 */
	public boolean isConnectStatus() {
		return connectStatus;
	}
	/**
	 * Setter method.
	 * @param connectStatus the value of connection status.
	 */
	public void setConnectStatus(boolean connectStatus) {
		this.connectStatus = connectStatus;
	}

	/**
	 * Getter method.
	 * @return a port for esb server.
	 */
	public int getEsbPort() {
		return esbPort;
	}

	/**
	 * Setter method.
	 * @param esbPort the value of port for esb server.
	 */
	public void setEsbPort(int esbPort) {
		this.esbPort = esbPort;
	}

	/**
	 * Getter method.
	 * @return a listener object for esb server
	 */
	public ExceptionListener getExceptionListener() {
		return exceptionListener;
	}

	/**
	 * Setter method.
	 * @param exceptionListener a listener object for esb server
	 */
	public void setExceptionListener(ExceptionListener exceptionListener) {
		this.exceptionListener = exceptionListener;
	}

	/**
	 * Getter method.
	 * @return a listener object for esb server
	 */
	public MessageListener getMessageListener() {
		return messageListener;
	}

	/**
	 * Setter method.
	 * @param messageListener a listener object for esb server
	 */
	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * set timerTaskFlag timer
	 * @param timerTaskFlag
	 */
	public void setTimerTaskFlag (boolean timerTaskFlag) {
		this.timerTaskFlag = timerTaskFlag;
	}

	public boolean isTimerTaskFlag() {
		return timerTaskFlag;
	}
    /**
     *
     * @return  1 - online / 0  -offline
     */
    public int getOnLineStatus() {
        return onLineStatus;
    }

    /**
     * 1 - online
     * 0 - offline
     */
    public void setOnLineStatus(int onLineStatus) {
        this.onLineStatus = onLineStatus;
    }

    /**
     * Getter for scheduledFuture
     * Retrieve the value of property.
     * @return  the value of property.
     */
    public ScheduledFuture getScheduledFuture() {
        return scheduledFuture;
    }

    /**
     * Setter for scheduledFuture
     * Set the specified value to property.
     * @param scheduledFuture the value to set for property.
     */
    public void setScheduledFuture(ScheduledFuture scheduledFuture) {
        this.scheduledFuture = scheduledFuture;
    }

    /**
     * Getter for scheduledExecutorService
     * Retrieve the value of property.
     * @return  the value of property.
     */
    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    /**
     * Setter for scheduledExecutorService
     * Set the specified value to property.
     * @param scheduledExecutorService the value to set for property.
     */
    public void setScheduledExecutorService(ScheduledExecutorService scheduledExecutorService) {
        this.scheduledExecutorService = scheduledExecutorService;
    }
}
