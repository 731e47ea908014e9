/*
 * Sends form-encoded POST requests and token-headed GET requests to a REST service, and returns
 * the "data" field of the JSON reply. Each call builds its own client from the EsbConfig options
 * and applies the same three EsbConfig timeouts. It logs the reply's "msg" field and wraps any
 * failure in ESBClientSsException. Finally blocks close the client and the response whether the
 * call succeeds or fails.
 */
package com.caltelix.aviation.esb.client.restconf;

import com.alibaba.fastjson.JSONObject;
import com.caltelix.aviation.esb.client.commons.EsbConfig;
import com.caltelix.aviation.esb.client.exception.ESBClientSsException;
import com.caltelix.aviation.esb.client.util.JSONUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-instance state, because each request opens and closes its own client, so one
 * instance can make any number of calls.
 */
public class RestClient {
    private static final Logger logger = LoggerFactory.getLogger(RestClient.class);

    /**
     * query the data from server by the POST method
     */
    public String postRequest(String postURL, Map<String, Object> param) {
        // Both start null so the finally block closes only what was opened before a failure.
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;
        try {
            httpClient = HttpClient.createClient(EsbConfig.getHttpClientOption());
            HttpPost post = new HttpPost(postURL);
            List<NameValuePair> list = new ArrayList<>();
            // Each entry becomes one form field from its value's toString(), so a null value
            // throws here and is wrapped below. For example, {appId=a1, appKey=k} becomes the body
            // appId=a1&appKey=k, in the map's iteration order.
            for (Map.Entry<String, Object> e : param.entrySet()) {
                list.add(new BasicNameValuePair(e.getKey(), e.getValue().toString()));
            }
            // These timeouts bound opening the socket, waiting for a connection from the manager,
            // and waiting between data packets. They are read from EsbConfig on every call.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(EsbConfig.getHttpConnectionTimeout())
                    .setConnectionRequestTimeout(EsbConfig.getHttpConnectionRequestTimeout())
                    .setSocketTimeout(EsbConfig.getHttpSocketTimeout()).build();

            // UTF-8 is given explicitly so non-ASCII values are percent-encoded as UTF-8 bytes.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list, "UTF-8");
            post.setConfig(requestConfig);
            post.setEntity(entity);
            response = httpClient.execute(post);
            HttpEntity httpEntity = response.getEntity();
            JSONObject json = JSONUtil.toJSONObject(httpEntity);
            String msg = json.getString("msg");
            // fastjson's getString gives null when the reply has no "data" key, so callers can
            // receive null.
            String data = json.getString("data");
            logger.info("post request result>>>>>>" + msg);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("communicate with rest service error!", e);
            // Every exception is rethrown as the unchecked ESBClientSsException with the original
            // as its cause, so callers need not declare IOException.
            throw new ESBClientSsException(e);
        } finally {
            // Each release has its own try, so a failure closing the client still lets the
            // response be released. Close errors are only logged and never replace the method's
            // result or exception.
            try {
                if (null != httpClient) {
                    httpClient.close();
                }
            } catch (IOException e) {
                logger.error("释放链接错误", e);
                e.printStackTrace();
            }

            try {
                if (null != response) {
                    // Draining any unread body before closing releases the response's content
                    // stream.
                    EntityUtils.consume(response.getEntity());
                    response.close();
                }
            } catch (IOException e) {
                logger.error("释放链接错误", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * query the data from server  by the get method;
     * returns the given token when the response has no entity
     */
    public String getRequest(String getURL, String token) {
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;
        try {
            httpClient = HttpClient.createClient(EsbConfig.getHttpClientOption());
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(EsbConfig.getHttpConnectionTimeout())
                    .setConnectionRequestTimeout(EsbConfig.getHttpConnectionRequestTimeout())
                    .setSocketTimeout(EsbConfig.getHttpSocketTimeout()).build();
            HttpGet httpGet = new HttpGet(getURL);
            // The token travels in a header named "token", so any other parameters, such as appId,
            // must already be in getURL.
            httpGet.setHeader("token", token);
            httpGet.setConfig(config);
            response = httpClient.execute(httpGet);
            HttpEntity httpEntity = response.getEntity();
            // When the response has no entity, control skips the return, runs the cleanup, and
            // falls through to return the token argument.
            if (httpEntity != null) {
                JSONObject json = JSONUtil.toJSONObject(httpEntity);
                String msg = json.getString("msg");
                String data = json.getString("data");
                logger.info("get request result>>>>>>" + msg);
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("communicate with rest service error!", e);
            throw new ESBClientSsException(e);
        } finally {
            try {
                if (null != httpClient) {
                    httpClient.close();
                }
            } catch (IOException e) {
                logger.error("释放链接错误", e);
                e.printStackTrace();
            }

            try {
                if (null != response) {
                    EntityUtils.consume(response.getEntity());
                    response.close();
                }
            } catch (IOException e) {
                logger.error("释放链接错误", e);
                e.printStackTrace();
            }
        }
        // This is reached only for an entity-less response, and the caller's token comes back
        // unchanged in place of data.
        return token;
    }
}
