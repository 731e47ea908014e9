/*
 * Talks to the ESB management service over HTTP and turns its replies into strings, numbers or
 * maps. Each public method appends a service path constant to the given base URL and sends a
 * request through sendPOST, or through sendGET for the topic list. Methods that return a string
 * pass the JSON reply to analysisResult, which fills a fresh ResultModel created for that call;
 * the method then returns that model's data. Any failure inside a public method is logged and
 * rethrown as an EsbRuntimeException carrying E_1011, so callers see one exception type. The class
 * keeps no state besides its logger.
 */
package com.caltelix.aviation.esb.util;

import com.caltelix.aviation.esb.constants.EsbConstant;
import com.caltelix.aviation.esb.esbEnum.ErrorCodeEnum;
import com.caltelix.aviation.esb.exception.EsbRuntimeException;
import com.caltelix.aviation.esb.resultModel.ResultModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ESB管理工程通信类，以Json信息格式传递信息
 * <p/>
 * 主要功能：<br>
 * 1、获取Token信息，<br>
 * 2、验证Token信息<br>
 * 3、获取应用配置信息集合，<br>
 * 4、获取主题授权的服务编码集合信息<br>
 * 5、同步断链时间内的数据<br>
 */
public class EsbWebServiceUtil {

    //JAVA编写日志
    private static Logger logger = LoggerFactory.getLogger(EsbWebServiceUtil.class);
    /**
     * Posts appId and appKey with no token header and reads the reply in type-0 mode, so the
     * reply's data field is returned as it stands. If the reply body is empty, analysisResult
     * leaves the model untouched, and the result is whatever a fresh ResultModel holds.
     */
    public  static String obtainToken(String esbUrl,String appID,String appKey)
            throws EsbRuntimeException {
        ResultModel resultModel = new ResultModel();
        try {
            // The path is appended with no separator added, so the base URL and the constant must
            // join into a valid address on their own.
            esbUrl = esbUrl + EsbConstant.tokenService;
            String resultStr ="";
            List<NameValuePair> basicNameValuePairsList = new ArrayList<NameValuePair>();
            BasicNameValuePair basicNameValuePair = new BasicNameValuePair(EsbConstant.appId,appID);
            basicNameValuePairsList.add(basicNameValuePair);

            basicNameValuePair = new BasicNameValuePair(EsbConstant.appKey,appKey);
            basicNameValuePairsList.add(basicNameValuePair);

            resultStr = sendPOST(esbUrl,basicNameValuePairsList,null);

            // In type-0 mode analysisResult does not read appID; it is used only for decryption in
            // the array mode.
            analysisResult(resultStr,resultModel,0,appID);
        }catch (Exception e){
            // Any exception ends up here, including a timeout, an HTTP failure or a reply that is
            // not valid JSON. The caller only gets E_1011, and the cause is kept in the log.
            logger.error(ErrorCodeEnum.E_1011.getErrorCode(),ErrorCodeEnum.E_1011.getMessage(),e);
            throw new EsbRuntimeException(ErrorCodeEnum.E_1011);
        }
        return resultModel.getData();
    }
    
    /**
     * Sends no form body at all (the list is null), only the token header, and returns the reply's
     * data field.
     */
    public  static String validToken(String esbUrl,String token)
            throws EsbRuntimeException {
    	ResultModel resultModel = new ResultModel();
    	try {
    		esbUrl = esbUrl + EsbConstant.tokenValidService;
    		String resultStr ="";
    		
    		resultStr = sendPOST(esbUrl,null,token);
    		
    		analysisResult(resultStr,resultModel,0,"");
    	}catch (Exception e){
    		logger.error(ErrorCodeEnum.E_1011.getErrorCode(),ErrorCodeEnum.E_1011.getMessage(),e);
    		throw new EsbRuntimeException(ErrorCodeEnum.E_1011);
    	}
    	return resultModel.getData();
    }

    /**
     * Uses array mode (type 1): the reply's data must be a JSON array. Each entry's paramType is
     * decrypted with appID, and the first entry whose decrypted value equals
     * EsbConstant.paramTypeValue is returned as JSON text. If no entry matches, the data stays
     * unset.
     */
    public  static String obtainConfigure(String esbUrl,String appID,String token)
            throws EsbRuntimeException {
        ResultModel resultModel = new ResultModel();
        try {
            esbUrl = esbUrl + EsbConstant.configureService;
            String resultStr ="";

            List<NameValuePair> basicNameValuePairsList = new ArrayList<NameValuePair>();
            BasicNameValuePair basicNameValuePair = new BasicNameValuePair(EsbConstant.appId,appID);
            basicNameValuePairsList.add(basicNameValuePair);

            resultStr = sendPOST(esbUrl,basicNameValuePairsList,token);

            analysisResult(resultStr,resultModel,1,appID);
        }catch (Exception e){
            logger.error(ErrorCodeEnum.E_1011.getErrorCode(),ErrorCodeEnum.E_1011.getMessage(),e);
            throw new EsbRuntimeException(ErrorCodeEnum.E_1011);
        }
        return resultModel.getData();
    }


    /**
     * Posts the topic name and appId with the token header. The returned data may be a JSON object
     * serialized to text or a plain string.
     */
    public  static String obtainAuthentication(String esbUrl,String topicName,String appID,String token)
            throws EsbRuntimeException {
        ResultModel resultModel = new ResultModel();
        try {
            esbUrl = esbUrl + EsbConstant.validAuthService;
            String resultStr = "";
            List<NameValuePair> basicNameValuePairsList = new ArrayList<NameValuePair>();
            BasicNameValuePair basicNameValuePair = new BasicNameValuePair(EsbConstant.topicName, topicName);
            basicNameValuePairsList.add(basicNameValuePair);

            basicNameValuePair = new BasicNameValuePair(EsbConstant.appId, appID);
            basicNameValuePairsList.add(basicNameValuePair);

            resultStr = sendPOST(esbUrl,basicNameValuePairsList,token);

            analysisResult(resultStr,resultModel,0,"");
        }catch (Exception e){
            logger.error(ErrorCodeEnum.E_1011.getErrorCode(),ErrorCodeEnum.E_1011.getMessage(),e);
            throw new EsbRuntimeException(ErrorCodeEnum.E_1011);
        }
        return resultModel.getData();
    }

    /**
     * Posts appId, queName and synQueueName without a token. The whole reply body, not a JSON
     * field, is read as the result.
     */
    public  static int synData(String esbUrl,String appID,String queName,String synQueueName)
            throws EsbRuntimeException {
        int returnInt = 0;
        try {
            esbUrl = esbUrl + EsbConstant.synDataService;
            List<NameValuePair> basicNameValuePairsList = new ArrayList<NameValuePair>();
            BasicNameValuePair basicNameValuePair = new BasicNameValuePair(EsbConstant.appId, appID);
            basicNameValuePairsList.add(basicNameValuePair);

            basicNameValuePair = new BasicNameValuePair("queName", queName);
            basicNameValuePairsList.add(basicNameValuePair);

            basicNameValuePair = new BasicNameValuePair("synQueueName", synQueueName);
            basicNameValuePairsList.add(basicNameValuePair);

            String result = sendPOST(esbUrl,basicNameValuePairsList,null);
            // The body must be a bare decimal integer: "12" gives 12 and an empty body gives 0.
            // Text such as "ok" or " 12" makes parseInt throw, which becomes E_1011.
            returnInt = result.length() > 0 ? Integer.parseInt(result):0;
        }catch (Exception ex){
            logger.error(ErrorCodeEnum.E_1011.getErrorCode(),ErrorCodeEnum.E_1011.getMessage(),ex);
            throw new EsbRuntimeException(ErrorCodeEnum.E_1011);
        }
        return returnInt;
    }
    /**
     * 对ESB管理工程发送GET格式的HTTP请求
     * @param GET_URL 请求连接 
     * @return 返回发送结果
     */
    private static String sendGET( String GET_URL) throws IOException {
        String resultStr = "";
        // A new client is created for each call and closed after the body is read, or on failure.
        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
            HttpGet httpGet = new HttpGet(GET_URL);
            httpGet.addHeader("User-Agent", "User-Agent");
            CloseableHttpResponse httpResponse = httpClient.execute(httpGet);
            // The status code is only printed to standard output. The body is read and returned
            // whatever the status is.
            System.out.println("GET Response Status:: " + httpResponse.getStatusLine().getStatusCode());
            // InputStreamReader with no charset decodes the body in the platform default encoding.
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));

            String inputLine;
            StringBuffer response = new StringBuffer();

            // readLine drops line terminators, so a multi-line body is joined into one line.
            while ((inputLine = reader.readLine()) != null) {
                response.append(inputLine);
            }
            reader.close();

            resultStr = response.toString();
        } finally {
            httpClient.close();
        }
        return resultStr;
    }

    /**
     * 对ESB管理工程发送POST格式的HTTP请求
     * @param POST_URL 请求连接 
     * @return 返回发送结果
     */
    private static String sendPOST( String POST_URL, List<NameValuePair> nameValuePairsList,String token) throws Exception {
        String resultStr = "";
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(POST_URL);

        //配置超时设置
        RequestConfig requestConfig = RequestConfig.custom()
                .setSocketTimeout(5000)
                .setConnectTimeout(5000)
                .build();

        //为httpPost设置配置
        httpPost.setConfig(requestConfig);

        httpPost.addHeader("User-Agent", "User-Agent");

        // The token header is added only when a token is given, so obtainToken and synData send
        // none.
        if(null != token){
            httpPost.addHeader(EsbConstant.token, token);
        }
        // A null list means the POST has no body at all. Otherwise the pairs are form-encoded as
        // UTF-8.
        if (null != nameValuePairsList){
            HttpEntity postParams = new UrlEncodedFormEntity(nameValuePairsList, "utf-8");
            httpPost.setEntity(postParams);
        }

        try {
            CloseableHttpResponse httpResponse = httpClient.execute(httpPost);

            logger.debug("POST Response Status:: " + httpResponse.getStatusLine().getStatusCode());

            HttpEntity httpEntity = httpResponse.getEntity();
            // The body is decoded as UTF-8 and returned whatever the HTTP status is. The status is
            // only logged at debug level.
            resultStr = EntityUtils.toString(httpEntity,"utf-8");
            logger.debug("result length========================"+(resultStr == null ? 0 : resultStr.length()));
        } finally {
            httpClient.close();
        }
        return resultStr;
    }


    /**
     * 解析返回结果：type为0时直接取data，否则取data数组中解密后paramType匹配的那一项
     */
    private static void analysisResult(String resultStr,ResultModel resultModel,int type,String appID)
            throws Exception{
        // A null or empty body returns without touching the model, so the caller gets the model's
        // unset data instead of an error.
        if(null != resultStr && resultStr.length() > 0) {
        	JSONObject jsonObject = new JSONObject(resultStr);
            // The reply must carry code and msg as strings; if either is missing, getString throws
            // and the caller reports E_1011.
            resultModel.setCode(jsonObject.getString(EsbConstant.code));
            resultModel.setMsg(jsonObject.getString(EsbConstant.msg));
            if (type != 0) {
                JSONArray jsonArray = jsonObject.getJSONArray(EsbConstant.data);
                for (int i=0;i<jsonArray.length(); i++) {
                    JSONObject jst = (JSONObject)jsonArray.get(i);
                    // Each entry must have a paramType field. Its decrypted value decides the
                    // match, and the appID is the input to the decryption.
                    String paramValue = DecryptUtil.decryptMode(appID,jst.get(EsbConstant.paramType).toString());
                    if (paramValue.equals(EsbConstant.paramTypeValue)) {
                        resultModel.setData(jst.toString());
                        break;
                    }
                }
            }else {
            	// Object data is stored as serialized JSON text, and any other data is read with
            	// getString.
            	if (jsonObject.get(EsbConstant.data) instanceof JSONObject) {
            		resultModel.setData(jsonObject.getJSONObject(EsbConstant.data).toString());
            	}else {
            		resultModel.setData(jsonObject.getString(EsbConstant.data));
            	}
            }
        }
    }

    /**
     * Fetches the topics granted to appID with a GET. The appId goes into the query string as
     * given, without URL encoding.
     */
    public static List<Map<String,String>> getTopicList(String esbUrl, String appID) throws EsbRuntimeException {
    	List<Map<String,String>> mapList = new ArrayList<>();
        esbUrl = esbUrl + EsbConstant.systemTopicService + "?appId="+appID;
        try {
	        String returnResult = sendGET(esbUrl);
	        JSONObject jsonObject = new JSONObject(returnResult);
	        JSONArray jsonArray = jsonObject.getJSONArray("data");
	        // The reply's "data" array must exist; otherwise getJSONArray throws and the call
	        // fails with E_1011.
	        for(int i=0;i<jsonArray.length();i++){
	            JSONObject topicJson = jsonArray.getJSONObject(i);
	            Map<String,String> mapObj = new HashMap<>();
	            // Each topic becomes its own one-entry map, so duplicate names stay as separate
	            // list items. replace removes every occurrence of topicPrefix in the name, not
	            // only a leading one, and trim then strips the surrounding spaces.
	            mapObj.put(topicJson.getString("TOPTIC_NAME").replace(EsbConstant.topicPrefix,"").trim(),topicJson.getString("BUSINESS_NAME"));
	            mapList.add(mapObj);
	        }
        }catch (Exception ex){
            logger.error("获取系统授权的服务编码集合失败,详细信息是",ex);
            throw new EsbRuntimeException(ErrorCodeEnum.E_1011);
        }
        return mapList;
    }

    /**
     * Prints the value of DateUtil.getCurrentTime, or the stack trace if that call throws.
     */
    public static void main(String[] args) {
        try {
            System.out.println(DateUtil.getCurrentTime());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
