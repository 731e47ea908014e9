/*
 * Reacts to SERVER messages by fetching the current ESB configuration with the token manager's
 * URL, app id and token and applying its server list to both the heartbeat and the business
 * listener managers. Each manager first gets serverChange, which closes dropped servers and queues
 * new ones, then addListener, which connects the queued servers. Any failure is only logged.
 */
package com.caltelix.aviation.esb.handler;

import com.caltelix.aviation.esb.constants.EsbConstant;
import com.caltelix.aviation.esb.esbEnum.EsbMessageEnum;
import com.caltelix.aviation.esb.esblistener.EsbListenerManager;
import com.caltelix.aviation.esb.resultModel.ConfigModel;
import com.caltelix.aviation.esb.tokenManager.TokenManager;
import com.caltelix.aviation.esb.util.EsbConfUtil;

import javax.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 重新获取服务器配置并刷新监听列表
 *
 */
public class CommandHandler extends BaseHandler {

    private EsbListenerManager businessListener;

    private EsbListenerManager heartListener;

    private TokenManager tokenManager;

    private Logger logger = LoggerFactory.getLogger(CommandHandler.class);

    /**
     * 构造函数
     */
    public CommandHandler(EsbListenerManager businessListener, EsbListenerManager heartListener, TokenManager tokenManager) {
        this.businessListener = businessListener;
        this.heartListener = heartListener;
        this.tokenManager = tokenManager;
    }

    public boolean isHandler(Message message) throws Exception {
        boolean flag = false;
        if (null != message) {
            // Only SERVER-type messages are taken; a null message or any other type returns false.
            if (EsbMessageEnum.SERVER.ordinal() == message.getIntProperty(EsbConstant.svc_MsgType)) {
                flag = true;
            }
        }
        return flag;
    }

    public void invoke(Message message) {
        try {
            logger.debug("重新获取集合列表");
            ConfigModel configModelHeart = EsbConfUtil.getEsbConfig(this.tokenManager.getEsbUrl(), this.tokenManager.getAppID(), this.tokenManager.getToken());
            // The business side gets its own copy because serverChange replaces the passed model's
            // ipList with only that manager's new servers; with one shared model the business
            // manager would see the heartbeat manager's reduced list instead of the full one.
            ConfigModel configModelBus = new ConfigModel();
            configModelBus.setIpList(configModelHeart.getIpList());
            configModelBus.setChannel(configModelHeart.getChannel());
            configModelBus.setqMgr(configModelHeart.getqMgr());
            configModelBus.setUserName(configModelHeart.getUserName());
            configModelBus.setPassword(configModelHeart.getPassword());
            // Both serverChange calls run before either addListener, so dropped servers are closed
            // on both sides before new connections open.
            this.heartListener.serverChange(configModelHeart);
            this.businessListener.serverChange(configModelBus);
            this.heartListener.addListener();
            this.businessListener.addListener();
        } catch (Exception ex) {
            logger.error("重新获取集合列表异常,异常信息是" + ex);
        }
    }

    public EsbListenerManager getBusinessListener() {
        return businessListener;
    }

    public void setBusinessListener(EsbListenerManager businessListener) {
        this.businessListener = businessListener;
    }

    public EsbListenerManager getHeartListener() {
        return heartListener;
    }

    public void setHeartListener(EsbListenerManager heartListener) {
        this.heartListener = heartListener;
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    public void setTokenManager(TokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }
}
