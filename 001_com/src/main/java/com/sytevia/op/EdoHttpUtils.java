package com.sytevia.op;

import android.util.Base64;

import com.sytevia.utils.EdoUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Synchronous HTTP for helpers that already run off the main thread, and the OAuth 1.0a
 * Authorization header of the posting helpers.
 */
public final class EdoHttpUtils {
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Fetches url and returns the body. params go into the query for GET and into a form body
	 * otherwise; null means none. Throws IOException on a network error or a non-2xx answer.
	 */
	public static String openUrl(String url, String method, Map<String, String> params) throws IOException {
		String query = params == null ? "" : EdoUtilities.buildParamsString(params);
		boolean isGet = "GET".equalsIgnoreCase(method);
		if (isGet && query.length() > 0) {
			url += (url.contains("?") ? "&" : "?") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod(method);
			if (!isGet) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * "OAuth ..." header for a request signed with HMAC-SHA1 by the app's consumer secret and the
	 * user's token secret; params are the form fields of the request (may be null).
	 */
	static String oauthHeader(String method, String url, Map<String, String> params, String consumerKey,
			String consumerSecret, String token, String tokenSecret) throws Exception {
		TreeMap<String, String> oauth = new TreeMap<String, String>();
		oauth.put("oauth_consumer_key", consumerKey);
		oauth.put("oauth_nonce", Long.toHexString(RANDOM.nextLong()));
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		oauth.put("oauth_token", token);
		oauth.put("oauth_version", "1.0");

		TreeMap<String, String> all = new TreeMap<String, String>(oauth);
		if (params != null) {
			for (Map.Entry<String, String> p : params.entrySet()) {
				all.put(p.getKey(), p.getValue());
			}
		}
		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, String> p : all.entrySet()) {
			normalized.append(normalized.length() > 0 ? "&" : "").append(encode(p.getKey())).append('=').append(encode(p.getValue()));
		}
		String base = method.toUpperCase() + "&" + encode(url) + "&" + encode(normalized.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
		oauth.put("oauth_signature", Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP));

		StringBuilder header = new StringBuilder("OAuth ");
		for (Map.Entry<String, String> p : oauth.entrySet()) {
			header.append(header.length() > 6 ? ", " : "").append(encode(p.getKey())).append("=\"").append(encode(p.getValue())).append('"');
		}
		return header.toString();
	}

	private static String encode(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
