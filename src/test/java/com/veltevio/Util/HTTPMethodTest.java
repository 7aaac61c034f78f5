/*
 * Exercises HTTPMethod and JSONUtil against a JDK HttpServer on a free loopback port. The handler
 * echoes the request body, or the query when there is no body; under /zlib it inflates the request
 * and deflates the reply, and /missing answers 404 with the same echo. Between them the tests pin
 * that get and post end their text with the line separator, that the zlib helpers give back the
 * exact text, how a 404 is reported, and that a truncated zlib body comes back unchanged.
 */
package com.veltevio.Util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HTTP helpers against a local server: plain and zlib-deflated bodies, and JSON. */
@RunWith(RobolectricTestRunner.class)
public class HTTPMethodTest {
	private HttpServer server;
	private String url;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS pick a free port; url reads the real one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Echoes the request's body, or its query; zlib bodies both ways under /zlib; 404 under /missing.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean zlib = path.startsWith("/zlib");
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (body.length == 0) {
				// getQuery decodes percent escapes, so the JSON test's %7B%22cost%22:6%7D is
				// echoed as {"cost":6}.
				body = exchange.getRequestURI().getQuery().getBytes("UTF-8");
			} else if (zlib) {
				body = new InflaterInputStream(new ByteArrayInputStream(body)).readAllBytes();
			}
			if (zlib) {
				ByteArrayOutputStream deflated = new ByteArrayOutputStream();
				DeflaterOutputStream out = new DeflaterOutputStream(deflated);
				out.write(body);
				out.close();
				body = deflated.toByteArray();
			}
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void helpersSendAndReadBodies() throws Exception {
		// get and post answers end with the platform line separator, so it is added to each
		// expected string.
		String nl = System.getProperty("line.separator");
		assertEquals("a=1" + nl, HTTPMethod.get(url + "/text?a=1"));
		List<NameValuePair> form = List.of(new BasicNameValuePair("item", "2206604"));
		assertEquals("item=2206604" + nl, HTTPMethod.post(url + "/form", form));
		assertEquals("ustatus=2206604", HTTPMethod.getZlib(url + "/zlib?ustatus=2206604"));
		assertEquals("{\"米奇\":6}", HTTPMethod.postZlib(RuntimeEnvironment.getApplication(), url + "/zlib", "{\"米奇\":6}"));
		assertEquals(6, JSONUtil.getJSON(url + "/json?%7B%22cost%22:6%7D").getInt("cost"));
		// On a 404 JSONUtil.getRequest gives null, while getZlib throws.
		assertNull(JSONUtil.getRequest(url + "/missing?x"));
		try {
			HTTPMethod.getZlib(url + "/missing?x");
			fail("a non-200 answer must throw");
		} catch (Exception expected) {
		}
	}

	@Test
	public void aTruncatedZlibBodyIsGivenBackAsItCame() throws Exception {
		byte[] whole = HTTPMethod.compress("{\"ustatus\":\"2206604\"}".getBytes());
		// A zlib stream ends in a 4-byte Adler-32 checksum, so cutting 4 bytes leaves the stream
		// without its end.
		byte[] cut = Arrays.copyOf(whole, whole.length - 4);
		byte[][] result = new byte[1][];
		// Runs on a daemon thread with a 10 s join, so if decompress never returned the test would
		// fail on a null result rather than hang the run.
		Thread inflating = new Thread(() -> result[0] = HTTPMethod.decompress(cut));
		inflating.setDaemon(true);
		inflating.start();
		inflating.join(10000);
		assertArrayEquals(cut, result[0]);
	}
}
