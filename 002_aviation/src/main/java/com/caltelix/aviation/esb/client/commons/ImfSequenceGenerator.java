package com.caltelix.aviation.esb.client.commons;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Message sequence ids: one counter for the whole JVM, starting at the current time in
 * milliseconds, so ids differ between runs too.
 */
public class ImfSequenceGenerator {

	private static final AtomicLong sequence = new AtomicLong(System.currentTimeMillis());

	public String generateNextNumber() {
		return String.valueOf(sequence.incrementAndGet());
	}
}
