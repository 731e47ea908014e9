/*
 * Caches an ESB access token for one appID and appKey and hands it out through getToken. When no
 * token is held, or the ESB reports the held one as invalid, getToken fetches a fresh one with
 * EsbWebServiceUtil.obtainToken and keeps it for later calls.
 */
package com.caltelix.aviation.esb.tokenManager;

import com.caltelix.aviation.esb.exception.EsbRuntimeException;
import com.caltelix.aviation.esb.util.EsbWebServiceUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenManager {
	// esb接口地址
	private String esbUrl;
	// app_id
	private String appID;
	// 用户验证码
	private String appKey;
	// esb返回的Token
	private String token;
	// 日志
	private Logger logger = LoggerFactory.getLogger(TokenManager.class);

	/**
	 * 构造方法
	 * 
	 * @param esbUrl
	 *            esb rest接口地址
	 * @param appID
	 *            用户标识码
	 * @param appKey
	 *            用户验证码
	 */
	public TokenManager(String esbUrl, String appID, String appKey) {
		this.esbUrl=esbUrl;
		this.appID=appID;
		this.appKey=appKey;
	}

	/**
	 * 获取token，没有或已失效时重新获取
	 * 
	 * @return
	 * @throws EsbRuntimeException
	 *             ESB网络故障
	 */
	public String getToken() throws EsbRuntimeException {
		// A cached token is checked with a validation request on every call, so each getToken
		// costs at least one round trip to the ESB.
		if (null == token || isExpire(token)) {
			this.token=EsbWebServiceUtil.obtainToken(esbUrl, appID, appKey);
		}
		return token;
	}

	/**
	 * 判断token是否到时
	 * 
	 * @param token
	 * @return
	 * @throws EsbRuntimeException
	 *             ESB网络故障
	 */
	private boolean isExpire(String token) throws EsbRuntimeException {
		// 调用服务接口验证token,如果返回信息不为空,代表无效
		String result = EsbWebServiceUtil.validToken(esbUrl, token);
		// Any non-empty reply counts as invalid; a null or empty reply means the token is still
		// good.
		if (null != result
				&& result.length() != 0) {
			return true;
		} else {
			return false;
		}
	}

	public String getEsbUrl() {
		return esbUrl;
	}

	/**
	 * Changing the URL or the credentials does not drop the cached token; it is replaced only
	 * after validation fails.
	 */
	public void setEsbUrl(String esbUrl) {
		this.esbUrl = esbUrl;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

}
