/*
 * Stand-in for the car dealer's server, which cannot be had here. It answers every endpoint the
 * app uses (see ../shared/ENDPOINTS.md) by path, whatever the host, keeps what each client posts
 * in memory per clientid and computes its replies from that and from the files in stubs/data.
 * JDK only: run it alone with `java stubs/DealerServer.java [port]` (default 8880); the tests
 * start the same class in-process. The app reaches it through -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=8880, so the host names in the app stay as they are.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DealerServer {
	static final int PAGE_SIZE = 10;
	static final String[] CHANNELS = { "客服", "服务", "销售" };

	final Path data;
	final String config;
	final String update;
	final String carPar;
	final List<String> maintenanceTypes;
	final List<String[]> advisers = new ArrayList<>(); // channel, name, phone, greeting
	final List<String[]> reminders = new ArrayList<>(); // id, date, title, content
	final List<String[]> standardItems = new ArrayList<>(); // paraid, name, months, km
	final Map<String, Client> clients = new HashMap<>();
	final Map<String, byte[]> uploads = new HashMap<>();
	long lastMessageTime;
	int nextId = 1;

	/** What one client (one clientid) has posted. */
	class Client {
		String id;
		String carid;
		String cartype = "", registertime = "", username = "", telephone = "", odometer = "0";
		List<String[]> items = new ArrayList<>(); // paraid, name, lasttime, lastkm, months, km
		List<String[]> log = new ArrayList<>(); // servicelogid, carid, type, time, km, remark
		List<Map<String, String>> requests = new ArrayList<>(); // bookings and listings received
		Map<String, String> remindState = new HashMap<>(); // remindid -> 1 seen, 2 done
		Map<String, List<Object[]>> chat = new HashMap<>(); // channel -> messages, oldest first
		Map<String, Integer> unread = new HashMap<>();

		Client(String id) {
			this.id = id;
			for (String[] adviser : advisers) {
				chat.put(adviser[0], new ArrayList<>());
				unread.put(adviser[0], 0);
				addMessage(adviser[0], "文字", adviser[3], 2);
			}
		}

		void addMessage(String channel, String contenttype, String content, int side) {
			long now = Math.max(System.currentTimeMillis(), lastMessageTime + 1);
			lastMessageTime = now;
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(now));
			chat.get(channel).add(new Object[] { String.valueOf(nextId++), username, channel, id,
					adviser(channel)[1], "", time, contenttype, content, side });
			unread.put(channel, unread.get(channel) + 1);
		}
	}

	public DealerServer(Path data) throws IOException {
		this.data = data;
		config = read("config.xml");
		Matcher m = Pattern.compile("<update>(.*?)</update>").matcher(config);
		update = m.find() ? m.group(1) : "";
		carPar = read("carpar.json").trim();
		maintenanceTypes = lines("maintenance_types.txt");
		for (String line : lines("advisers.txt")) advisers.add(line.split("\\|"));
		for (String line : lines("reminders.txt")) reminders.add(line.split("\\|"));
		for (String line : lines("items.txt")) standardItems.add(line.split("\\|"));
	}

	String read(String name) throws IOException {
		return new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8);
	}

	List<String> lines(String name) throws IOException {
		List<String> out = new ArrayList<>();
		for (String line : read(name).split("\n")) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) out.add(line.trim());
		}
		return out;
	}

	String[] adviser(String channel) {
		for (String[] adviser : advisers) if (adviser[0].equals(channel)) return adviser;
		return null;
	}

	Client client(Map<String, String> form) {
		String id = form.getOrDefault("clientid", "");
		return clients.computeIfAbsent(id, Client::new);
	}

	/** Starts a server on 127.0.0.1:port serving the data folder. */
	public static DealerServer start(int port, Path data) throws IOException {
		DealerServer dealer = new DealerServer(data);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", dealer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return dealer;
	}

	/** The bookings and listings a client has sent, each with its fields and "request". */
	public synchronized List<Map<String, String>> requests(String clientid) {
		Client c = clients.get(clientid);
		return c == null ? new ArrayList<>() : new ArrayList<>(c.requests);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8880;
		start(port, Paths.get("stubs", "data"));
		System.out.println("Dealer stand-in on 127.0.0.1:" + port);
	}

	void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			byte[] body = readAll(exchange.getRequestBody());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				String host = exchange.getRequestHeaders().getFirst("Host");
				reply(exchange, 200, upload(host, type, body).getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
			form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
			String answer;
			synchronized (this) {
				answer = answer(name.replace(".txt", ""), form);
			}
			if (answer != null) {
				reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
				return;
			}
			byte[] file = file(path);
			reply(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(exchange, 500, new byte[0]);
		}
	}

	/** The reply to a named endpoint, or null when the path names none. */
	String answer(String name, Map<String, String> form) {
		Client c = client(form);
		switch (name) {
		case "hv1checkconfig":
			return json(form.get("module"), update);
		case "hv1getconfig":
			String module = form.getOrDefault("module", "");
			if (module.equalsIgnoreCase("carPar")) return carPar;
			if (module.equals("order")) {
				List<Object> types = new ArrayList<>();
				for (String t : maintenanceTypes) types.add(new Object[] { t });
				return json(types);
			}
			return config;
		case "mv1getadviserdetail":
			List<Object> detail = new ArrayList<>(List.of("1", ""));
			for (String channel : CHANNELS) detail.addAll(List.of(adviser(channel)[1], "", adviser(channel)[2], ""));
			return json(detail);
		case "mv1getreminditemlist":
			List<Object> rows = new ArrayList<>();
			for (String[] r : reminders) {
				if (!"2".equals(c.remindState.get(r[0]))) rows.add(remindRow(c, r));
			}
			return page(rows, 1);
		case "mv1getreminditemdetail":
			String[] remind = remind(form.get("remindid"));
			return remind == null ? json("0", "没有该提醒") : json(remindRow(c, remind));
		case "mv1setremindstate":
			if (remind(form.get("remindid")) == null) return json("0", "没有该提醒");
			if (!"2".equals(c.remindState.get(form.get("remindid")))) c.remindState.put(form.get("remindid"), form.get("opera"));
			return json("1");
		case "mv1sendrequest1":
		case "mv1sendrequest2":
		case "mv1sendrequest3":
		case "mv1sendrequest4":
			form.put("request", name);
			c.requests.add(form);
			return json("1");
		case "mv1sendbindingcar":
			if (form.getOrDefault("carid", "").isEmpty() || form.getOrDefault("identifyingcode", "").isEmpty()) {
				return json("0", "请输入车牌号和验证码");
			}
			c.carid = form.get("carid");
			c.items.clear();
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			for (String[] item : standardItems) c.items.add(new String[] { item[0], item[1], today, c.odometer, item[2], item[3] });
			return json("1");
		case "mv1getcardetail":
			if (c.carid == null) return json("0", "您还没有绑定车牌");
			List<Object> items = new ArrayList<>();
			for (String[] item : c.items) items.add(new Object[] { item[0], item[1], item[2], item[3], item[4], item[5],
					addMonths(item[2], Integer.parseInt(item[4])), String.valueOf(Long.parseLong(item[3]) + Long.parseLong(item[5])) });
			return json("1", "", new Object[] { c.cartype, c.registertime, "", c.carid }, "", items);
		case "mv1setcardetail":
			// The owner may correct the plate of a car already bound; binding itself needs the code.
			if (c.carid != null && !form.getOrDefault("carid", "").isEmpty()) c.carid = form.get("carid");
			c.cartype = form.getOrDefault("cartype", "");
			c.registertime = form.getOrDefault("registertime", "");
			c.username = form.getOrDefault("username", "");
			c.telephone = form.getOrDefault("telephone", "");
			return json("1");
		case "mv1setcarparameter":
			for (String[] item : c.items) {
				if (item[0].equals(form.get("paraid"))) {
					if (addMonths(form.get("lasttime"), 0) == null || !isNumber(form.get("lastodometer"))) {
						return json("0", "时间或公里数格式不对");
					}
					item[2] = form.get("lasttime");
					item[3] = form.get("lastodometer");
					return json("1");
				}
			}
			return json("0", "没有该保养项目");
		case "mv1sendcurrentodometer":
			if (!isNumber(form.get("odometer"))) return json("0", "里程数必须是数字");
			c.odometer = form.get("odometer");
			return json("1");
		case "mv1setcarserviceactionlog":
			String op = form.getOrDefault("operatype", "");
			String[] row = null;
			for (String[] r : c.log) if (r[0].equals(form.get("servicelogid"))) row = r;
			if (op.equals("1")) {
				row = new String[] { String.valueOf(nextId++), c.carid == null ? "" : c.carid, "", "", "", "" };
				c.log.add(row);
			} else if (row == null || !(op.equals("2") || op.equals("3"))) {
				return json("0", "没有该记录");
			}
			if (op.equals("3")) {
				c.log.remove(row);
			} else {
				if (!form.getOrDefault("carid", "").isEmpty()) row[1] = form.get("carid");
				row[2] = form.getOrDefault("servicetype", "");
				row[3] = form.getOrDefault("servicetime", "");
				row[4] = form.getOrDefault("serviceodometer", "");
				row[5] = form.getOrDefault("serviceremark", "");
			}
			return json("1");
		case "mv1getcarserviceactionloglist":
			List<Object> logs = new ArrayList<>();
			for (int i = c.log.size() - 1; i >= 0; i--) logs.add(c.log.get(i));
			return page(logs, pageId(form));
		case "mv1getchatlist":
			List<Object[]> messages = c.chat.get(form.get("type"));
			if (messages == null) return json("0", "没有该频道");
			List<Object> newest = new ArrayList<>();
			for (int i = messages.size() - 1; i >= 0; i--) newest.add(messages.get(i));
			if (pageId(form) == 1) c.unread.put(form.get("type"), 0);
			return page(newest, pageId(form));
		case "mv1sendchat":
			if (!c.chat.containsKey(form.get("type"))) return json("0", "没有该频道");
			if (form.getOrDefault("content", "").trim().isEmpty()) return json("0", "发送内容不能为空");
			c.addMessage(form.get("type"), form.getOrDefault("contenttype", "文字"), form.get("content"), 1);
			return json("1");
		case "mv1checkchat":
			return json("1", "", c.unread.get("客服"), c.unread.get("服务"), c.unread.get("销售"));
		case "adviser":
			// The advisers' side: a message from the channel's adviser to the client.
			if (!c.chat.containsKey(form.get("type"))) return json("0", "没有该频道");
			c.addMessage(form.get("type"), "文字", form.getOrDefault("content", ""), 2);
			return json("1");
		default:
			return null;
		}
	}

	String[] remind(String id) {
		for (String[] r : reminders) if (r[0].equals(id)) return r;
		return null;
	}

	Object[] remindRow(Client c, String[] r) {
		return new Object[] { r[0], c.id, "", "", "", r[1], c.remindState.getOrDefault(r[0], "0"), r[2], r[3] };
	}

	static int pageId(Map<String, String> form) {
		try {
			return Math.max(1, Integer.parseInt(form.getOrDefault("pageid", "1")));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	/** ["1", total, pages, pageid, pagesize, n, [row, ...]] */
	static String page(List<Object> rows, int pageId) {
		int from = Math.min(rows.size(), (pageId - 1) * PAGE_SIZE);
		List<Object> slice = rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE));
		int pages = (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE;
		return json("1", rows.size(), pages, pageId, PAGE_SIZE, slice.size(), slice);
	}

	/** date "yyyy-MM-dd" plus months, or null when date is no such date. */
	static String addMonths(String date, int months) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setLenient(false);
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(format.parse(date == null ? "" : date));
			calendar.add(Calendar.MONTH, months);
			return format.format(calendar.getTime());
		} catch (ParseException e) {
			return null;
		}
	}

	static boolean isNumber(String s) {
		return s != null && s.matches("[0-9]{1,9}");
	}

	/** Keeps the part named "file" and answers with the URL it is served at. */
	synchronized String upload(String host, String contentType, byte[] body) {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int part = text.indexOf("name=\"file\"");
		if (part < 0) return "error";
		Matcher m = Pattern.compile("filename=\"[^\"]*?(\\.\\w+)?\"").matcher(text.substring(part, text.indexOf("\r\n", part)));
		String ext = m.find() && m.group(1) != null ? m.group(1) : ".jpg";
		int start = text.indexOf("\r\n\r\n", part) + 4;
		int end = text.indexOf("\r\n" + boundary, start);
		if (end < 0) return "error";
		byte[] file = new byte[end - start];
		System.arraycopy(body, start, file, 0, file.length);
		String name = "u" + (nextId++);
		uploads.put(name + ext, file);
		uploads.put(name + "-m" + ext, file);
		return "http://" + host + "/upload/" + name + ext;
	}

	/** Placeholder images and uploaded files. */
	byte[] file(String path) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (path.startsWith("/upload/")) {
			synchronized (this) {
				return uploads.get(name);
			}
		}
		Path image = data.resolve("img").resolve(name);
		return path.startsWith("/img/") && Files.isRegularFile(image) ? Files.readAllBytes(image) : null;
	}

	static Map<String, String> parseForm(String text) {
		Map<String, String> form = new LinkedHashMap<>();
		if (text == null || text.isEmpty()) return form;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** A JSON array of the values: strings, numbers, lists and arrays. */
	static String json(Object... values) {
		return json(Arrays.asList(values));
	}

	static String json(List<?> values) {
		StringBuilder out = new StringBuilder("[");
		for (Object value : values) {
			if (out.length() > 1) out.append(',');
			if (value instanceof List) {
				out.append(json((List<?>) value));
			} else if (value instanceof Object[]) {
				out.append(json((Object[]) value));
			} else if (value instanceof Number) {
				out.append(value);
			} else {
				out.append('"');
				for (char ch : String.valueOf(value == null ? "" : value).toCharArray()) {
					if (ch == '"' || ch == '\\') out.append('\\').append(ch);
					else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
					else out.append(ch);
				}
				out.append('"');
			}
		}
		return out.append(']').toString();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
