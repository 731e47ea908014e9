/*
 * Loads the SDK's static settings from two properties files and fetches the per-application ESB
 * connection configuration. Class loading runs readConfig, which fills the public static esbUrl,
 * appID, appKey and sdkVersion. getEsbConfig downloads the configuration JSON with
 * EsbWebServiceUtil.obtainConfigure and hands it to analysisJson. analysisJson passes each value
 * through DecryptUtil.decryptMode with appID before storing it in a ConfigModel.
 */
package com.caltelix.aviation.esb.util;

import com.caltelix.aviation.esb.constants.EsbConstant;
import com.caltelix.aviation.esb.esbEnum.ErrorCodeEnum;
import com.caltelix.aviation.esb.exception.EsbRuntimeException;
import com.caltelix.aviation.esb.resultModel.ConfigModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsbConfUtil {
    /**
     * Set by the static initializer from the two properties files; being public and non-final, any
     * caller can overwrite them.
     */
    public static String esbUrl;
    public static String appID;
    public static String appKey;
    public static String sdkVersion;
    /**
     * 配置文件对象
     */
    private static Configuration sdkConfig =null ;
    private static Configuration sysConfig =null;
    /**
     * 日志
     */
    private static Logger logger = LoggerFactory.getLogger(EsbConfUtil.class);

    static {
        // If either properties file cannot be loaded, an EsbRuntimeException escapes this
        // initializer, so the class fails to initialize and none of its members can be used.
        readConfig();
    }

    /**
     * 配置文件内容到内存
     */
    private static void readConfig() {
        try {
            sysConfig = new PropertiesConfiguration("esb_system_custom.properties");
            // A missing key is not treated as an error here: getString returns null for it and the
            // field stays null.
            appID=sysConfig.getString("APPID");
            appKey=sysConfig.getString("APPKEY");
            esbUrl = sysConfig.getString("ESB_REST_HOST");
            // 获取sdk其他参数设置
            sdkConfig = new PropertiesConfiguration("esb_config.properties");
            sdkVersion= sdkConfig.getString("SDK_VERSION");

        } catch (ConfigurationException e) {
            logger.error(ErrorCodeEnum.E_1000.toString());
            throw new EsbRuntimeException(ErrorCodeEnum.E_1000);
        }
    }

    /**
     * 获取ESB配置对象
     * @param esbUrl    esb rest接口地址
     * @param appID     用户标识码
     * @param token     用户认证标识
     * @return  esb配置对象
     * @throws EsbRuntimeException
     */
    public static ConfigModel getEsbConfig(String esbUrl, String appID, String token) throws EsbRuntimeException {
        // Any failure in the request, the JSON parsing, a missing key, a bad port or the
        // DecryptUtil call is logged and rethrown as E_1003, so a caller never receives a partly
        // filled model.
        ConfigModel configModel=new ConfigModel();
        try {
        	String configUrlRtn=EsbWebServiceUtil.obtainConfigure(esbUrl, appID, token);
            // 解析配置信息
        	configModel = analysisJson(configUrlRtn, appID);
        } catch (Exception ex) {
            logger.error(ErrorCodeEnum.E_1003.getErrorCode(),ErrorCodeEnum.E_1003.getMessage(),ex);
            throw new EsbRuntimeException(ErrorCodeEnum.E_1003);
        }
        return configModel;
    }

    /**
     * json解析
     *
     * @param conStr
     * @param appID
     * @return
     * @throws Exception
     */
    private static ConfigModel analysisJson(String conStr,String appID) throws Exception {
        ConfigModel configModel = new ConfigModel();
        // A null or empty response is not an error. The result is a fresh ConfigModel with null
        // strings, zero ports and an empty ipList.
        if (null != conStr
                && conStr.length() > 0) {
            logger.debug("配置信息" + conStr);
            // json解析
            JSONObject jsonObject = new JSONObject(conStr);
            // 连接seq配置解析
            String seqSend = DecryptUtil.decryptMode(appID, jsonObject.getString(EsbConstant.seqSend));
            if (null != seqSend
                    && seqSend.length() > 0) {
                // Splits on the colon, so "host:1414" gives host "host" and port 1414. A value
                // without a colon throws on array[1] and a non-numeric port throws
                // NumberFormatException; both end as E_1003.
                String[] array = seqSend.split(":");
                configModel.setSeqHostIP(array[0]);
                configModel.setSeqPort(Integer.parseInt(array[1]));
            }
            // 连接非seq配置解析
            String nonSeqSend = DecryptUtil.decryptMode(appID, jsonObject.getString(EsbConstant.nonSeqSend));
            if (null != nonSeqSend
                    && nonSeqSend.length() > 0) {
                String[] array = nonSeqSend.split(":");
                configModel.setNonSeqHostIP(array[0]);
                configModel.setNonSeqPort(Integer.parseInt(array[1]));
            }
            // 通信句柄
            configModel.setChannel(DecryptUtil.decryptMode(appID, jsonObject.getString(EsbConstant.channel)));
            // 通辑队列管理器
            configModel.setqMgr(DecryptUtil.decryptMode(appID, jsonObject.getString(EsbConstant.qMgr)));
            // 业务队列
            configModel.setBusinessQueue(DecryptUtil.decryptMode(appID, jsonObject.getString(EsbConstant.businessQueue)));
            // 心跳队列
            configModel.setHeartQueue(DecryptUtil.decryptMode(appID, jsonObject.getString(EsbConstant.heartQueue)));
            // 权限认证
            configModel.setSynQueue(DecryptUtil.decryptMode(appID, jsonObject.getString(EsbConstant.synQueue)));
            //组件名称
            configModel.setAppName(DecryptUtil.decryptMode(appID, jsonObject.getString(EsbConstant.appName)));
            //用户名
            configModel.setUserName(DecryptUtil.decryptMode(appID, jsonObject.getString(EsbConstant.userName)));
            //密码
            configModel.setPassword(DecryptUtil.decryptMode(appID, jsonObject.getString(EsbConstant.password)));
            //文本大小限制
            configModel.setContentSize(Integer.parseInt(DecryptUtil.decryptMode(appID, jsonObject.get(EsbConstant.contentSize)+"")));
            //esb的IP地址列表
            List ipList = new ArrayList();
            // The value is rendered with toString and parsed again, so receiveConfig may be a JSON
            // array or a string holding one. Each element is passed through decryptMode, and the
            // list keeps the array's order.
            JSONArray jsonArray=new JSONArray(jsonObject.get(EsbConstant.receiveConfig).toString());
            for(int i=0;i<jsonArray.length();i++) {
            	ipList.add(DecryptUtil.decryptMode(appID, jsonArray.get(i).toString()));
            }
            configModel.setIpList(ipList);
        } else {
            logger.debug("配置信息为空" + conStr);
        }
        return configModel;
    }
}
