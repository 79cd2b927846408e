package com.dorbero.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/*
 * HttpUtil 向服务器发送请求，返回服务器的应答内容
 */
public class HttpUtil {

	/**
	 * Sends the map as a UTF-8 form POST; a null value goes out as an empty field. Returns the
	 * reply body on HTTP 200 and null on any other status; I/O errors are thrown to the caller.
	 */
	public static String postRequest(String url, Map<String, String> params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			// E.g. {a: "x y", b: null} gives "a=x+y&b=", with the pairs in the map's own order.
			String value = entry.getValue() == null ? "" : entry.getValue();
			form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(value, "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		// Needed before the body can be written.
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		return readReply(conn);
	}

	/**
	 * The same for a GET of the url as it is.
	 */
	public static String getRequest(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("GET");
		return readReply(conn);
	}

	private static String readReply(HttpURLConnection conn) throws Exception {
		try {
			// A non-200 body is never read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			// Runs on every path, including the null return.
			conn.disconnect();
		}
	}
}
