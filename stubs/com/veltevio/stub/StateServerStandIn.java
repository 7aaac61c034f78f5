/*
 * Stand-in for the purchase-record server behind Constant.HOST (a game's server, not rebuilt here).
 * It listens on 127.0.0.1 on a free port and answers the two requests that MainGeneralState
 * builds, "?P2/ast/..." (update) and "?P2/asta/..." (upload), with zlib-deflated JSON. It checks
 * each sign by MD5Encryption's rules, remembers the uploaded items per appid, path and uid, and
 * keeps them in memory only.
 */
package com.veltevio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.veltevio.Util.MD5Encryption;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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
		if (item == null || !MD5Encryption.getUploadSign(appid, path, item, uid).equals(p.get("sign"))) {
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
		if (!MD5Encryption.getUpdateSign(appid, path, uid).equals(p.get("sign"))) {
			return new JSONObject().put("status", "fail").put("data", REJECTED);
		}
		String ustatus = String.join(",", items(appid, path, uid));
		JSONObject data = new JSONObject().put("ustatus", ustatus)
				.put("sign", MD5Encryption.getUpdateSuccessSign(appid, path, uid, ustatus));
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
}
