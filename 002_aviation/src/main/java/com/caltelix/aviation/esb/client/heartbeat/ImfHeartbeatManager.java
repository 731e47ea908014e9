package com.caltelix.aviation.esb.client.heartbeat;

import com.caltelix.aviation.esb.client.commons.EsbConfig;
import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.connector.Connector;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.esb.client.message.ImfMessageType;
import com.caltelix.aviation.esb.client.message.MessageBuilder;
import com.caltelix.aviation.esb.client.util.Utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Title: ImfHeartbeatManager</p>
 * <p>Description: Heartbeat timer for message send schedule</p>
 */
public class ImfHeartbeatManager {
	/**
	 * Initial delay, in seconds, before the first scheduled heartbeat runs.
	 */
	private static int DELAY = 1;
	private ScheduledThreadPoolExecutor exec = null;
	private Connector inConnector = null;
	private Connector outConnector = null; 
	private ImfServiceType serviceType = null;
	private BlockingQueue<HeartbeatStatus> timeoutWatcher = null;
	private AtomicInteger heartbeatTimeoutCounter = null;
	private static final Logger logger = LoggerFactory.getLogger(ImfHeartbeatManager.class);
	private AtomicBoolean running = new AtomicBoolean(false);
	/**
	 * Static, so every manager instance shares one set of sent sequence ids.
	 */
	private static ConcurrentSkipListSet<String> seqidContainer = new ConcurrentSkipListSet<String>();

	public ImfHeartbeatManager(Connector inConnector, Connector outConnector,
			BlockingQueue<HeartbeatStatus> timeoutWatcher, ImfServiceType serviceType) {
		super();
		this.inConnector = inConnector;
		this.outConnector = outConnector;
		this.timeoutWatcher = timeoutWatcher;
		this.serviceType = serviceType;
		// Starts at the configured number of allowed misses.
		this.heartbeatTimeoutCounter = new AtomicInteger(
				EsbConfig.getTimeoutCounts());
		// ScheduledThreadPoolExecutor has an unbounded queue, so the rejection policy only comes
		// into play once the executor is shut down.
		this.exec = new ScheduledThreadPoolExecutor(10,
				new ThreadPoolExecutor.DiscardOldestPolicy());
	}
	
	/**
	 * try to heart beat, judge if have a response
	 * 
	 * @return
	 * @throws ImfClientConnectionException
	 */
	public HeartbeatStatus tryHeartbeat() throws ImfClientConnectionException {
		// Only this overload passes the reply through receiveResponse; the boolean overload
		// returns the raw reply.
		String msg = exchangeHeartbeat(this.inConnector, this.outConnector, this.serviceType);
		logger.info("heart beat response message \n" + msg);

		// Online is checked first, so a reply that contains both words counts as online. No match,
		// including a null or empty reply, gives timeout.
		if (isOnline(msg)) {
			return HeartbeatStatus.online;
		} else if (isOffline(msg)) {
			return HeartbeatStatus.offline;
		}
		return HeartbeatStatus.timeout;
	}
	
	/**
	 * try to heart beat, judge if have a response
	 * @param isScheduleTimerMode true to send a schedule heartbeat message
	 * @return
	 * @throws ImfClientConnectionException
	 */
	public HeartbeatStatus tryHeartbeat(boolean isScheduleTimerMode) throws ImfClientConnectionException {
		String msg = "";
		if(isScheduleTimerMode){//if true send schedule heartbeat message
			msg = exchangeHeartbeatMode(this.inConnector, this.outConnector, this.serviceType, true);
		}else{//send heartbeat message
			msg = exchangeHeartbeatMode(this.inConnector, this.outConnector, this.serviceType, false);
		}
		logger.info("heart beat response message \n" + msg);

		if (isOnline(msg)) {
			return HeartbeatStatus.online;
		} else if (isOffline(msg)) {
			return HeartbeatStatus.offline;
		}
		return HeartbeatStatus.timeout;
	}
	
	/**
	 * <p> Description: send schedule heartbeat messages at the configured heartbeat interval</p>
	 * @param connectionStatus
	 * @param needResponse
	 */
	public void heartbeat(final ConnectionStatus connectionStatus,final boolean ...needResponse) {
		// The period is read from config once, when the task is scheduled. Each run sends the
		// schedule variant and waits for its reply on a pool thread.
		exec.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				logger.debug("========================perform {} heartbeat, the heartbeat interval is {}.",ImfHeartbeatManager.this.serviceType.name(),EsbConfig.getHeartbeatInterval());
						// Passing any needResponse argument, even false, makes every run do
						// nothing.
						if (needResponse.length == 0) {
							HeartbeatStatus status;
							try {
								status = tryHeartbeat(true);
								if (status == HeartbeatStatus.timeout) {
									int leftCounts = heartbeatTimeoutCounter
											.decrementAndGet();
									logger.warn(leftCounts
											+ " times left to receiving "
											+ serviceType.name()
											+ " heartbeat messages due to timeoute on "
											+ outConnector.getHost());
									if (leftCounts == 0) {
										connectionStatus
												.setStatus(HeartbeatStatus.timeout
														.name());
										resetTimeoutCounter();
										logger.error("receiving heartbeat messages timeout for "
												+ EsbConfig.getTimeoutCounts()
												+ " times, will reset the counter to continue heartbeat action.");
									}
								} else {
									// report the received status and reset the counter
									connectionStatus.setStatus(status.name());
									resetTimeoutCounter();
								}
							} catch (ImfClientConnectionException ex) {
								// Catching here keeps the periodic task alive, since an exception
								// escaping run() would cancel all later runs.
								logger.error(
										"execute heart beat action failed.", ex);
							}
						}
			}
		}, DELAY, EsbConfig.getHeartbeatInterval(), TimeUnit.SECONDS);
		// Set after scheduling. stopTimer does not clear it.
		setRunning(true);
	}

	private String sendHeartbeatMessage(Connector inConnector,
			ImfServiceType serviceType, boolean isManual)
			throws ImfClientConnectionException {
		String message = MessageBuilder.buildHeartbeatMessage(serviceType);
		// Makes each sent id unique so that the reply can be matched against seqidContainer.
		message = addUniqueSeqId(message);
		logger.info("heartbeat message" + message);
		inConnector.send(message, ImfMessageType.heartbeat, isManual);
		return message;
	}

	/**
	 * send schedule heartbeat message
	 * @param inConnector
	 * @param serviceType
	 * @param isManual
	 * @throws ImfClientConnectionException
	 */
	private String sendScheduleHeartbeatMessage(Connector inConnector,
			ImfServiceType serviceType, boolean isManual)
			throws ImfClientConnectionException {
		String message = MessageBuilder.buildHeartbeatMessage(serviceType);
		message = addUniqueSeqId(message);
		logger.info("heartbeat message" + message);
		inConnector.send(message, ImfMessageType.scheduleHeartbeat, isManual);
		return message;
	}

	private String addUniqueSeqId(String message) {
		String messageId = StringUtils.substringBetween(message,
				"<MessageSequenceID>", "</MessageSequenceID>");
		if (messageId == null || messageId.isEmpty()) {
			logger.error("the node for MessageSequenceID data format incorrect");
			try {
				throw new ImfClientMessageValidationException(
						"the node for MessageSequenceID data format incorrect");
			} catch (ImfClientMessageValidationException e) {
				e.printStackTrace();
			}
		}
		// generate UUID for the seqid message
		String uuid = Utils.getUUID();
		// Example: id 42 becomes 42_ plus a UUID. If that value is already in the set, a bare UUID
		// is used instead.
		String newMessageId = getUniqSeqId(seqidContainer, messageId + "_"
				+ uuid);
		// Only the first occurrence of the old id text is replaced.
		message = StringUtils.replaceOnce(message, messageId, newMessageId);
		return message;
	}

	private boolean isNullStatus(HeartbeatStatus status) {
		return status == null;
	}

	private void resetTimeoutCounter() {
		this.heartbeatTimeoutCounter.set(EsbConfig.getTimeoutCounts());
	}

	private String exchangeHeartbeat(Connector inConnector,
			Connector outConnector, ImfServiceType serviceType)
			throws ImfClientConnectionException {
		sendHeartbeatMessage(inConnector, serviceType, true);
		String message = outConnector.receiveMessage(ImfMessageType.heartbeat
				.getName());
		return receiveResponse(message);
	}
	
	/**
	 * send a heartbeat or schedule heartbeat message and receive the response
	 * @param inConnector connector the heartbeat message is sent with
	 * @param outConnector connector the response is received from
	 * @param serviceType
	 * @param isScheduleTimerMode true to send a schedule heartbeat message
	 * @return
	 * @throws ImfClientConnectionException
	 */
	private String exchangeHeartbeatMode(Connector inConnector,
			Connector outConnector, ImfServiceType serviceType,boolean isScheduleTimerMode)
			throws ImfClientConnectionException {
		String msg = "";
		String sent = "";
		// The reply is read under the same message type that was sent.
		if(isScheduleTimerMode){//if true send schedule heartbeat message
			sent = sendScheduleHeartbeatMessage(inConnector, serviceType, true);
			msg = outConnector.receiveMessage(ImfMessageType.scheduleHeartbeat.getName());
			
		}else{
			sent = sendHeartbeatMessage(inConnector, serviceType, true);
			msg = outConnector.receiveMessage(ImfMessageType.heartbeat.getName());
		}
		// The reply is in, or timed out: the sent id is no longer awaited.
		seqidContainer.remove(StringUtils.substringBetween(sent, "<MessageSequenceID>", "</MessageSequenceID>"));
		
		return msg;
	}

	// filter response message
	private String receiveResponse(String message) {
		// A null or empty reply is returned as is, and the set is left unchanged.
		if (StringUtils.isNotEmpty(message)) {
			String messageId = StringUtils.substringBetween(message,
					"<MessageSequenceID>", "</MessageSequenceID>");
			// If the reply id was not issued here, one more heartbeat message is read and returned
			// without checking. A matched id is removed from the set.
			if (!seqidContainer.contains(messageId)) {
				message = outConnector.receiveMessage(ImfMessageType.heartbeat
						.getName());
			} else {
				seqidContainer.remove(messageId);
			}
		}
		return message;
	}

	public static boolean isOnline(String msg) {
		return StringUtils.containsIgnoreCase(msg, HeartbeatStatus.online.name());
	}

	public static boolean isOffline(String msg) {
		return StringUtils.containsIgnoreCase(msg,
				HeartbeatStatus.offline.name());
	}
	
	/**
	 * judge message if is heartbeat message
	 * @param message
	 * @return
	 */
	public static boolean isHbMessage(String message){
		boolean isHbMsg = false;
		
		if(isOnline(message)){
			isHbMsg=true;
		}else if(isOffline(message)){
			isHbMsg=true;
		}
		return isHbMsg;
	}
	
	/**
	 * judge if the message is a heartbeat request
	 * @param message
	 * @return
	 */
	public static boolean isHbRequest(String message){
		// Matches only this exact self-closing tag, and is case-sensitive, unlike isOnline and
		// isOffline.
		return StringUtils.contains(message,"<HeartBeatRequest/>");
	}
	
	/**
	 * <p> judge the heartbeat status
	 * @param message
	 * @return
	 */
	public static HeartbeatStatus hbStatus(String message){
		// Returns null when the message contains neither word. Online wins if both appear.
		HeartbeatStatus status = null;
		if(isOnline(message)){
			status = HeartbeatStatus.online;
		}else if(isOffline(message)){
			status = HeartbeatStatus.offline;
		}
		return status;
	}

	public boolean isRunning() {
		return running.get();
	}

	public void setRunning(boolean running) {
		this.running.set(running);
	}

	/**
	 * stop the thread,the time;
	 */
	public void stopTimer(){
		// shutdown lets a run already in progress finish. The periodic heartbeat is not run again
		// after it.
		if(exec!=null){
			if(!exec.isShutdown()){
				exec.shutdown();
			}
		}
	}
	
	/**
	 * heartbeat() and stopTimer() act on whichever executor was set last.
	 */
	public void setScheduledThreadPoolExecutor(ScheduledThreadPoolExecutor exec){
		this.exec =exec;
	}

	private String getUniqSeqId(
			ConcurrentSkipListSet<String> set,
			String elt) {
		// add returns false when the id is already present, so fresh UUIDs are tried until one is
		// new.
		while (!set.add(elt)) {
			elt = Utils.getUUID();
		}
		return elt;
	}

}
