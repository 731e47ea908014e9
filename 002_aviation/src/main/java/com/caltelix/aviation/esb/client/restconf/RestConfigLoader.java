/*
 * Fetches this application's configuration entries from the REST service and returns them
 * decrypted as a list of maps. loadConfigs gets a token from TokenManager and sends one GET
 * carrying the appId. It parses the returned data string as a JSON list of item strings and turns
 * each item into a map. decryptConfig then rewrites each map's values in place.
 */
package com.caltelix.aviation.esb.client.restconf;

import com.caltelix.aviation.esb.client.commons.EsbConfig;
import com.caltelix.aviation.esb.client.exception.ESBClientSsException;
import com.caltelix.aviation.esb.client.util.JSONUtil;
import com.caltelix.aviation.esb.util.DecryptUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: get config info from rest service
 */
public class RestConfigLoader {
    private static final Logger logger = LoggerFactory.getLogger(RestConfigLoader.class);

    /**
     * get config info from rest service
     */
    public static List<Map<String, Object>> loadConfigs() {
        String getData = null;
        try {
            // A failure in getting the token, building the URL or calling the service is logged
            // and rethrown as ESBClientSsException.
            RestClient request = new RestClient();
            String confInfUrl = EsbConfig.getRestHost() + "/autapi/configInfo/getConfigInfo";
            getData = request.getRequest(confInfUrl + "?appId=" + EsbConfig.getAppId(), TokenManager.getToken());
        } catch (Exception e) {
            logger.error("get rest config data from rest service error!", e);
            throw new ESBClientSsException(e);
        }

        // A blank reply is treated as an error rather than as an empty configuration list.
        if (null == getData || getData.isEmpty()) {
            logger.error("the response data is empty error!");
            throw new ESBClientSsException("get rest config data from service error!");

        }

        List<String> configItems = JSONUtil.toStringList(getData);
        List<Map<String, Object>> resList = new ArrayList<>();

        for (String item : configItems) {
            Map<String, Object> dataMap = JSONUtil.toMap(item);
            Map<String, Object> deMap = decryptConfig(dataMap);
            resList.add(deMap);
        }
        return resList;
    }

    /**
     * Passes the appId with each encrypted value to DecryptUtil. Every String value is replaced by
     * its decrypted form, a List is decrypted element by element only under "receiveConfig", and
     * other values stay as they are. For example, {name=c0, receiveConfig=[c1,c2], port=8080}
     * keeps port, decrypts name and swaps the list for two plain strings.
     */
    private static Map<String, Object> decryptConfig(Map<String, Object> dataMap) {
        for (Map.Entry<String, Object> e : dataMap.entrySet()) {
            Object value = e.getValue();
            if (value instanceof String) {
                value = DecryptUtil.decryptMode(EsbConfig.getAppId(), value.toString());
                dataMap.put(e.getKey(), value);
                continue;
            }

            if (value instanceof List) {
                if (e.getKey().equals("receiveConfig")) {
                    // Every element is treated as a String, so a non-string element fails with a
                    // ClassCastException inside the loop.
                    List<String> vList = (List) value;
                    List<String> deList = new ArrayList<>();
                    for (String encrypted : vList) {
                        value = DecryptUtil.decryptMode(EsbConfig.getAppId(), encrypted);
                        deList.add(value.toString());
                    }
                    dataMap.put("receiveConfig", deList);
                }

            }
        }
        // The returned map is the same instance that was passed in, now holding the decrypted
        // values.
        return dataMap;
    }

}
