/*
 * Carries a POST's URL and form parameters; only code in this package, such as
 * XHttpClientV2.execute, can read them.
 */
package cn.com.ixvolio.jcee.common.base.http;

import java.util.HashMap;
import java.util.Map;

public class XHttpRequestPost {

	private String url;
	private Map<String, Object> parameters = new HashMap<>();

	public XHttpRequestPost(String url) {
		this.url = url;
	}

	/**
	 * Keeps the given map itself, not a copy; a null map makes execute throw NullPointerException.
	 */
	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}

	String getUrl() {
		return url;
	}

	Map<String, Object> getParameters() {
		return parameters;
	}
}
