/*
 * Mutable holder for the connection settings that EsbConfUtil.analysisJson builds from the ESB
 * configuration response. It covers host and port pairs for the seq and non-seq links, the
 * channel, the queue manager, three queue names, credentials, a text size limit and a list of ESB
 * addresses. Nothing is validated, so unset values stay null, or zero for the ports and
 * contentSize.
 */
package com.caltelix.aviation.esb.resultModel;

import java.util.ArrayList;
import java.util.List;

public class ConfigModel {

    private String appName;
	// 连接seq方式
    private String seqHostIP;
    private int seqPort;
    // 连接非seq方式
    private String nonSeqHostIP;
    private int nonSeqPort;
    // 通信句柄 & 通辑队列管理器
    private String channel;
    private String qMgr;
    // 业务队列 & 心跳队列 & 权限认证
    private String businessQueue;
    private String heartQueue;
    private String synQueue;
    // esb的IP地址列表
    private List ipList=new ArrayList();
    
    private String userName;
    
    private String password;
    
    private int contentSize;

    	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getSeqHostIP() {
		return seqHostIP;
	}

	public void setSeqHostIP(String seqHostIP) {
		this.seqHostIP = seqHostIP;
	}

	public int getSeqPort() {
		return seqPort;
	}

	public void setSeqPort(int seqPort) {
		this.seqPort = seqPort;
	}

	public String getNonSeqHostIP() {
		return nonSeqHostIP;
	}

	public void setNonSeqHostIP(String nonSeqHostIP) {
		this.nonSeqHostIP = nonSeqHostIP;
	}

	public int getNonSeqPort() {
		return nonSeqPort;
	}

	public void setNonSeqPort(int nonSeqPort) {
		this.nonSeqPort = nonSeqPort;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getqMgr() {
		return qMgr;
	}

	public void setqMgr(String qMgr) {
		this.qMgr = qMgr;
	}

	public String getBusinessQueue() {
		return businessQueue;
	}

	public void setBusinessQueue(String businessQueue) {
		this.businessQueue = businessQueue;
	}

	public String getHeartQueue() {
		return heartQueue;
	}

	public void setHeartQueue(String heartQueue) {
		this.heartQueue = heartQueue;
	}

	public String getSynQueue() {
		return synQueue;
	}

	public void setSynQueue(String synQueue) {
		this.synQueue = synQueue;
	}

	public List getIpList() {
		return ipList;
	}

	public void setIpList(List ipList) {
		this.ipList = ipList;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getContentSize() {
		return contentSize;
	}

	public void setContentSize(int contentSize) {
		this.contentSize = contentSize;
	}

	
}
