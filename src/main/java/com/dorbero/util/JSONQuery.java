package com.dorbero.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/*
 * JSONQuery 聊天接口：查询记录、发送消息、检查新消息、上传图片
 */
public class JSONQuery {
	/**
	 * Every chat call posts to a file under this base.
	 */
	private static final String SERVER = "http://server.example:8880/com/u0403/";

	/**
	 * One page of a channel's messages, newest first; page "1" is the latest.
	 */
	public static JSONArray queryChat(String clientId, String carid, String type, String page) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("clientid", clientId);
		map.put("carid", carid);
		map.put("type", type);
		map.put("pageid", page);
		return query("mv1getchatlist.txt", map);
	}

	public static JSONArray querySend(String clientId, String type, String contenttype, String content) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("clientid", clientId);
		map.put("type", type);
		map.put("contenttype", contenttype);
		map.put("content", content);
		return query("mv1sendchat.txt", map);
	}

	/**
	 * How many messages each channel holds that the client has not fetched yet.
	 */
	public static JSONArray queryCheck(String clientId) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("clientid", clientId);
		return query("mv1checkchat.txt", map);
	}

	// A reply other than 200 comes back null and fails here like a broken connection.
	private static JSONArray query(String name, Map<String, String> map) throws Exception {
		// The whole reply must be one JSON array.
		return new JSONArray(HttpUtil.postRequest(SERVER + name, map));
	}

	/**
	 * Posts the file as the multipart part "file" and returns the first line of the reply, the
	 * stored picture's URL, or "error" when the upload fails.
	 */
	public static String uploadFile(String localPath, String uploadUrl) {
		// The file's bytes must not contain "--******", or the part ends early.
		String boundary = "******";
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			// Only connecting is limited, to 20 s; reading the reply has no limit here.
			conn.setConnectTimeout(20000);
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes("--" + boundary + "\r\n");
			// The filename is the last path segment, e.g. "/sdcard/DCIM/Camera/1.jpg" sends
			// "1.jpg"; the part has no Content-Type.
			dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""
					+ localPath.substring(localPath.lastIndexOf("/") + 1) + "\"\r\n\r\n");
			FileInputStream fis = new FileInputStream(localPath);
			byte[] buffer = new byte[1024];
			int count;
			while ((count = fis.read(buffer)) != -1) {
				dos.write(buffer, 0, count);
			}
			fis.close();
			dos.writeBytes("\r\n--" + boundary + "--\r\n");
			dos.flush();
			// A failed upload, e.g. one answered with a 500, also yields "error".
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "error";
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line = br.readLine();
			br.close();
			dos.close();
			// Only the first line counts, and an empty reply is "error" too.
			return line == null ? "error" : line;
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		}
	}
}
