/*
 * Shared HTTP client settings: connection limits, retry count, timeouts, user agent, charset and
 * socket buffer size.
 */
package com.cylalia.fantasy.app.download.task;

/**
 *@功能描述：BasicHttpClient
 */
public interface BasicHttpClient {
	int MAX_CONNECTIONS = 30;
	int CONN_PER_ROUTE_MAX = 30;
	int RETRY_COUNT = 3;
	int TIMEOUT = 3 * 1000;
	String USERAGENT = "Android client";
	String CHARSET = "UTF-8";
	int CONNECTION_TIMEOUT = 2000;
	int SOCKET_TIMEOUT = 2000;
	int SOCKET_BUFFER_SIZE = 8192;
}
