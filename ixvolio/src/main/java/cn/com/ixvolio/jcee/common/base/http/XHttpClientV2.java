/*
 * Sends an XHttpRequestPost as a URL-encoded form through an injected Apache HttpClient. It
 * returns an XHttpResponse holding the status code and the UTF-8 body. The client is set once in
 * the constructor and reused for every call, so this class shares whatever connection handling
 * that client has, such as the pooled instance from XHttpPoolingHttpClientConnectionManager.
 */
package cn.com.ixvolio.jcee.common.base.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class XHttpClientV2 {

	private CloseableHttpClient httpClient;

	public XHttpClientV2(CloseableHttpClient httpClient) {
		this.httpClient = httpClient;
	}

	/**
	 * posts the parameters as a UTF-8 form; a byte[] value is sent as its UTF-8 text
	 */
	public XHttpResponse execute(XHttpRequestPost request) throws HttpException {
		List<NameValuePair> form = new ArrayList<>();
		for (Map.Entry<String, Object> parameter : request.getParameters().entrySet()) {
			Object value = parameter.getValue();
			// Any other value goes through String.valueOf, so 42 is sent as "42" and a null value
			// as the text "null".
			String text = value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value);
			form.add(new BasicNameValuePair(parameter.getKey(), text));
		}
		HttpPost post = new HttpPost(request.getUrl());
		post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
		// The body is read fully inside the try, so it is consumed before try-with-resources
		// closes the response. Statuses such as 500 are returned, not thrown.
		try (CloseableHttpResponse response = httpClient.execute(post)) {
			HttpEntity entity = response.getEntity();
			String body = entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
			return new XHttpResponse(response.getStatusLine().getStatusCode(), body);
		} catch (IOException e) {
			// Only IOException is converted, and the cause's message becomes the HttpException
			// message.
			throw new HttpException(e.getMessage(), e);
		}
	}
}
