/*
 * Declares the sending side of an adapter: one message, one message with a single key/value
 * property, or a list of messages. Each can fail validation or connection.
 */
package com.caltelix.aviation.esb.client.aodb;

import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientMessageValidationException;

import java.util.List;

public interface ImfAodbAdapter {
    public void send(String message) throws ImfClientMessageValidationException, ImfClientConnectionException;

    public void sendWithProperty(String message, String key, String value) throws ImfClientMessageValidationException,
            ImfClientConnectionException;

    public void sendBatch(List<String> message) throws ImfClientMessageValidationException,
            ImfClientConnectionException;

}
