/*
 * Manages one ss-series subscription through two adapters: ss1 carries subscribe, unsubscribe,
 * heartbeat and pushed messages, and ss2 carries the history sync that follows a fresh
 * subscription. When the heartbeat is offline, subscribe restarts the heartbeat in offline mode,
 * destroys the ss1 listener, subscribes and runs a full sync. Only after that does it reopen the
 * listener and restart the heartbeat online. Two volatile flags are shared across threads:
 * subscribed drives a scheduled task that resubscribes when the heartbeat goes offline, and
 * synchronizing lets one sync run at a time and keeps the reconnection callback from restarting
 * the ss1 listener mid-sync. Instances are cached one per service type.
 */
package com.caltelix.aviation.esb.client.subsystem;

import com.caltelix.aviation.esb.client.commons.EsbConfig;
import com.caltelix.aviation.esb.client.commons.ImfFileUtil;
import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.connector.ReconnectionListener;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.esb.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.esb.client.exception.ImfClientSsException;
import com.caltelix.aviation.esb.client.heartbeat.HeartbeatStatus;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;
import com.caltelix.aviation.esb.client.message.ImfMessageType;
import com.caltelix.aviation.esb.client.message.ImfMessageValidator;
import com.caltelix.aviation.esb.client.message.MessageBuilder;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Title: ImfSsAutoClient
 * </p>
 * <p>
 * Description: 支持ss接口的订阅、同步与退订.
 * 
 * 连接恢复时，若当前不在同步中，则重启ss1的监听；
 * 已订阅且心跳处于离线状态时，定时任务将自动重新订阅.
 * </p>
 */
public class ImfSsAutoClient {
	/**
	 * 推送编码适配器.
	 */
	private ImfClientImpl ss1 = null;

	/**
	 * 定时任务的初始延迟(秒).
	 */
	private static int DELAY = 1;

	/**
	 * 同步编码适配器.
	 */
	private ImfClientImpl ss2 = null;

	/**
	 * 订阅状态.
	 */
	private volatile boolean subscribed = false;

	/**
	 * 同步状态.
	 */
	private volatile boolean synchronizing = false;

	/**
	 * 定时执行任务.
	 */
	private ScheduledThreadPoolExecutor exec = null;

	/**
	 * 日志记录器.
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(ImfSsAutoClient.class);

	/**
	 * 多例模式,按服务类型将所有的ImfSsAutoClient缓存起来.
	 */
	private static Map<ImfServiceType, ImfSsAutoClient> container = new HashMap<ImfServiceType, ImfSsAutoClient>();

	/**
	 * 重连成功后的监听.
	 */
	private ReconnectionListener reconnectionListener = new ReconnectionListener() {

		@Override
		public void onReconnection() {

			// Only ss1's connector is given this callback. The restart is skipped while
			// synchronizing is set, because during subscribe's offline path the listener is
			// reopened by afterSynced or by subscribe's finally block. Exceptions are logged and
			// stay inside the callback.
			String st = ss1.getServiceType().name();
			logger.info("start to deal with " + st
					+ " service on connection recovers.");
			try {
				if (!synchronizing) {
					ss1.restartListener();
				}
			} catch (Exception e) {
				logger.error(
						"error occured when doing connection recovering.", e);
			}
		}
	};

	/**
	 * 获取指定服务类型的ImfSsAutoClient实例.
	 * 
	 * @param serviceType
	 *            服务类型.
	 * @param messageListener
	 *            监听器的HandleMessage.
	 * @return 对应服务类型的ImfSsAutoClient实例.
	 * @throws ImfClientConnectionException
	 *             连接异常.
	 * @throws ImfClientInvalidServiceTypeException
	 *             无效的服务类型.
	 */
	public static ImfSsAutoClient getImfSsAutoClient(ImfServiceType serviceType,
			ImfMessageListener messageListener)
			throws ImfClientConnectionException,
			ImfClientInvalidServiceTypeException {
		ImfSsAutoClient client = null;
		// Check-and-create runs under one lock, so each type gets one instance. A listener passed
		// after the first call for a type is ignored, and a constructor failure caches nothing.
		synchronized (container) {
			if (container.containsKey(serviceType)) {
				client = container.get(serviceType);
			} else {
				client = new ImfSsAutoClient(serviceType, messageListener);
				container.put(serviceType, client);
			}
		}
		return client;
	}

	/**
	 * 获取连接状态.
	 * 
	 * @return 连接状态.
	 */
	public String connectionStatus() {
		return ss1.connectionStatus();
	}

	/**
	 * 私有构造函数.
	 * 
	 * @param serviceType
	 *            服务类型
	 * @param listener
	 *            监听函数.
	 * @throws ImfClientConnectionException
	 *             连接异常.
	 * @throws ImfClientInvalidServiceTypeException
	 *             无效的服务类型.
	 */
	private ImfSsAutoClient(ImfServiceType serviceType,
			ImfMessageListener listener) throws ImfClientConnectionException,
			ImfClientInvalidServiceTypeException {
		// This check comes first, so a non-ss type builds no adapters, no executor and no cache
		// entry.
		if (!ImfServiceType.isSsSeries(serviceType)) {
			throw new ImfClientInvalidServiceTypeException(
					"Wrong service type, input service type must be xss series.");
		}

		// One ss-series type yields two concrete types: getSs1Type for the subscription channel
		// and getSs2Type for the sync channel. Both adapters receive the caller's listener.
		ss1 = new ImfClientImpl(serviceType.getSs1Type(), listener);
		ss1.getOutConnector().setReconnectionListener(reconnectionListener);

		ss2 = new ImfClientImpl(serviceType.getSs2Type(), listener);
		ss2.getOutConnector().setReconnectionListener(null);

		// The pool has ten core threads. The policy matters only if the executor rejects a task;
		// then the oldest queued task is dropped and the new one is retried.
		exec = new ScheduledThreadPoolExecutor(10,
				new ThreadPoolExecutor.DiscardOldestPolicy());

		// The check is scheduled from the constructor, so it starts one second after the instance
		// is built, before any subscribe call. It does nothing until subscribed is true.
		resubscribeWhenOffline();
	}

	/**
	 * subscribe 订阅.
	 * 
	 * 1、尝试心跳 2、online时重启监听 3、offline时以离线方式重启心跳、销毁监听，
	 * 然后订阅并同步，失败时退订 4、timeout时直接返回失败.
	 * 
	 * 
	 * @throws ImfClientConnectionException
	 *             连接异常.
	 * @throws ImfClientSsException
	 *             订阅或同步失败.
	 * @return 订阅成功与否的标志.
	 */

	public boolean subscribe() throws ImfClientConnectionException,
			ImfClientSsException {
		// The flag is cleared first so the scheduled check does not start a second subscribe while
		// this one runs. Only the online path and a successful afterSynced set it again.
		setSubscribed(false);
		HeartbeatStatus hbStatus = ss1.tryHeartbeat();

		// timeout fails at once. online sends no subscription request and only restarts the ss1
		// listener. offline runs the full subscribe-and-sync sequence. Any other status ends in
		// false.
		switch (hbStatus) {
		case timeout:
			logger.error("The connection status is timeout when doing the subscription.");
			return false;
		case online:

			ss1.restartListener();
			setSubscribed(true);
			return true;
		case offline:
			try {
				// load timestamp for revert
				Date heartbeatTimeStamp = ImfFileUtil.loadTimestamp(ss1
						.getServiceType());

				// start heartbeat -> offline
				ss1.stopHeartBeat();
				// true gives the offline-mode heartbeat; afterSynced replaces it with the online
				// mode (false) once the sync is done.
				ss1.startHeartBeat(true);
				// destroy the listener
				ss1.destroyListener();

				// subscribe
				if (!subscribeSucceed()) {
					// This exception still passes through the finally block below, which reopens
					// the listener and unsubscribes because subscribed is still false.
					throw new ImfClientSsException(
							"subscription failed, for ss1 subscribe failed");
				}

				// sync
				if (!sync())
				{
					// Writes back the earlier timestamp, if there was one, so a failed sync leaves
					// the stored value as it was.
					if (heartbeatTimeStamp != null) {
						ImfFileUtil.saveTimestamp(heartbeatTimeStamp,
								ss1.getServiceType());
					}
					throw new ImfClientSsException(
							"subscription failed, for ss2 sync failed");
				}

				ImfFileUtil.saveTimestamp(new Date(), ss1.getServiceType());
				afterSynced();
				// afterSynced sets subscribed only if reopening the listener works, so this can
				// return false, and the finally block then unsubscribes.
				return subscribed;
			} catch (ParseException e) {
				// Only ParseException is caught here; it is logged and leads to the break and a
				// false result, after the finally block has run.
				logger.error("subcribe messages from IMF server faild", e.getMessage());
			}
			finally {
				// This runs on every exit from the offline path, thrown exceptions included, so
				// the ss1 listener is not left destroyed.
				if (ss1.listenerDestroyed()) {
					ss1.receiveWithListener();
				}
				// if the subscriber() fails, unscribe the service
				if(subscribed == false){
					logger.info("start to unsubcribe when subcribe message from imf server faild");
					unSubscribe();
				}
			}
			break;
		default:
			break;
		}//switch
		return false;
	}

	/**
	 * 当心跳离线时，进行重订阅.
	 */
	private void resubscribeWhenOffline() {
		// Fixed-rate runs of one task never overlap: a slow subscribe delays the next check
		// instead of running beside it. With a heartbeat interval of 30, the check runs every 60
		// seconds after the 1 second delay.
		exec.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				String status = ss1.connectionStatus();
				logger.warn("service " + ss1.getServiceType().name()
						+ " has been subscribed? " + subscribed);
				logger.warn("check " + ss1.getServiceType().name()
						+ " heartbeat status, " + status);
				if (subscribed
						&& StringUtils.equalsIgnoreCase(status,
								HeartbeatStatus.offline.name())) {
					try {
						logger.warn("start to resubscribe when heartbeat offline.");
						boolean fsub = subscribe();
						if (!fsub) {
							// subscribe cleared the flag at its start. Setting it back after a
							// false result or an exception keeps this task retrying on later
							// ticks.
							setSubscribed(true);
							return;
						}

					} catch (Exception e) {
						logger.error("resubscribe when offline failed.", e);
						setSubscribed(true);
					}
				}
			}

		}, DELAY, EsbConfig.getHeartbeatInterval() * 2, TimeUnit.SECONDS);
	}

	/**
	 * 在同步完成之后，开启ss1监听并以在线方式重启心跳.
	 */
	private void afterSynced() {
		try {
			// If reopening the listener throws, the steps after it are skipped: subscribed stays
			// false and the heartbeat stays in offline mode.
			ss1.receiveWithListener();
			setSubscribed(true);
			ss1.stopHeartBeat();
			ss1.startHeartBeat(false);
			logger.info("service {} subscribe succeed.", ss1.getServiceType());
		} catch (ImfClientConnectionException e) {
			logger.error("open ss1 listener after ss2 failed", e);
		}
	}

	/**
	 * 全历史数据的同步策略.
	 * 
	 * @return ss2同步结果.
	 * @throws ImfClientSsException 
	 */
	private boolean sync() throws ImfClientSsException {
		// With no start time and no period, sync(Date, Date, Date) builds the full-sync request.
		return sync(null);
	}

	/**
	 * 同步消息.
	 * @param syncStartTime syncStartTime 同步开始时间.
	 * @return 同步状态.
	 * @throws ImfClientSsException 订阅同步异常.
	 */
	public boolean sync(Date syncStartTime) throws ImfClientSsException {
		// A start time alone still leads to the periodic request, since the full request needs all
		// three values null.
		return sync(syncStartTime, null, null);
	}

	/**
	 * 同步方法.
	 * @param flightPeriodStart 航班执行开始时间.
	 * @param flightPeriodEnd 航班执行结束时间.
	 * @return 同步状态.
	 * @throws ImfClientSsException 客户端异常.
	 */
	public boolean sync(Date flightPeriodStart, Date flightPeriodEnd)
			throws ImfClientSsException {
		// The period order check runs only when both bounds are non-null.
		return sync(null, flightPeriodStart, flightPeriodEnd);
	}

    /**
     * 单次同步或者周期性同步消息.
     * @param syncStartTime 同步开始时间.
     * @param periodStart  同步规划事件开始时间.
     * @param periodEnd 同步规划事件结束时间.
     * @return 同步状态.
     * @throws ImfClientSsException 客户端异常.
     */
	public boolean sync(Date syncStartTime, Date periodStart, Date periodEnd)
			throws ImfClientSsException {
		// Checked and set in one step, before the try, so only the call that set the flag clears it.
		synchronized (this) {
			if (synchronizing) {
				throw new ImfClientSsException("Synchronizing is processing, pls try again later.");
			}
			setSynchronizing(true);
		}
		try {
			if(syncStartTime != null){
				// The comparison is to the second, so a start time within the current second
				// passes. A later one throws, and the finally block clears the flag set above.
				if (DateUtils.truncatedCompareTo(new Date(), syncStartTime,Calendar.SECOND) < 0) {
					throw new ImfClientSsException("the syncStartTime must less than now time.");
				}
			}
			if (periodStart != null && periodEnd != null) {
				// Equal bounds pass; only an end earlier than the start, to the second, is
				// rejected.
				if (DateUtils.truncatedCompareTo(periodEnd, periodStart,
						Calendar.SECOND) < 0) {
					throw new ImfClientSsException(
							"the periodEnd must greater than periodStart when calling the sync method.");
				}
			}
			// 开始同步了
			String msg = null;
			long startSys = 0;
			try {
				String request = null;
				// 全同步
				if (syncStartTime == null && periodStart == null
						&& periodEnd == null) {
					// The full request takes ss1's service type and the periodic request takes
					// ss2's.
					request = MessageBuilder.buildFullSyncRequest(ss1
							.getServiceType());
				} else {
					// 定期同步
					request = MessageBuilder.buildPeriodSyncRequest(
							ss2.getServiceType(), syncStartTime,
							periodStart, periodEnd);
				}

				logger.info("@@@@@@@start to clear ss2 messages before sending the request,please wait...");
				long start = System.nanoTime();
				// Pending ss2 messages are dropped before the request goes out, so leftovers from
				// an earlier run are not read as replies to it.
				ss2.clear();
				logger.info(">>>>>>>>>>>>>>>>>>>clean historic ss2 message use "+getNanoTimeOffset(start, System.nanoTime())+"s");
				logger.info("@@@@@@@clear ss2 messages before sending the request done.");
				
				// 发送同步请求.
				startSys = System.nanoTime();
				ss2.sendManual(request, ImfMessageType.ss2accept);
				// The first reply must contain Accept. A null reply, or any exception in building,
				// clearing, sending or receiving, ends the sync with false.
				msg = ss2.receive(ImfMessageType.ss2accept.getTimeout());
			} catch (Exception e) {
				logger.error("failed to execute SS2 synchronization.", e);
				return false;
			}
			if (isSS2Accept(msg)) {
				
				msg = ss2.receive(EsbConfig.getSs2ReceiveTimeout());
				// An End right after the Accept (nothing to synchronize) finishes the sync too.
				boolean syncFinished = isSS2End(msg);
				if (syncFinished) {
					ss1.setConnectionStatus(HeartbeatStatus.online);
				}
				// This is replaced only when the wait for a broken connection gives up.
				String errorMsg = "sync failed, for did not receive end message.";
				// The loop ends on a null message, on a message containing SystemException, after
				// the End message has been handled, or when the recovery wait below gives up.
				while (msg != null && !isExceptionMessage(msg)) {
					try {
						// process the historical messages 此处定义为不抛出异常
						resolveSyncMessage(msg);
						// syncFinished is set when End is received, so the End message itself goes
						// through resolveSyncMessage before this break.
						if (syncFinished) {
							break;
						}
					} catch (Exception e) {
						// A message that fails validation or handling is logged and skipped, and
						// the loop reads the next one.
						logger.error("failed to execute SS2 synchronization.",
								e);
					}
					msg = ss2.receive(EsbConfig.getSs2ReceiveTimeout());
					// An empty message is taken as a broken connection. The code then polls up to
					// 120 times through receive(1L), sleeping 5 s after each poll that does not
					// throw, so about 120 × 5 = 600 s pass before it gives up. A null or empty
					// poll result keeps it waiting.
					if(StringUtils.equals(msg, "")){
						logger.info("connection broken, waiting for recovering on synchronization.");
						boolean recvFlag = false;
						for(int i = 0; i < 120; i++){
							try{
								logger.info("try to dequeue ss2 message when connection broken for " + (i+1) + " times.");
								msg = ss2.receive(1L);
								Thread.sleep(5000);
								if(!StringUtils.isEmpty(msg)){
									recvFlag = true;
									break;
								}														
							}
							catch (Exception e) {
								logger.error("waiting for connection recovering on synchronization failed.", e);
							}							
						}
						if(!recvFlag){
							msg = null;
							errorMsg = "synchronization failed, for waiting for connection recovering timeout.";
							break;
						}
					}
					if (isSS2End(msg)) {
						syncFinished = true;
						ss1.setConnectionStatus(HeartbeatStatus.online);
						logger.info(">>>>>>>>>>>>>>>>>>>finish ss2 sync use "+getNanoTimeOffset(startSys, System.nanoTime())+"s");
						logger.info("$$$$$$$$$$$$synchronize historical flight ss2 data success!");
					}
				}
				if (!syncFinished) {
					logger.error(errorMsg);
				}
				return syncFinished;
			} else {
				logger.error("sync failed, for do not receive accept message: "
						+ msg);
				return false;
			}
		} finally {
			// This runs on every exit, early false returns and thrown checks included, so a later
			// call can sync again.
			setSynchronizing(false);
		}
	}

	/**
	 * 处理同步消息.
	 * 
	 * @param msg
	 *            同步消息.
	 */
	private void resolveSyncMessage(String msg)
			throws ImfClientMessageValidationException {
		// Validation throws before the listener sees the message, so a message that fails it never
		// reaches handleMessage.
		ImfMessageValidator.validate(msg);
		ss2.getListener().handleMessage(msg);
	}

	/**
	 * 是否为同步结束消息.
	 * 
	 * @param msg
	 *            待检查的消息.
	 * @return 消息是否包含End订阅状态.
	 */
	private boolean isSS2End(String msg) {
		// These are plain substring checks on the message text. StringUtils.contains returns false
		// for a null message, so each helper does too.
		return StringUtils.contains(msg,
				"<SubscriptionStatus>End</SubscriptionStatus>");
	}

	private boolean isSS2Accept(String msg) {
		return StringUtils.contains(msg,
				"<SubscriptionStatus>Accept</SubscriptionStatus>");
	}

	/**
	 * 是否为异常消息.
	 * 
	 * @param msg
	 *            待检查的消息.
	 * @return 消息是否包含SystemException.
	 */
	private boolean isExceptionMessage(String msg) {
		return StringUtils.contains(msg, "<SystemException>");
	}

	/**
	 * 订阅.
	 * 
	 * @return 订阅被接受且心跳在线时为true.
	 */
	private boolean subscribeSucceed() {
		String response = null;
		boolean isAccept = false;

		try {
			ss1.sendManual(
					MessageBuilder.buildSubscribeRequest(ss1.getServiceType()),
					ImfMessageType.subscription);
			response = ss1.receive(ImfMessageType.subscription.getTimeout());
			// The subscription reply is judged with the same Accept test that the sync uses.
			isAccept = isSS2Accept(response);

			// 监听等待.
			logger.info("start to get hb status when get subscribe accept message.");
			boolean online = false;
			// Up to 10 heartbeat probes run with no pause between them, and the first online
			// result ends the loop. Success needs both the Accept and an online heartbeat.
			for (int i = 0; i < 10; i++) {
				online = ss1.getHbManager().tryHeartbeat() == HeartbeatStatus.online;
				if (online) {
					return isAccept && online;
				}
			}
			return isAccept && online;
		} catch (ImfClientMessageValidationException e) {
			logger.error("subscription message validation failed.", e);
			return false;
		} catch (ImfClientConnectionException e) {
			logger.error("subscription failed.", e);
			return false;
		}

	}

	/**
	 * 退订.
	 * 
	 * @return 退订成功与否的标志.
	 * @throws ImfClientConnectionException
	 *             连接异常.
	 */
	public synchronized boolean unSubscribe()
			throws ImfClientConnectionException {
		// 如果heartbeat离线，视为退订成功，即无需退订
		HeartbeatStatus status = ss1.getHbManager().tryHeartbeat();
		// The method locks the same monitor that sync uses for its flag check. On the offline path
		// no request is sent, but the status and flag are set as after a successful unsubscribe.
		if (status == HeartbeatStatus.offline) {
			ss1.setConnectionStatus(HeartbeatStatus.offline);
			setSubscribed(false);
			return true;
		}

		try {
			ss1.sendManual(
					MessageBuilder.buildUnsubscribeRequest(ss1
							.getServiceType()),
					ImfMessageType.unsubscription);
			String response = ss1.receive(ImfMessageType.unsubscription
					.getTimeout());
			// Only a null reply counts as failure, and on failure subscribed is left unchanged.
			// The content of any other reply is not inspected.
			if (response == null) {
				return false;
			}
			logger.info("unsubscribe service {} succeed.", ss1.getServiceType());
			ss1.setConnectionStatus(HeartbeatStatus.offline);
			setSubscribed(false);
			return true;
		} catch (ImfClientMessageValidationException e) {
			logger.error("subscription message validation failed.", e);
			return false;
		} catch (ImfClientConnectionException e) {
			logger.error("subscription failed.", e);
			return false;
		}
	}

	/**
	 * @param subscribed
	 *            the subscribed to set
	 */
	private void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}

	/**
	 * @param synchronizing
	 *            the synchronizing to set
	 */
	private void setSynchronizing(boolean synchronizing) {
		this.synchronizing = synchronizing;
	}
	/**
	 * Returns seconds cut, not rounded, to five decimals: 1,234,567,890 ns gives 1.234567890, which
	 * is returned as "1.23456".
	 */
	private String getNanoTimeOffset(long start,long end){
		
		long offsetNanoTime = end - start;
		// Plain digits with nine decimals, never an exponent: 500 ns gives 0.000000500.
		String offsetStr = BigDecimal.valueOf(offsetNanoTime, 9).toPlainString();
		// 截取到小数点后5位
		int i = offsetStr.indexOf(".");
		// Scale 9 always leaves nine digits after the point, so i + 6 stays in range and keeps the
		// point plus five digits.
		offsetStr = StringUtils.substringBefore(offsetStr, ".") + StringUtils.substring(offsetStr, i, i + 6);
		
		return offsetStr;

	}
}
