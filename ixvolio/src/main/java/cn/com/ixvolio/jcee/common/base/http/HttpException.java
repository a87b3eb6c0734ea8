/*
 * Raised by XHttpClientV2 when sending a POST or reading its reply fails.
 */
package cn.com.ixvolio.jcee.common.base.http;

import cn.com.ixvolio.jcee.exception.JCEEException;

public class HttpException extends JCEEException {

	public HttpException(String message, Throwable t) {
		super(message, t);
	}
}
