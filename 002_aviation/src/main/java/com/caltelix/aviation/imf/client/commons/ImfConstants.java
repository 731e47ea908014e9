/*
 * Names the character encoding, UTF-8, used for message text.
 */
package com.caltelix.aviation.imf.client.commons;

public class ImfConstants {
	public static final String MESSAGE_ENCODING = "UTF-8";
}
