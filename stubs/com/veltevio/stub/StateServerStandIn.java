/*
 * Stand-in for the purchase-record server behind Constant.HOST (a game's server, not rebuilt here).
 * It listens on 127.0.0.1 on a free port and answers the two requests that MainGeneralState
 * builds, "?P2/ast/..." (update) and "?P2/asta/..." (upload), with zlib-deflated JSON. It checks
 * each sign, remembers the uploaded items per appid, path and uid, and keeps them in memory only.
 */
package com.veltevio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;

public class StateServerStandIn {
	private static final String REJECTED = "-1";

	private final HttpServer server;
	private final Map<String, Set<String>> unlocked = new HashMap<String, Set<String>>();

	public StateServerStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The value for Constant.setHOST. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public synchronized Set<String> items(String appid, String path, String uid) {
		Set<String> items = unlocked.get(appid + "|" + path + "|" + uid);
		return items == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(items);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		JSONObject answer = null;
		try {
			if (query != null && query.startsWith("P2/asta/")) {
				answer = upload(params(query.substring("P2/asta/".length())));
			} else if (query != null && query.startsWith("P2/ast/")) {
				answer = update(params(query.substring("P2/ast/".length())));
			}
		} catch (Exception e) {
			answer = null;
		}
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = new DeflaterOutputStream(exchange.getResponseBody());
		out.write(answer.toString().getBytes("UTF-8"));
		out.close();
	}

	private synchronized JSONObject upload(Map<String, String> p) throws Exception {
		String appid = p.get("appid"), path = p.get("path"), uid = p.get("uid"), item = p.get("unlockitem");
		String expected = sign("appid:" + appid + "|path:" + path + "|uid:" + uid + "|unlockitem:" + item
				+ "|" + md5(path + appid));
		if (item == null || !expected.equals(p.get("sign"))) {
			return new JSONObject().put("status", "fail").put("data", REJECTED);
		}
		String key = appid + "|" + path + "|" + uid;
		if (!unlocked.containsKey(key)) {
			unlocked.put(key, new LinkedHashSet<String>());
		}
		unlocked.get(key).add(item);
		return new JSONObject().put("status", "ok").put("data", "0");
	}

	private synchronized JSONObject update(Map<String, String> p) throws Exception {
		String appid = p.get("appid"), path = p.get("path"), uid = p.get("uid");
		String secret = md5(path + appid);
		if (!sign("appid:" + appid + "|path:" + path + "|uid:" + uid + "|" + secret).equals(p.get("sign"))) {
			return new JSONObject().put("status", "fail").put("data", REJECTED);
		}
		String ustatus = String.join(",", items(appid, path, uid));
		JSONObject data = new JSONObject().put("ustatus", ustatus)
				.put("sign", sign("appid:" + appid + "|path:" + path + "|uid:" + uid + "|ustatus:" + ustatus + "|" + secret));
		return new JSONObject().put("status", "ok").put("data", data);
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return params;
	}

	private static String sign(String text) throws Exception {
		return md5(text).substring(0, 8);
	}

	private static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
