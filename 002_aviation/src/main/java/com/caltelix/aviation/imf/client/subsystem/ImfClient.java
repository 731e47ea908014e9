package com.caltelix.aviation.imf.client.subsystem;

import com.caltelix.aviation.imf.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.imf.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.imf.client.heartbeat.ImfHeartbeatStatusEnum;
import com.caltelix.aviation.imf.client.message.ImfMessageType;

import java.util.List;

/**
 * Client for one service: business messages go to the in queue and replies are read from the out
 * queue.
 */
interface ImfClient {
    // send business message
    void send(String msgStr) throws ImfClientConnectionException, ImfClientMessageValidationException;

    // send message of the given type
    void send(String msgStr, ImfMessageType msgType) throws ImfClientConnectionException, ImfClientMessageValidationException;


    /**
     * Every message is validated before any is sent, so one invalid message means none are sent.
     */
    void sendBatch(List<String> msgStr) throws ImfClientConnectionException, ImfClientMessageValidationException;

    // consume a message from the out queue
    String receive() throws ImfClientConnectionException;

    String receive(long timeOut) throws ImfClientConnectionException;

    String receive(String selector) throws ImfClientConnectionException;

    // consume the messages from the out queue with listener
    void receiveWithListener() throws ImfClientConnectionException;

    void heartbeat();

    /**
     * Returns null when the client has no heartbeat manager.
     */
    ImfHeartbeatStatusEnum tryHeartbeat() throws ImfClientConnectionException;

    /**
     * Status text from the most recent heartbeat result.
     */
    String connectionStatus();

}
