/*
 * Plain holder for a heartbeat packet: an int operation type and an int data value, both zero
 * until set.
 */
package com.caltelix.aviation.esb.resultModel;

public class HeartModel {
	// 心跳通讯包操作方式
	private int operateType;
	// 与ESB建立链路数量
	private int data;

	public int getOperateType() {
		return operateType;
	}

	public void setOperateType(int operateType) {
		this.operateType = operateType;
	}

	public int getData() {
		return data;
	}

	public void setData(int data) {
		this.data = data;
	}

}
