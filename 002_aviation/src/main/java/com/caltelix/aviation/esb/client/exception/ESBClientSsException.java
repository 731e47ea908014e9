/*
 * Unchecked exception: as a RuntimeException it needs no throws clause, and each constructor hands
 * its arguments unchanged to the superclass.
 */
package com.caltelix.aviation.esb.client.exception;

/**
 * <p>Title: ESBClientSsException.java</p>
 * <p>Description: customer exception for CI,SS</p>
 */
public class ESBClientSsException extends RuntimeException {
	/**
	 * serial
	 */
	private static final long serialVersionUID = 2272171184231932381L;

	public ESBClientSsException() {
		super();
	}

	/**
	 * With enableSuppression false, addSuppressed has no effect; with writableStackTrace false, no
	 * stack trace is recorded.
	 */
	public ESBClientSsException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public ESBClientSsException(String message, Throwable cause) {
		super(message, cause);
	}

	public ESBClientSsException(String message) {
		super(message);
	}

	public ESBClientSsException(Throwable cause) {
		super(cause);
	}
}
