/*
 * Holds one process-wide HttpClient, built when the class loads over a
 * PoolingHttpClientConnectionManager with default limits, and hands that same instance to every
 * caller.
 */
package cn.com.ixvolio.jcee.common.base.http;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class XHttpPoolingHttpClientConnectionManager {

	private static final CloseableHttpClient httpClient = HttpClients.custom()
			.setConnectionManager(new PoolingHttpClientConnectionManager()).build();

	public static CloseableHttpClient getCloseableHttpClient() {
		return httpClient;
	}
}
