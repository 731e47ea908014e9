/*
 * Sends heartbeat requests through the in connector and classifies replies as online, offline or
 * timeout by searching the reply text for those words. tryHeartbeat is synchronous: it sends one
 * manual request and blocks on the out connector for the reply. heartbeat is periodic: a scheduled
 * task sends a request, then polls the caller's queue, which this class only clears and polls.
 * Consecutive timeouts count down from the configured count, and timeout is reported to the status
 * holder only when the count reaches zero.
 */
package com.caltelix.aviation.imf.client.heartbeat;

import com.caltelix.aviation.imf.client.commons.ImfConfUtil;
import com.caltelix.aviation.imf.client.commons.ImfServiceType;
import com.caltelix.aviation.imf.client.connector.JmsConnector;
import com.caltelix.aviation.imf.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.imf.client.message.ImfMessageBuilder;
import com.caltelix.aviation.imf.client.message.ImfMessageType;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImfHeartbeatManager {
	/**
	 * Initial delay in seconds before the first scheduled heartbeat run.
	 */
	private static int DELAY = 1;

	private ScheduledThreadPoolExecutor exec = null;

	private JmsConnector inConnector = null;
	private JmsConnector outConnector = null;
	private ImfServiceType serviceType = null;
	private BlockingQueue<ImfHeartbeatStatusEnum> timeoutWatcher = null;

	/**
	 * Timeouts still allowed before timeout is reported; it starts at, and is reset to, the
	 * configured count.
	 */
	private AtomicInteger timeoutCounts = null;
	private static final Logger logger = LoggerFactory.getLogger(ImfHeartbeatManager.class);
	private AtomicBoolean running = new AtomicBoolean(false);

	public ImfHeartbeatManager(JmsConnector inConnector, JmsConnector outConnector,
			BlockingQueue<ImfHeartbeatStatusEnum> timeoutWatcher, ImfServiceType serviceType) {
		this.inConnector = inConnector;
		this.outConnector = outConnector;
		this.timeoutWatcher = timeoutWatcher;
		this.serviceType = serviceType;
		this.timeoutCounts = new AtomicInteger(ImfConfUtil.getHbTimeOutCounts());
		// Each heartbeat() call adds another repeating task to this pool.
		this.exec = new ScheduledThreadPoolExecutor(10, new ThreadPoolExecutor.DiscardOldestPolicy());
	}

	/**
	 * Any reply without either word, including a null reply, falls through to timeout.
	 */
	public ImfHeartbeatStatusEnum tryHeartbeat() throws ImfClientConnectionException {
		String msg = execHb(inConnector, outConnector, serviceType);

		if (isOnline(msg)) {
			return ImfHeartbeatStatusEnum.online;
		} else if (isOffline(msg)) {
			return ImfHeartbeatStatusEnum.offline;
		} else
			return ImfHeartbeatStatusEnum.timeout;
	}

	/**
	 * The interval is read once, at scheduling time, so later configuration changes do not affect
	 * a task that is already running.
	 */
	public void heartbeat(final ImfHeartbeatStatus connectionStatus) {
		exec.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				logger.debug("========================perform {} heartbeat, the heartbeat interval is {}.",
						serviceType.name(), ImfConfUtil.getHbInterval());
				// Leftover statuses from an earlier cycle are dropped, so the poll below sees only
				// entries added after this request.
				timeoutWatcher.clear();// ensure it is empty on start at
										// first

				try {
					// A failed send is only logged, so the poll that follows times out and counts
					// as a missed heartbeat.
					execHbReq(inConnector, serviceType, false);
				} catch (ImfClientConnectionException e) {
					logger.error("execute heart beat action failed.", e);
				}

				try {
					// Returns null when nothing arrives within getHbTimeOut seconds.
					ImfHeartbeatStatusEnum status = timeoutWatcher.poll(ImfConfUtil.getHbTimeOut(), TimeUnit.SECONDS);
					if (isTimeout(status)) {
						// With a configured count of 3, three timeouts in a row give 2, 1 and then
						// 0.
						int leftCounts = timeoutCounts.decrementAndGet();
						logger.warn(leftCounts + " times left to receiving " + serviceType.name()
								+ " heartbeat messages due to timeoute on " + outConnector.getHost());

						// The reset right after reaching zero keeps the counter from going
						// negative, so the next cycle starts from the full count again.
						if (leftCounts == 0) {
							connectionStatus.setStatus(ImfHeartbeatStatusEnum.timeout.name());
							resetTimeoutCounts();
							logger.error("receiving heartbeat messages timeout for " + ImfConfUtil.getHbTimeOutCounts()
									+ " times, will reset the counter to continue heartbeat action.");
						}
					} else {
						// Any status taken from the queue is passed on as it stands and restores
						// the full timeout count.
						connectionStatus.setStatus(status.name());
						resetTimeoutCounts();// connection recovers, reset
												// counts to execute later
					}
				} catch (InterruptedException ex) {
					logger.error("execute heart beat action failed.", ex);
				}
			}

		}, DELAY, ImfConfUtil.getHbInterval(), TimeUnit.SECONDS);

		// Set after scheduling; nothing in this class sets it back to false.
		setRunning(true);
	}

	/**
	 * isManual is false for scheduled runs and true for tryHeartbeat; it is passed on to produce
	 * unchanged.
	 */
	private void execHbReq(JmsConnector inConnector, ImfServiceType serviceType, boolean isManual)
			throws ImfClientConnectionException {
		String message = ImfMessageBuilder.buildHbMessage(serviceType);
		inConnector.produce(message, ImfMessageType.heartbeat, isManual);
	}

	private boolean isTimeout(ImfHeartbeatStatusEnum status) {
		return status == null;
	}

	private void resetTimeoutCounts() {
		timeoutCounts.set(ImfConfUtil.getHbTimeOutCounts());
	}

	/**
	 * The consume call uses the heartbeat selector, so only heartbeat-type messages are taken as
	 * the reply.
	 */
	private String execHb(JmsConnector inConnector, JmsConnector outConnector, ImfServiceType serviceType)
			throws ImfClientConnectionException {
		execHbReq(inConnector, serviceType, true);

		String msg = outConnector.consume(ImfMessageType.heartbeat.buildSelector());
		return msg;
	}

	public static boolean isOnline(String msg) {
		return StringUtils.containsIgnoreCase(msg, ImfHeartbeatStatusEnum.online.name());
	}

	public static boolean isOffline(String msg) {
		return StringUtils.containsIgnoreCase(msg, ImfHeartbeatStatusEnum.offline.name());
	}

	public static boolean isHbMessage(String message) {
		boolean isHbMsg = false;
		if (isOnline(message)) {
			isHbMsg = true;
		} else if (isOffline(message)) {
			isHbMsg = true;
		}
		return isHbMsg;
	}

	/**
	 * Unlike isOnline and isOffline, this match is case-sensitive and looks for the literal tag.
	 */
	public static boolean isHbRequest(String message) {
		return StringUtils.contains(message, "<HeartBeatRequest/>");
	}

	/**
	 * Returns null when neither word appears, which isTimeout would treat as a timeout.
	 */
	public static ImfHeartbeatStatusEnum hbStatus(String message) {
		ImfHeartbeatStatusEnum status = null;
		if (isOnline(message)) {
			status = ImfHeartbeatStatusEnum.online;
		} else if (isOffline(message)) {
			status = ImfHeartbeatStatusEnum.offline;
		}
		return status;
	}

	public boolean isRunning() {
		return running.get();
	}

	public void setRunning(boolean running) {
		this.running.set(running);
	}
}
