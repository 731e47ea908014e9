/*
 * Sends one text message; ISenderImpl returns a JSON result string or throws.
 */
package com.caltelix.aviation.esb.esbInterface;

public interface ISender {

    String sendMessage(String text) throws Exception;
}
