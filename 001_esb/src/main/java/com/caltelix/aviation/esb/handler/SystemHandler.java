/*
 * Handles system-type messages for one application by tearing down its business and heartbeat
 * links. isHandler accepts only a non-null message whose int svc_MsgType equals the SYSTEM ordinal
 * and whose svc_AppId equals this instance's appID. invoke ignores the message content and
 * disconnects each listener manager that is present.
 */
package com.caltelix.aviation.esb.handler;

import com.caltelix.aviation.esb.constants.EsbConstant;
import com.caltelix.aviation.esb.esbEnum.EsbMessageEnum;
import com.caltelix.aviation.esb.esblistener.EsbListenerManager;

import javax.jms.Message;

public class SystemHandler extends BaseHandler {
	private EsbListenerManager businessListener;
	private EsbListenerManager heartListener;
	private String appID;

	public SystemHandler(EsbListenerManager businessListener,
			EsbListenerManager heartListener,String appID) {
		this.businessListener = businessListener;
		this.heartListener = heartListener;
		this.appID=appID;
	}

	@Override
	public void invoke(Message message) {
		// A manager is skipped when it or its listener list is null, so calling invoke before any
		// listeners exist does nothing.
		if (null != businessListener
				&& null != businessListener.getListenerList()) {
			businessListener.disconnectLink();
		}
		if (null != heartListener
				&& null != heartListener.getListenerList()) {
			heartListener.disconnectLink();
		}
	}

	@Override
	public boolean isHandler(Message message) throws Exception {
		boolean flag = false;
		if (null != message
				&& EsbMessageEnum.SYSTEM.ordinal() == message.getIntProperty(EsbConstant.svc_MsgType) && appID.equals(message.getStringProperty(EsbConstant.svc_AppId))) {
			flag = true;
		}
		return flag;
	}

}
