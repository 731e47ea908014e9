/*
 * Loads three properties files once, when the class is first used, and exposes typed getters over
 * them. System values come only from imf_system.properties. Client values come from
 * imf_client_custom.properties when it loaded, and fall back key by key to imf_client.properties.
 * Several getters convert stored seconds or minutes to milliseconds, and the list getters split
 * semicolon-separated values.
 */
package com.caltelix.aviation.imf.client.commons;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImfConfUtil {

	private static Configuration sysConfig = null;
	private static Configuration clientConfig = null;
	private static Configuration clientConfigDefault = null;

	private static final Logger logger = LoggerFactory
			.getLogger(ImfConfUtil.class);

	private static final String SPLIT = ";";

	static {
		getConf();
	}

	private static void getConf() {
		try {
			sysConfig = new PropertiesConfiguration("imf_system.properties");
			clientConfigDefault = new PropertiesConfiguration(
					"imf_client.properties");
		} catch (ConfigurationException e) {
			logger.error("loading configuration failed.", e);
			throw new RuntimeException("loading configuration failed.", e);
		}

		// The custom file is optional: when it cannot be loaded, clientConfig stays null and every
		// client lookup reads the defaults only.
		try {
			clientConfig = new PropertiesConfiguration(
					"imf_client_custom.properties");
		} catch (ConfigurationException e) {
			logger.warn("no user custom configuration exists, using default config.");
		}

	}

	/**
	 * Returns the raw IMF_IP value; when several hosts are configured it still contains the
	 * separators, which getHosts splits.
	 */
	public static String getHost() {
		return sysConfig.getString("IMF_IP");
	}
	
	public static List<String> getHosts() {
		String hosts = sysConfig.getString("IMF_IP");
		// StringUtils.split drops empty tokens, so "a;;b;" gives [a, b].
		return Arrays.asList(StringUtils.split(hosts, SPLIT));
	}

	public static int getPort() {
		return sysConfig.getInt("IMF_PORT");
	}

	public static String getChannel() {
		return sysConfig.getString("IMF_CHANNEL");
	}

	public static String getQMgr() {
		return sysConfig.getString("IMF_QMGR");
	}
	
	public static List<String> getQMgrs() {
		String qmgrs = sysConfig.getString("IMF_QMGR");
		return Arrays.asList(StringUtils.split(qmgrs, SPLIT));
	}

	public static int getSSID() {
		return sysConfig.getInt("IMF_SSID");
	}

	public static int getHbInterval() {
		return sysConfig.getInt("HEARTBEAT_INTERVAL");
	}

	public static long getReceiveTimeout() {
		// Stored in seconds: a value of 30 gives 30000 ms.
		return sysConfig.getLong("RECEIVE_MESAGE_TIME_OUT") * 1000;
	}

	public static List<String> getSubSystemRoutes() {
		String route = sysConfig.getString("IMF_SUBSYSTEM_ROUTE");
		return Arrays.asList(StringUtils.split(route, SPLIT));
	}

	public static String getUser() {
		return sysConfig.getString("IMF_USERID");
	}

	public static String getReceiver() {
		return sysConfig.getString("RECEIVER_NAME");
	}

	public static String getSender() {
		return sysConfig.getString("SENDER_NAME");
	}

	public static String getOwner() {
		return sysConfig.getString("OWNER_NAME");
	}

	public static List<String> getAvailableServices() {
		String serviceStr = getClientStringValue("AVAILABLE_SERVICE");
		// Returns null, not an empty list, when the key is missing or blank.
		if (StringUtils.isEmpty(serviceStr)) {
			return null;
		}
		return Arrays.asList(StringUtils.split(serviceStr, SPLIT));
	}

	public static String getUserHome() {
		return getClientStringValue("APP_USER_HOME");
	}

	public static String getHbTimeStampDir() {
		return getClientStringValue("HB_TIMESTAMP_FILE_DIR");
	}

	public static boolean showHbMessage() {
		return getClientBooleanValue("SHOW_HB_MESSAGE");
	}

	public static boolean isDevMode() {
		// The comparison ignores case, so "DEV" also counts; a missing value gives false.
		return StringUtils.equalsIgnoreCase(
				getClientStringValue("MQIF_RUN_MODE"), "dev");
	}

	public static int getHbTimeOut() {
		return sysConfig.getInt("NOREPLY_TIMEOUT");
	}

	public static int getHbTimeOutCounts() {
		return sysConfig.getInt("TIMEOUT_COUNTS");
	}

	public static int getUsRetryTimes() {
		return sysConfig.getInt("US_RETRY_TIMES");
	}

	public static int getUsReceiveTimeout() {
		return sysConfig.getInt("US_RECEIVE_TIMEOUT");
	}

	public static int getSs2ReceiveTimeout() {
		return sysConfig.getInt("SS2_RECEIVE_TIMEOUT") * 1000;
	}

	public static int getReSendTimeout() {
		return sysConfig.getInt("RESEND_TIMEOUT");
	}

	public static int getSendInterval() {
		return sysConfig.getInt("SEND_INTERVAL");
	}

	public static int getReconnectInterval() {
		return sysConfig.getInt("RECONNECT_INTERVAL") * 1000;
	}

	public static int getMsgTimeToLive() {
		// Stored in minutes: 5 becomes 5 * 60 * 1000 = 300000 ms.
		return getClientIntValue("MESSAGE_TIME_TO_LIVE") * 60 * 1000;
	}

	/**
	 * The default file's value is read before the custom lookup, so the key must exist in
	 * imf_client.properties, or the call fails, even when the custom file sets it; the custom
	 * value wins when present.
	 */
	public static int getClientIntValue(String key) {
		if (clientConfig != null) {
			return clientConfig
					.getInt(key, clientConfigDefault.getInt(key));
		} else {
			return clientConfigDefault.getInt(key);
		}
	}

	/**
	 * A string key missing from both files yields null.
	 */
	public static String getClientStringValue(String key) {
		if (clientConfig != null) {
			return clientConfig.getString(key, clientConfigDefault.getString(key));
		} else {
			return clientConfigDefault.getString(key);
		}
	}
	
	/**
	 * Same order as getClientIntValue: the default is read first, and the custom value overrides
	 * it.
	 */
	public static boolean getClientBooleanValue(String key) {
		if (clientConfig != null) {
			return clientConfig.getBoolean(key, clientConfigDefault.getBoolean(key));
		} else {
			return clientConfigDefault.getBoolean(key);
		}
	}
	
	public static String getSystemStringValue(String key) {
		return sysConfig.getString(key);
	}

	public static List<String> getServicesHavingHeartBeat() {
		String serviceStr = getSystemStringValue("SERVICE_HAVING_HEARTBEAT");
		if (StringUtils.isEmpty(serviceStr)) {
			return null;
		}
		return Arrays.asList(StringUtils.split(serviceStr, SPLIT));
	}

}
