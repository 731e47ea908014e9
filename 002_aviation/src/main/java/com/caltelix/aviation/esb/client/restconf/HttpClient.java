package com.caltelix.aviation.esb.client.restconf;

import java.io.IOException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

/**
 * Builds the HTTP client for the ESB management service: a request that fails with an I/O error is
 * tried again up to the configured times, after the configured interval.
 */
public class HttpClient {

	public static class Option {
		private final int retryTimes;
		private final int retryIntervalMillis;

		public Option(int retryTimes, int retryIntervalMillis) {
			this.retryTimes = retryTimes;
			this.retryIntervalMillis = retryIntervalMillis;
		}
	}

	public static CloseableHttpClient createClient(final Option option) {
		return HttpClients.custom().setRetryHandler(new HttpRequestRetryHandler() {
			@Override
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
				if (executionCount > option.retryTimes) {
					return false;
				}
				try {
					Thread.sleep(option.retryIntervalMillis);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
				return true;
			}
		}).build();
	}
}
