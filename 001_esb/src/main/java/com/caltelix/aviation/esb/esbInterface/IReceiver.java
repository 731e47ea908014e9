/*
 * Marker type with no methods, extended by the business and heartbeat receivers.
 */
package com.caltelix.aviation.esb.esbInterface;

public interface IReceiver {
}
