/*
 * Status code and body of one POST reply; the body is null when the reply has no entity.
 */
package cn.com.ixvolio.jcee.common.base.http;

public class XHttpResponse {

	private int statusCode;
	private String body;

	XHttpResponse(int statusCode, String body) {
		this.statusCode = statusCode;
		this.body = body;
	}

	public boolean isFailed() {
		// Any status but 200 counts as failed, including 201 or 204.
		return statusCode != 200;
	}

	public int getErrorCode() {
		return statusCode;
	}

	public String getStringResponse() {
		return body;
	}
}
