package com.caltelix.aviation.esb.client.restconf;

import com.caltelix.aviation.esb.client.commons.EsbConfig;
import com.caltelix.aviation.esb.client.exception.ESBClientSsException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: the authentication processing class of custom interface in unified configuration center,
 *               including obtaining token and verification
 */
public class TokenManager {
    /**
     * the token for safety valid
     */
    private static String token;
    /**
     * One shared map, refilled on every refresh with the current app id and key.
     */
    private static Map<String, Object> tokenParams = new HashMap<>();
    private static final Logger logger = LoggerFactory.getLogger(TokenManager.class);

    /**
     * get token by post method from esb server
     */
    public static String refreshToken() {
        try {
            String tokenUrl = EsbConfig.getRestHost() + "/autapi/token/getToken";
            RestClient request = new RestClient();

            tokenParams.put("appId", EsbConfig.getAppId());
            tokenParams.put("appKey", EsbConfig.getAppKey());
            // The token is the reply's "data" field and may be null, which makes the next
            // validation fail and forces another refresh.
            token = request.postRequest(tokenUrl, tokenParams);
        } catch (Exception re) {
            logger.error("init token from rest service error!", re);
            throw new ESBClientSsException("init token from rest service error!", re);
        }
        return token;
    }

    /**
     * verify whether the token is valid  by get method.
     *
     * @param appId
     * @return whether the token is valid
     */
    private static boolean isTokenValid(String appId) {
        try {
            if (null == token) {
                return false;
            }
            String validTokenUrl = EsbConfig.getRestHost() + "/autapi/validate/validateToken";
            RestClient request = new RestClient();
            String validResult = request.getRequest(validTokenUrl + "?appid=" + appId, token);
            if (null == validResult || validResult.isEmpty()) {
                return false;
            }
            return true;
        } catch (Exception re) {
            logger.error("valid token from rest server error!");
            return false;
        }
    }

    /**
     * get token
     *
     * @return token
     */
    public static String getToken() {
        // True means the current token passed validation. Every call costs one validation request,
        // plus a refresh when it fails.
        boolean tokenValid = isTokenValid(EsbConfig.getAppId());
        if (tokenValid) {
            return token;
        } else {
            return refreshToken();
        }
    }
}
