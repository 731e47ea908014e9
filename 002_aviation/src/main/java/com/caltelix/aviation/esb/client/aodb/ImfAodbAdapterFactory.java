package com.caltelix.aviation.esb.client.aodb;

import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.esb.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one adapter per service type for the life of the JVM.
 */
public class ImfAodbAdapterFactory {
    private static Map<ImfServiceType, ImfAodbAdapter> container = new HashMap<ImfServiceType, ImfAodbAdapter>();

    /**
     * Creates the adapter on the first request. Later calls return the cached one and ignore their
     * listener. The map is read and written only under the lock, so two racing callers never both
     * create one.
     */
    public static ImfAodbAdapter getAdapter(ImfServiceType serviceType, ImfMessageListener messageListener)
            throws ImfClientConnectionException, ImfClientMessageValidationException,
            ImfClientInvalidServiceTypeException {
        ImfAodbAdapter adapter = null;

        synchronized (container) {
            if (container.containsKey(serviceType)) {
                return container.get(serviceType);
            }
            adapter = new ImfAodbAdapterImpl(serviceType, messageListener);
            container.put(serviceType, adapter);
        }

        return adapter;
    }
}
