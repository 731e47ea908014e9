/*
 * Serves every client setting from four lazily loaded static sources: three properties files read
 * with Commons Configuration (client, system and custom) and one connection map picked from the
 * entries that RestConfigLoader returns. Each public getter first calls its load helper, so
 * callers need no setup step and may call getters in any order. A source is read on first use and
 * read again only while its field is null or empty. Queue getters look up keys named in
 * ImfConstants in that map, and several getters scale stored seconds or minutes to milliseconds.
 * Load failures are logged and rethrown as ESBClientSsException.
 */
package com.caltelix.aviation.esb.client.commons;

import com.caltelix.aviation.esb.client.exception.ESBClientSsException;
import com.caltelix.aviation.esb.client.restconf.HttpClient;
import com.caltelix.aviation.esb.client.restconf.RestConfigLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsbConfig {

    /**
     * Cached sources, each filled by its load helper on first use; queueConfig holds the single
     * REST entry chosen by loadQueueConfig, not the whole list.
     */
    private static Configuration systemConfig = null;
    private static Configuration customConfig = null;
    private static Map<String, Object> queueConfig = null;
    private static Configuration clientConfig = null;

    private static final Logger logger = LoggerFactory.getLogger(EsbConfig.class);


    /*
     *  List separator, for config items that is semicolon delimited list.
     */
    private static final String LIST_SEPARATOR = ";";

    /*
     *  load client config file
     */
    private static void loadClientConfig() {
        try {
            // A loaded file with no keys counts as empty, so it is read again on every getter
            // call. A ConfigurationException becomes the unchecked ESBClientSsException, so
            // getters need no throws clause.
            if (null == clientConfig || clientConfig.isEmpty()) {
                clientConfig =new PropertiesConfiguration("esb_client.properties");
            }
        } catch (ConfigurationException e) {
            logger.error("loading configuration file failed.", e);
            throw new ESBClientSsException("loading configuration file failed.", e);
        }
    }

    /*
    *  load environment system file
    */
    private static void loadSystemConfig() {
        try {
            if (null == systemConfig || systemConfig.isEmpty()) {
                systemConfig = new PropertiesConfiguration("esb_system.properties");
            }
        } catch (ConfigurationException e) {
            logger.error("loading configuration file failed.", e);
            throw new ESBClientSsException("loading configuration file failed.", e);
        }
    }

    /*
     *  load environment custom system file
     */
    private static void loadCustomConfig() {
        try {
            // The custom file supplies the REST host, app id, app key and user home, and follows
            // the same caching rule as the other files.
            if (null == customConfig || customConfig.isEmpty()) {
                customConfig = new PropertiesConfiguration("esb_system_custom.properties");
            }
        } catch (ConfigurationException e) {
            logger.error("loading configuration file $$$esb_system_custom.properties$$$ failed.", e);
            throw new ESBClientSsException("loading configuration file $$$esb_system_custom.properties$$$ failed.", e);
        }
    }

    /**
     * Chooses the connection entry. An entry with serviceGroupId 1 and paramType 02, or with
     * serviceGroupId 2 and paramType 03, becomes queueConfig. Other type values under ids 1 and 2
     * are skipped, and a missing, empty or other id aborts the load. Every entry is visited, so a
     * later match replaces an earlier one. If nothing matches, null is returned and getQueueValue
     * reports the error.
     */
    private static Map<String, Object> loadQueueConfig() {
        if (null == queueConfig || queueConfig.isEmpty()) {
            try {

                List<Map<String, Object>> conflist = RestConfigLoader.loadConfigs();
                String type;
                String groupId;
                for (Map<String, Object> conf : conflist) {
                    type = conf.get("paramType").toString();
                    Object objGroupId = conf.get("serviceGroupId");
                    if (null != objGroupId) {
                        groupId = objGroupId.toString();
                        if (!groupId.isEmpty()) {
                            // Example: the entries {group 1, type 03} then {group 1, type 02}
                            // select the second; an entry with group 3 throws when it is reached.
                            switch (groupId) {
                                case "1":
                                    if ("02".equals(type)) {
                                        queueConfig = conf;
                                        logger.info(">>>>>>>>>>>>>>>queueManager " + queueConfig.get(ImfConstants.QMGR));
                                        logger.info(">>>>>>>>>>>>>>queueHost " + queueConfig.get(ImfConstants.HOST).toString().split(":")[0]);
                                    }
                                    break;
                                case "2":
                                    if ("03".equals(type)) {
                                        queueConfig = conf;
                                        logger.info(">>>>>>>>>>>>>>>queueManager " + queueConfig.get(ImfConstants.QMGR));
                                        logger.info(">>>>>>>>>>>>>>queueHost " + queueConfig.get(ImfConstants.HOST).toString().split(":")[0]);
                                    }
                                    break;
                                default:
                                    throw new ESBClientSsException("the subsystem is unkown service Name!!!");

                            }
                        } else {
                            throw new ESBClientSsException("the subsystem is unkown service Name!!!");
                        }
                    } else {
                        throw new ESBClientSsException("the subsystem is unkown service Name!!!");
                    }
                }
            } catch (Exception e) {
                logger.error("get rest config data from service error!!!!", e);
                throw new ESBClientSsException(e);
            }
        }
        return queueConfig;
    }

    public static String getHost() {
        String host = getQueueValue(ImfConstants.HOST).toString();
        // Takes the part before the first colon of the whole value, e.g. 'mq1:1414;mq2:1414' gives
        // 'mq1'.
        return host.split(":")[0];
    }

    public static List<String> getHosts() {
        Object hostObj = getQueueValue(ImfConstants.HOST);
        // StringUtils.split drops empty tokens, and each token is trimmed before the port is cut
        // off: 'mq1:1414; mq2:1415' yields [mq1, mq2].
        List<Object> list = Arrays.asList(StringUtils.split(hostObj.toString(), LIST_SEPARATOR));
        List<String> hosts = new ArrayList<>();
        for (Object object : list) {
            hosts.add(object.toString().trim().split(":")[0]);
        }
        return hosts;
    }

    public static int getPort() {
        Object hostObj = getQueueValue(ImfConstants.HOST);
        // Returns 0 only when the key is absent. Otherwise the value must contain a colon followed
        // by a number, e.g. 'mq1:1414' gives 1414.
        if (null == hostObj) return 0;
        return Integer.parseInt(hostObj.toString().split(":")[1]);
    }

    public static String getChannel() {
        return getQueueValue(ImfConstants.CHANNEL).toString();
    }

    public static String getQueueManager() {
        return getQueueValue(ImfConstants.QMGR).toString();
    }

    public static List<String> getQueueManagers() {
        Object qmgrObj = getQueueValue(ImfConstants.QMGR);
        // Unlike getHosts, the tokens here are not trimmed.
        return Arrays.asList(StringUtils.split(qmgrObj.toString(), LIST_SEPARATOR));
    }

    public static int getSsid() {
        return getSystemInt("IMF_SSID");
    }

    public static int getHeartbeatInterval() {
        return getSystemInt("HEARTBEAT_INTERVAL");
    }

    public static long getReceiveTimeoutMillis() {
        // Stored in seconds, so 30 becomes 30000; the long arithmetic keeps large values from
        // overflowing int.
        return getSystemLong("RECEIVE_MESAGE_TIME_OUT") * 1000;
    }

    public static List<String> getRoutes() {
        // With owner ABC the result is the single route IMF.ABC; the split only matters if the
        // owner value itself contains a semicolon.
        String route = ImfConstants.BASEROUTE + "." + getOwner();
        return Arrays.asList(StringUtils.split(route, LIST_SEPARATOR));
    }

    public static String getUser() {
        return getQueueValue(ImfConstants.UERID).toString();
    }

    public static String getBaseRoute() {
        return ImfConstants.BASEROUTE;
    }

    public static String getSenderCode() {
        return getQueueValue(ImfConstants.SENDER).toString();
    }

    public static String getOwner() {
        return getQueueValue(ImfConstants.OWNER).toString();
    }

    public static List<String> getAvailableServices() {
        String serviceStr = getClientString("AVAILABLE_SERVICE");
        // Returns null rather than an empty list when the key is missing or empty, so callers must
        // check for null.
        if (StringUtils.isEmpty(serviceStr))
            return null;
        else
            return Arrays.asList(StringUtils.split(serviceStr, LIST_SEPARATOR));
    }

    public static String getTimestampDir() {
        return getClientString("HB_TIMESTAMP_FILE_DIR");
    }

    public static boolean isShowHeartbeatMessage() {
        return getClientBoolean("SHOW_HB_MESSAGE");
    }

    public static boolean isDevMode() {
        // equalsIgnoreCase accepts null, so a missing MQIF_RUN_MODE means not dev mode.
        return StringUtils.equalsIgnoreCase(getClientString("MQIF_RUN_MODE"), "dev");
    }

    public static int getMessageTimeToLive() {
        // Stored in minutes: 5 gives 5 × 1000 × 60 = 300000 ms, computed in int arithmetic.
        return getClientInt("MESSAGE_TIME_TO_LIVE") * 1000 * 60;
    }

    public static int getNoReplyTimeout() {
        return getSystemInt("NOREPLY_TIMEOUT");
    }

    public static int getTimeoutCounts() {
        return getSystemInt("TIMEOUT_COUNTS");
    }

    public static int getUsRetryTimes() {
        return getSystemInt("US_RETRY_TIMES");
    }


    /**
     * Returned unscaled, unlike the SS2 timeout below, which is multiplied by 1000.
     */
    public static int getUsReceiveTimeout() {
        return getSystemInt("US_RECEIVE_TIMEOUT");
    }

    public static int getSs2ReceiveTimeout() {
        return getSystemInt("SS2_RECEIVE_TIMEOUT") * 1000;
    }

    public static int getResendTimeout() {
        return getSystemInt("RESEND_TIMEOUT");
    }

    public static int getSendInterval() {
        return getSystemInt("SEND_INTERVAL");
    }

    /**
     * Reads the same key as getReconnectDelay; both return the interval in milliseconds.
     */
    public static int getReconnectIntervalMillis() {
        return getSystemInt("RECONNECT_INTERVAL") * 1000;
    }

    public static int getHttpConnectionTimeout() {
        return EsbConfig.getSystemInt("HTTP_CONNECTION_TIMEOUT") * 1000;
    }

    public static int getHttpConnectionRequestTimeout() {
        return EsbConfig.getSystemInt("HTTP_CONNECTION_REQUEST_TIMEOUT") * 1000;
    }

    public static int getHttpSocketTimeout() {
        return EsbConfig.getSystemInt("HTTP_SOCKET_TIMEOUT") * 1000;
    }

    public static int getHttpRetryInterval() {
        return getSystemInt("HTTP_RETRY_INTERVAL") * 1000;
    }

    public static int getHttpRetryTimes() {
        return getSystemInt("HTTP_RETRY_TIMES");
    }

    public static HttpClient.Option getHttpClientOption() {
        // Packs the retry count and the retry interval in ms (seconds × 1000) into the option
        // passed to HttpClient.
        return new HttpClient.Option(getHttpRetryTimes(), getHttpRetryInterval());
    }

    public static int getReconnectDelay() {
        return getSystemInt("RECONNECT_INTERVAL") * 1000;
    }

    public static String getRestHost() {
        return EsbConfig.getCustomString("ESB_REST_HOST");
    }

    public static String getAppId() {
        return getCustomString("APPID");
    }

    public static String getAppKey() {
        return getCustomString("APPKEY");
    }

    public static String getUserHome() {
        return getCustomString("APP_USER_HOME");
    }

    private static String getCustomString(String key) {
        EsbConfig.loadCustomConfig();
        return EsbConfig.customConfig.getString(key);
    }

    /**
     * Triggers the REST load on first use and throws when no entry was selected. A selected map
     * may still lack the key, and then null is returned; getPort is the only caller here that
     * checks for that.
     */
    private static Object getQueueValue(String key) {
        queueConfig = loadQueueConfig();
        if (null == queueConfig) {
            logger.error("mq connection data is empty error!");
            throw new ESBClientSsException("mq connection data is empty error!");
        }
        return queueConfig.get(key);
    }


    public static int getClientInt(String key) {
        loadClientConfig();
        // Commons Configuration getInt and getBoolean without a default throw
        // NoSuchElementException for a missing key, while getString returns null.
        return clientConfig.getInt(key);
    }

    public static String getClientString(String key) {
        loadClientConfig();
        return clientConfig.getString(key);
    }

    private static boolean getClientBoolean(String key) {
        loadClientConfig();
        return clientConfig.getBoolean(key);
    }

    public static String getSystemString(String key) {
        loadSystemConfig();
        return systemConfig.getString(key);
    }

    public static int getSystemInt(String key) {
        loadSystemConfig();
        return systemConfig.getInt(key);
    }

    public static long getSystemLong(String key) {
        loadSystemConfig();
        return systemConfig.getLong(key);
    }

    public static boolean getSystemBoolean(String key) {
        loadSystemConfig();
        return systemConfig.getBoolean(key);
    }


    public static List<String> getServicesWithHeartbeat() {
        // Follows the same null-on-empty rule as getAvailableServices.
        String serviceStr = getSystemString("SERVICE_HAVING_HEARTBEAT");
        if (StringUtils.isEmpty(serviceStr))
            return null;
        else
            return Arrays.asList(StringUtils.split(serviceStr, LIST_SEPARATOR));
    }


}
