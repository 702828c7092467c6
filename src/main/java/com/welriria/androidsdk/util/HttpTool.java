/*
 * Sends one blocking HTTP request with Apache HttpClient and returns the body as a UTF-8 string.
 * Any status other than 200 becomes an IOException, so callers handle server errors the same way
 * as network failures. A new client is created and shut down on each call, so requests share no
 * connections.
 */
package com.welriria.androidsdk.util;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class HttpTool {

	/**
	 * type 1：POST表单，type 2：GET查询串；返回200应答的内容
	 */
	public static String getRequestInfo(String url, List<BasicNameValuePair> params, int type) throws IOException {
		HttpUriRequest request;
		// Any type other than 1, not only 2, builds a GET with the params URL-encoded into the
		// query string.
		if (type == 1) {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			request = post;
		} else {
			request = new HttpGet(url + "?" + URLEncodedUtils.format(params, "UTF-8"));
		}
		HttpClient httpClient = new DefaultHttpClient();
		// Only the connect timeout is set, at 10000 ms. Reads use the client's default timeout.
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		try {
			HttpResponse response = httpClient.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status != 200) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
